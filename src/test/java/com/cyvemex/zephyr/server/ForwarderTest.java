/*
 * Runs the client library against the servers Hosts.start brings up, which must happen before any
 * test. A ServerConnection logs in, subscribes to class MESSAGE, and gathers notices in an Inbox.
 * Other tests call the forwarder service through a Registry proxy whose CookieListener keeps every
 * call in one HTTP session. The checks cover login failures, delivery only to the addressed user,
 * long and zwrite-sent notices, and parsing from part of a buffer. They also cover acknowledgement
 * without resending, and the end of an idle session's receive thread.
 */
package com.cyvemex.zephyr.server;

import static org.junit.Assert.*;

import com.cyvemex.zephyr.Hosts;
import com.cyvemex.zephyr.client.AuthException;
import com.cyvemex.zephyr.client.CookieListener;
import com.cyvemex.zephyr.client.IZephyrMessageListener;
import com.cyvemex.zephyr.client.ServerConnection;
import com.cyvemex.zephyr.client.ZephyrMessageEvent;
import com.cyvemex.zephyr.client.notices.Message;
import com.cyvemex.zephyr.client.notices.Notice;
import com.cyvemex.zephyr.client.notices.PackedNotice;
import com.cyvemex.zephyr.client.notices.ReceivedNotice;
import com.cyvemex.zephyr.client.notices.Subscribe;

import electric.registry.Registry;
import electric.server.http.HTTP;
import electric.util.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forwarder's jobs through the web-service calls, the KDC stand-in, zhm and zephyrd.
 */
