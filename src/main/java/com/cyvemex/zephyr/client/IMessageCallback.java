/*
 * Callback interface that receives a single Notice passed to messageReceived.
 */
package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.notices.Notice;

public interface IMessageCallback {
	void messageReceived(Notice n);
}
