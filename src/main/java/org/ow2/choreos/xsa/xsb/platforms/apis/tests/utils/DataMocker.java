/*
 * Holds test data in three forms: the raw strings, an empty TArgument as its type, and the TData
 * payload built from the strings by DOMInputOutputBuilder.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.DOMInputOutputBuilder;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TData;

/**
 * The data of an invocation, its type and its GA payload.
 */
public class DataMocker {

	protected String[] data;
	protected TArgument dataType = new TArgument();
	protected TData jaxbData;

	public DataMocker(String... data) throws ChoreosException {
		this.data = data;
		// Built once in the constructor, so a builder failure surfaces as a ChoreosException when
		// the mocker is created.
		this.jaxbData = new DOMInputOutputBuilder().buildData(data);
	}

	public String[] getData() {
		return this.data;
	}

	public TArgument getDataType() {
		return this.dataType;
	}

	public TData getJaxbData() {
		return this.jaxbData;
	}
}
