/*
 * Wraps one notice so message listeners, such as ZephyrPanel's, read it through getNotice.
 */
package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.notices.Notice;

public class ZephyrMessageEvent {
    private Notice notice; 

    public ZephyrMessageEvent(Notice n) {
        notice = n;
    }

    public Notice getNotice() { return notice; }
}
