package com.stambia.md.custom.exception;

/**
 * Stand-in for the host designer's exception that a reverse fails with.
 */
public class ReverseException extends Exception {

	public ReverseException(String message) {
		super(message);
	}

	public ReverseException(Throwable cause) {
		super(cause);
	}
}
