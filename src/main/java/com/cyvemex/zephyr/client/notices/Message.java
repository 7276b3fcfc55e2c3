/*
 * Builds an ordinary acknowledged notice with an empty opcode and the default format, joining
 * signature and message into the body.
 */
package com.cyvemex.zephyr.client.notices;

public class Message extends Notice
{
	public Message()
	{
	}
	
	public Message(
	    String zclass,
		String instance,
		String recipient,
		String signature,
		String message,
		boolean auth)
	{
		super(
		    zclass,
			"",
			instance,
			recipient,
			signature + '\0' + message + '\0', // body of the form SIGNATURE\0MESSAGE\0
			ACKED,
			Notice.defaultDefaultFormat,
			auth);
	}
}
