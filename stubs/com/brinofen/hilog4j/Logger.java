// Stand-in for the platform's Logger: hands on to java.util.logging under the given name.
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void info(Object message) {
		logger.info(String.valueOf(message));
	}

	public void error(Object message) {
		logger.severe(String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
