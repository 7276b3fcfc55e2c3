package com.cyvemex.zephyr.client;

import java.util.EventListener;

/**
 * Your class can listen for new messages by implementing this interface and adding
 * itself as a listener on a ServerConnection object.
 */
public interface IZephyrMessageListener extends EventListener {
	/**
	 * When registered on a ServerConnection, this runs on its receive thread, not the Swing event
	 * thread.
	 */
	void messageReceived(ZephyrMessageEvent e);
}
