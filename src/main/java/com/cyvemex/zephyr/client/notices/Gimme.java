/*
 * Control notice with class ZEPHYR_CTL, instance CLIENT and opcode GIMME, built with empty
 * recipient, body and format, acknowledged, with auth set.
 */
package com.cyvemex.zephyr.client.notices;

public class Gimme extends Notice
{
    public static final String CTL_CLASS = "ZEPHYR_CTL";
    public static final String CTL_INSTANCE = "CLIENT";
    public static final String GIMME_OPCODE = "GIMME";

    public Gimme()
    {
        super(
            CTL_CLASS,
            GIMME_OPCODE,
            CTL_INSTANCE,
            "",
            "",
            ACKED,
            "",
            true);
    }
}
