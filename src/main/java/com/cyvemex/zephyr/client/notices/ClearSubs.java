/*
 * Control notice with class ZEPHYR_CTL, instance CLIENT and opcode CLEARSUB, built with empty
 * recipient, body and format, acknowledged, with auth set.
 */
package com.cyvemex.zephyr.client.notices;

public class ClearSubs extends Notice
{
    public static final String CTL_CLASS = "ZEPHYR_CTL";
    public static final String CTL_INSTANCE = "CLIENT";
    public static final String CLEARSUB_OPCODE = "CLEARSUB";

    public ClearSubs()
    {
        super(
            CTL_CLASS,
            CLEARSUB_OPCODE,
            CTL_INSTANCE,
            "",
            "",
            ACKED,
            "",
            true);
    }
}
