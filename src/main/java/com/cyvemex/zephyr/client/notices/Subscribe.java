/*
 * Builds an acked control notice from the ZEPHYR_CTL, SUBSCRIBE and CLIENT constants, whose body
 * is zClass, instance and recipient, each followed by a NUL byte.
 */
package com.cyvemex.zephyr.client.notices;

public class Subscribe extends Notice
{
	public static final String SUBSCRIBE_OPCODE = "SUBSCRIBE";
	public static final String CTL_CLASS = "ZEPHYR_CTL";
	public static final String CTL_INSTANCE = "CLIENT";

	public Subscribe()
	{
		super();
	}

	public Subscribe(String zClass, String instance, String recipient)
	{
		super(CTL_CLASS, SUBSCRIBE_OPCODE, CTL_INSTANCE, "", zClass + "\0" + instance + "\0" + recipient + "\0", ACKED, "", true);
	}
}
