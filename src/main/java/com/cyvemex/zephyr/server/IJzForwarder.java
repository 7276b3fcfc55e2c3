package com.cyvemex.zephyr.server;

import com.cyvemex.zephyr.client.AuthException;
import com.cyvemex.zephyr.client.notices.Notice;

import java.io.IOException;

import krb4.lib.Krb4Exception;

public interface IJzForwarder {
	public static final String serviceName = "jzforward";
	
	public void init(String sender, String password) throws IOException, AuthException;

	/**
	 * Forwards a notice on. The forwarding agent will chose the zephyr servers.
	 */
	public void forward(Notice n) throws IOException, Krb4Exception; 

	/**
	 * Returns the next message received.
	 */
	public byte[] receive();
}
