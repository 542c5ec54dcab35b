// Stand-in for the framework's hilog4j Logger: hands on to java.util.logging.
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {
	private java.util.logging.Logger log;

	public Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public boolean isDebugEnabled() {
		return log.isLoggable(Level.FINE);
	}

	public void info(Object msg) {
		log.info(String.valueOf(msg));
	}

	public void debug(Object msg) {
		log.fine(String.valueOf(msg));
	}

	public void warn(Object msg) {
		log.warning(String.valueOf(msg));
	}

	public void error(Object msg) {
		log.severe(String.valueOf(msg));
	}

	public void error(Object msg, Throwable t) {
		log.log(Level.SEVERE, String.valueOf(msg), t);
	}
}
