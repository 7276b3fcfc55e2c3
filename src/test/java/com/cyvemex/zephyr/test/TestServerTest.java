/*
 * Starts TestServer in its own JVM and reads its standard output. It then sends one notice sealed
 * with a Kerberos ticket for zephyr.zephyr and checks that authentication and the message are
 * reported. It also checks that Zhm2.main leaves its port bound.
 */
package com.cyvemex.zephyr.test;

import static org.junit.Assert.*;

import com.cyvemex.zephyr.Hosts;
import com.cyvemex.zephyr.client.Zhm2;
import com.cyvemex.zephyr.client.notices.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;

import krb4.lib.Krb4Creds;
import krb4.lib.Krb4Test;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test server and Zhm2 as their README commands start them.
 */
public class TestServerTest {

	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.start();
	}

	@Test
	public void testServerChecksAuthenticatorAndPrintsNotice() throws Exception {
		// The first output line must be "send as_req" before anything else is done.
		Process server = Hosts.java("com.cyvemex.zephyr.test.TestServer", "").start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			assertEquals("send as_req", out.readLine());
			// The pause lets the server finish its login and start listening on 31121 before the
			// packet arrives.
			Thread.sleep(1500);

			Krb4Creds creds = Krb4Test.login("testuser", "PASSWORD_PLACEHOLDER", "zephyr", "zephyr");
			DatagramChannel channel = DatagramChannel.open();
			Message m = new Message("MESSAGE", "PERSONAL", "someone", "sig", "hello test server", true);
			// The credentials go into pack so the notice carries an authenticator; only the first
			// packet is sent, which the short body fills.
			Iterator it = m.pack(new InetSocketAddress(InetAddress.getLocalHost(), 4321), "testuser", "",
					Hosts.REALM, Hosts.REALM, creds).iterator();
			channel.send((ByteBuffer) it.next(), new InetSocketAddress("localhost", 31121));

			boolean authenticated = false;
			// Lines are read until one starts with "message = ", and "Authentication ok" must
			// appear before then. If the process ends first, readLine gives null and the
			// authenticated check fails.
			for (String line; (line = out.readLine()) != null;) {
				if (line.equals("Authentication ok"))
					authenticated = true;
				if (line.startsWith("message = ")) {
					assertTrue(line.indexOf("hello test server") != -1);
					break;
				}
			}
			assertTrue(authenticated);
		} finally {
			server.destroy();
		}
	}

	@Test
	public void zhm2BindsItsPortAndEnds() throws Exception {
		// Zhm2.main returns while its port stays bound, so opening a DatagramSocket on Zhm2.PORT
		// must throw BindException.
		Zhm2.main(new String[0]);
		try {
			new DatagramSocket(Zhm2.PORT).close();
			fail("port " + Zhm2.PORT + " is free");
		} catch (BindException e) {
		}
	}
}
