/*
 * Builds an acked control notice from the ZEPHYR_CTL, UNSUBSCRIBE and CLIENT constants, whose body
 * is zClass, instance and recipient, each ending in a NUL byte.
 */
package com.cyvemex.zephyr.client.notices;

public class Unsubscribe extends Notice
{
	public static final String UNSUBSCRIBE_OPCODE = "UNSUBSCRIBE";
	public static final String CTL_CLASS = "ZEPHYR_CTL";
	public static final String CTL_INSTANCE = "CLIENT";

	public Unsubscribe()
	{
		super();
	}

	public Unsubscribe(String zClass, String instance, String recipient)
	{
		super(CTL_CLASS, UNSUBSCRIBE_OPCODE, CTL_INSTANCE, "", zClass + "\0" + instance + "\0" + recipient + "\0", ACKED, "", true);
	}
}
