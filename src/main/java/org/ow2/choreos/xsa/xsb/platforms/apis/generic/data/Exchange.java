package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TArgument;

/**
 * One message exchange with a system: the data that goes in, its type, and the data that comes
 * out.
 */
public class Exchange<T> {

	protected String id;

	protected int idPlatform;

	protected T input;

	protected TArgument inputType;

	protected T output;

	public Exchange(String id, int idPlatform) {
		this.id = id;
		this.idPlatform = idPlatform;
	}

	public String getId() {
		return this.id;
	}

	public int getIdPlatform() {
		return this.idPlatform;
	}

	public T getInput() {
		return this.input;
	}

	public void setInput(T input) {
		this.input = input;
	}

	public TArgument getInputType() {
		return this.inputType;
	}

	public void setInputType(TArgument inputType) {
		this.inputType = inputType;
	}

	public T getOutput() {
		return this.output;
	}

	public void setOutput(T output) {
		this.output = output;
	}
}
