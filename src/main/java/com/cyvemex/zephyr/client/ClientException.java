package com.cyvemex.zephyr.client;

/**
 * An error of the client's own work, such as a subscription that could not be sent.
 */
public class ClientException extends Exception {
	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
