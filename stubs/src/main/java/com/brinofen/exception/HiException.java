// Stand-in for the framework's HiException: an error code with its argument.
package com.brinofen.exception;

public class HiException extends Exception {
	public HiException(String code, String arg) {
		super(code + ": " + arg);
	}

	public HiException(String code, String arg, Throwable cause) {
		super(code + ": " + arg, cause);
	}

	public static HiException makeException(Throwable t) {
		if (t instanceof HiException)
			return (HiException) t;
		return new HiException("231200", t.toString(), t);
	}
}
