package com.cyvemex.zephyr.client;

/**
 * Thrown by the forwarder when a user cannot be logged in.
 */
public class AuthException extends Exception {
	public AuthException(String message) {
		super(message);
	}
}
