// Stand-in for the xDI Designer's reverse exception.
package com.stambia.md.custom.exception;

public class ReverseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReverseException(Throwable cause) {
		super(cause);
	}

	public ReverseException(String message, Throwable cause) {
		super(message, cause);
	}
}