public class ForwarderTest {

	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.start();
	}

	/** Collects what a connection receives. */
	static class Inbox implements IZephyrMessageListener {
		/**
		 * The listener's thread adds and await removes, both under the Inbox's monitor; notifyAll
		 * wakes an await that is waiting.
		 */
		final LinkedList notices = new LinkedList();

		public synchronized void messageReceived(ZephyrMessageEvent e) {
			notices.add(e.getNotice());
			notifyAll();
		}

		/** The next notice whose message contains text, or null after 20 seconds. */
		synchronized Notice await(String text) throws InterruptedException {
			// Notices lacking the text are removed and discarded, so a later await never sees
			// them. The queue is drained, then the method waits up to 500 ms for more, until the
			// 20-second deadline passes.
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				while (!notices.isEmpty()) {
					Notice n = (Notice) notices.removeFirst();
					if (n.getMessage() != null && n.getMessage().indexOf(text) != -1)
						return n;
				}
				wait(500);
			}
			return null;
		}
	}

	/**
	 * Connect must come before the Subscribe send, and the listener is added first so no early
	 * notice is missed.
	 */
	static ServerConnection connect(String user, String password, Inbox inbox) throws Exception {
		ServerConnection c = new ServerConnection("localhost");
		c.addMessageListener(inbox);
		c.connect(user, password);
		c.send(new Subscribe("MESSAGE", "*", ""));
		return c;
	}

	@Test
	public void loginFailsWithAuthExceptionAcrossTheCall() throws Exception {
		ServerConnection c = new ServerConnection("localhost");
		try {
			// A wrong password and an unknown user both have to surface as AuthException on the
			// client side, and neither attempt leaves the connection open.
			c.connect("testuser", "wrong password");
			fail("logged in with a wrong password");
		} catch (AuthException e) {
		}
		try {
			c.connect("nobody", "PASSWORD_PLACEHOLDER");
			fail("logged in an unknown user");
		} catch (AuthException e) {
		}
		assertFalse(c.isConnected());
	}

	@Test
	public void personalMessagesReachOnlyTheirRecipientsOwnSession() throws Exception {
		Inbox mine = new Inbox(), theirs = new Inbox();
		ServerConnection me = connect("testuser", "PASSWORD_PLACEHOLDER", mine);
		ServerConnection other = connect("otheruser", "otherpass", theirs);
		// The pause gives both subscriptions time to take effect before anything is sent.
		Thread.sleep(1000);
		other.send(new Message("MESSAGE", "PERSONAL", "testuser", "sig", "first for testuser", true));
		other.send(new Message("MESSAGE", "PERSONAL", "testuser", "sig", "second for testuser", true));
		Notice n = mine.await("for testuser");
		assertNotNull(n);
		// await with "for testuser" returns the first notice that matches, which must be the first
		// message sent.
		assertTrue(n.getMessage(), n.getMessage().indexOf("first for testuser") != -1);
		assertEquals("otheruser@" + Hosts.REALM, n.getSender());
		assertEquals("PERSONAL", n.getInstance());
		assertNotNull(mine.await("second for testuser"));
		// The other user's inbox waits the full 20 seconds and must receive nothing.
		assertNull(theirs.await("for testuser"));
		me.disconnect();
		other.disconnect();
	}

	@Test
	public void longAndZwriteMessagesArriveWhole() throws Exception {
		Inbox mine = new Inbox();
		ServerConnection me = connect("testuser", "PASSWORD_PLACEHOLDER", mine);
		Thread.sleep(1000);
		StringBuffer body = new StringBuffer();
		// Lines are appended until the body reaches at least 3000 characters. It must come back
		// unchanged, between the signature's NUL and a closing NUL.
		for (int i = 0; body.length() < 3000; i++)
			body.append("line ").append(i).append(" of a long message\n");
		me.send(new Message("MESSAGE", "PERSONAL", "testuser", "sig", body.toString(), true));
		Notice n = mine.await("line 0 of");
		assertNotNull(n);
		assertEquals("sig\0" + body + "\0", n.getMessage());

		// Debian's zwrite adds header fields after the 17 of the client's notices
		new ProcessBuilder("zwrite", "-d", "-n", "-s", "zsig", "-i", "zwrite", "-m", "from zwrite").start().waitFor();
		n = mine.await("from zwrite");
		assertNotNull(n);
		assertEquals("zsig\0from zwrite\n", n.getMessage());
		me.disconnect();
	}

	@Test
	public void noticesPackAnyTextAndParseFromPartOfABuffer() throws Exception {
		// as the platform's charset carries it
		String instance = new String("caf\u00e9".getBytes());
		ByteBuffer packed = (ByteBuffer) new Message("MESSAGE", instance, "ann", "sig", "body", false).pack(
				new InetSocketAddress(InetAddress.getLocalHost(), 1), "joe", "", "R", "R", null).get(0);
		byte[] bytes = new byte[packed.limit()];
		packed.get(bytes);
		// The packet sits at offset 5 of an array padded with 'x' on both sides. PackedNotice must
		// therefore read only within its offset and length.
		byte[] array = new byte[bytes.length + 10];
		Arrays.fill(array, (byte) 'x');
		System.arraycopy(bytes, 0, array, 5, bytes.length);
		Notice n = new ReceivedNotice(new PackedNotice(array, 5, bytes.length));
		assertEquals(instance, n.getInstance());
		assertEquals("sig\0body\0", n.getMessage());

		// a direct buffer, filled as a channel fills one
		ByteBuffer direct = ByteBuffer.allocateDirect(1124);
		direct.put(bytes).flip();
		assertEquals("sig\0body\0", new ReceivedNotice(direct).getMessage());
	}

	@Test
	public void deliveredNoticeIsAcknowledgedAndNotSentAgain() throws Exception {
		Context context = new Context();
		context.setProperty("cookieListener", new CookieListener());
		// The proxy posts to the URL with ".wsdl" removed. The CookieListener returns the session
		// cookie, so init, forward and receive reach one forwarder instance.
		IJzForwarder forwarder = (IJzForwarder) Registry.bind(
				"https://localhost:9009/jzephyr/jzephyr.wsdl", IJzForwarder.class, context);
		forwarder.init("testuser", "PASSWORD_PLACEHOLDER");
		forwarder.forward(new Subscribe("MESSAGE", "*", ""));
		forwarder.forward(new Message("MESSAGE", "PERSONAL", "testuser", "sig", "ack me", true));
		// receive is called until it returns null or 30 seconds pass. copies counts ACKED notices
		// carrying the text, so a resent notice would push it to 2.
		String uid = null;
		int copies = 0;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			byte[] bytes = forwarder.receive();
			if (bytes == null)
				break;
			Notice n = new com.cyvemex.zephyr.client.notices.ReceivedNotice(bytes);
			if (n.getKind() == Notice.ACKED && n.getMessage().indexOf("ack me") != -1) {
				uid = n.getUid();
				copies++;
			}
		}
		assertNotNull(uid);
		assertEquals(1, copies);
	}

	/**
	 * Counts JzForwarder.ReceiveThread instances among all live threads. Callers compare with a
	 * count taken beforehand, so threads left by other tests do not matter.
	 */
	static int forwarderThreads() {
		int count = 0;
		for (java.util.Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();)
			if (it.next() instanceof JzForwarder.ReceiveThread)
				count++;
		return count;
	}

	@Test
	public void sessionThatNobodyCallsEnds() throws Exception {
		int before = forwarderThreads();
		int timeout = HTTP.getSessionTimeout();
		// With a two-second timeout, HTTP runs its session scavenger every second, since the
		// interval is the timeout clamped to 1..60. init must start exactly one receive thread,
		// which has to end within 15 seconds of the session going unused. The old timeout is
		// restored in finally.
		HTTP.setSessionTimeout(2);
		try {
			Context context = new Context();
			context.setProperty("cookieListener", new CookieListener());
			IJzForwarder forwarder = (IJzForwarder) Registry.bind(
					"https://localhost:9009/jzephyr/jzephyr.wsdl", IJzForwarder.class, context);
			forwarder.init("testuser", "PASSWORD_PLACEHOLDER");
			assertEquals(before + 1, forwarderThreads());
			long end = System.currentTimeMillis() + 15000;
			while (forwarderThreads() > before && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals(before, forwarderThreads());
		} finally {
			HTTP.setSessionTimeout(timeout);
		}
	}
}
