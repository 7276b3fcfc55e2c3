/*
 * Contract for filters that judge a notice, report which times they run, build and commit settings
 * in a Swing container, and export or restore those settings.
 */
package com.cyvemex.zephyr.client.filter;

import com.cyvemex.zephyr.client.notices.Notice;

import java.awt.Container;

public interface INoticeFilter
{
	public static final int	INCOMING	= 1;
	public static final int	OUTGOING	= 2;

	public int filterTimes();

	public boolean filter(Notice n, int filterTime);

	public void configure(Container c);

	public void configureFinished();

	public void discard();

	public Object getSaveInfo();

	public void setFromSaveInfo(Object o);
}
