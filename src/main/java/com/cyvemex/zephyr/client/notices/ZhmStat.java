/*
 * Builds an unacknowledged STAT-kind notice from the HM_STAT, GIMMESTATS and HMST_CLIENT
 * constants, with two null arguments.
 */
package com.cyvemex.zephyr.client.notices;

public class ZhmStat extends Notice
{
	public static final String STAT_CLASS = "HM_STAT";
	public static final String STAT_CLIENT = "HMST_CLIENT";
	public static final String GIMME_STATS = "GIMMESTATS";

	public ZhmStat()
	{
		super(STAT_CLASS, GIMME_STATS, STAT_CLIENT, null, null, STAT, "", false);
	}
}
