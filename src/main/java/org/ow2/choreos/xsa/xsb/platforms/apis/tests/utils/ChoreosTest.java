package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the platform tests: builds their logger and their mockers.
 */
public class ChoreosTest {

	protected Logger logger;

	/**
	 * Builds the logger of the test, named after the first class.
	 */
	protected void buildLogger(Class<?>... classes) {
		this.logger = LoggerFactory.getLogger(classes[0]);
	}

	protected PlatformMocker buildPlatformMocker(boolean mockConnectionThread, boolean realAsynchronousConnection,
			boolean mockInterpreter) {
		return new PlatformMocker(mockConnectionThread, realAsynchronousConnection, mockInterpreter);
	}

	protected InterpreterMocker buildInterpreterMocker(boolean mockInterpreter) {
		return new InterpreterMocker(mockInterpreter);
	}
}
