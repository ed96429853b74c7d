package com.stambia.md.custom.exception;

/**
 * Stand-in for the host designer's exception that an action fails with.
 */
public class ExecuteException extends Exception {

	public ExecuteException(String message) {
		super(message);
	}

	public ExecuteException(Throwable cause) {
		super(cause);
	}
}
