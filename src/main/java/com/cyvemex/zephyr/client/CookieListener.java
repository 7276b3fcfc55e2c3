package com.cyvemex.zephyr.client;

import java.net.CookieManager;

/**
 * Keeps the session cookie that the forwarder's responses set and hands it to each later call of
 * the same connection, so that all of them reach one forwarder session.
 */
public class CookieListener extends CookieManager {
}
