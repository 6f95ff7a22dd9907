// Stand-in for the xDI Designer's action execution exception.
package com.stambia.md.custom.exception;

public class ExecuteException extends Exception {

	private static final long serialVersionUID = 1L;
}
