package com.zenriza.engine.objects.data.baseobjects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host's decryption of stored passwords. It is not the host's cipher: a stored
 * password is plain Base64 here.
 */
public class SemaphoreManagerI {

	private String failureMessage;

	/**
	 * Sets the message that a value which can't be decoded fails with.
	 */
	public void getIsSemaphore(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	public String getStringAsciiInfo(String value) {
		try {
			return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(failureMessage, e);
		}
	}
}
