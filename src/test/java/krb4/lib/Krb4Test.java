/*
 * Tests the Kerberos 4 classes. login gets a ticket-granting ticket from the KDC at localhost and
 * trades it for a service ticket; the resulting Krb4Creds feed the AP request and reply, KRB_PRIV,
 * kadmin and ticket file checks. Other checks encode each message and parse the bytes back,
 * testing error codes for wrong keys, checksums, directions, addresses and stale timestamps.
 * Hosts.start must run first, and TestServerTest reuses login.
 */
package krb4.lib;

import static org.junit.Assert.*;

import com.cyvemex.zephyr.Hosts;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;

import krb4.lib.crypto.des;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Kerberos 4 library against the KDC stand-in and between two of its own ends.
 */
public class Krb4Test {
	/**
	 * A fixed DES key for the KRB_PRIV checks; HERE and THERE are the two loopback ends of a
	 * message.
	 */
	static final byte[] SESSION_KEY = des.string_to_key_bytes("session");
	static final byte[] HERE = { 127, 0, 0, 1 };
	static final byte[] THERE = { 127, 0, 0, 2 };

	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.start();
	}

	/**
	 * The AS reply is opened with the key derived from the password. The TGS reply is opened with
	 * the ticket-granting ticket's session key.
	 */
	public static Krb4Creds login(String user, String password, String service, String instance) throws Exception {
		Krb4ASReq as = new Krb4ASReq(user, "", Hosts.REALM, Hosts.REALM);
		as.send("localhost");
		Krb4Creds tgt = as.getKrb4ASRep().getCreds(des.string_to_key_bytes(password));
		Krb4TGSReq tgs = new Krb4TGSReq(tgt, user, "", Hosts.REALM, service, instance, Hosts.REALM);
		tgs.send("localhost");
		return tgs.getKrb4TGSRep().getCreds(tgt);
	}

	@Test
	public void kdcGivesTicketsTheServiceCanCheck() throws Exception {
		Krb4Creds creds = login("testuser", "PASSWORD_PLACEHOLDER", "zephyr", "zephyr");
		assertEquals("zephyr", creds.sname);
		// The authenticator carries checksum 7. It is encoded and parsed back as a service would
		// get it, then opened with a service key derived from the given string.
		Krb4APReq sent = new Krb4APReq(creds, "testuser", "", Hosts.REALM, 7, true);
		Krb4APReq got = new Krb4APReq(sent.encode());
		got.authenticate(des.string_to_key_bytes("PASSWORD_PLACEHOLDER"), "zephyr", "zephyr", Hosts.REALM, null);
		assertEquals("testuser", got.getClientName());
		assertArrayEquals(creds.sessionKey, got.getSessionKey());

		// AP_REP answers with the request's checksum + 1
		Krb4APRep rep = new Krb4APRep(new Krb4APRep(got, HERE, 1, THERE, 2).encode());
		rep.authenticate(creds.sessionKey, 7);
		try {
			rep.authenticate(creds.sessionKey, 8);
			fail("wrong checksum accepted");
		} catch (Krb4Exception e) {
			assertEquals(Krb4.RD_AP_MODIFIED, e.returnCode());
		}
		try {
			got.authenticate(des.string_to_key_bytes("another key"));
			fail("ticket opened with the wrong key");
		} catch (Krb4Exception e) {
		}
	}

	@Test
	public void kdcRefusesUnknownPrincipalsAndBadTickets() throws Exception {
		Krb4ASReq as = new Krb4ASReq("nobody", "", Hosts.REALM, Hosts.REALM);
		as.send("localhost");
		try {
			as.getKrb4ASRep();
			fail("unknown user got a reply");
		} catch (Krb4Exception e) {
			assertEquals(Krb4.KDC_PR_UNKNOWN, e.returnCode());
		}
		// These credentials are a zephyr.zephyr ticket, not a ticket-granting ticket, so the TGS
		// must refuse to use them.
		Krb4Creds notTgt = login("testuser", "PASSWORD_PLACEHOLDER", "zephyr", "zephyr");
		Krb4TGSReq tgs = new Krb4TGSReq(notTgt, "testuser", "", Hosts.REALM, "zephyr", "zephyr", Hosts.REALM);
		tgs.send("localhost");
		try {
			tgs.getKrb4TGSRep();
			fail("a ticket for another service got a ticket");
		} catch (Krb4Exception e) {
		}
	}

	@Test
	public void privateMessagesCheckTheirDirection() throws Exception {
		// Sealed from HERE:1000 to THERE:2000. Swapping the ends gives RD_AP_ORDER, and a
		// different sender address gives RD_AP_BADD.
		byte[] sealed = new Krb4KRBPriv(SESSION_KEY, "secret".getBytes(), HERE, 1000, THERE, 2000).encode();
		assertEquals("secret", new String(new Krb4KRBPriv(sealed).decrypt(SESSION_KEY, HERE, 1000, THERE, 2000)));
		try {
			new Krb4KRBPriv(sealed).decrypt(SESSION_KEY, THERE, 2000, HERE, 1000);
			fail("a message of the other direction was opened");
		} catch (Krb4Exception e) {
			assertEquals(Krb4.RD_AP_ORDER, e.returnCode());
		}
		try {
			new Krb4KRBPriv(sealed).decrypt(SESSION_KEY, new byte[] { 127, 0, 0, 0 }, 1000, THERE, 2000);
			fail("a message sealed on another host was opened");
		} catch (Krb4Exception e) {
			assertEquals(Krb4.RD_AP_BADD, e.returnCode());
		}
		// old is now cut to whole seconds in milliseconds, minus 600000 ms (ten minutes), plus 125
		// ms. The second constructor argument is therefore 125. Decrypt must reject the message
		// with RD_AP_TIME, yet the parsed timestamp still equals old to the millisecond.
		long old = System.currentTimeMillis() / 1000 * 1000 - 600000 + 125;
		Krb4KRBPriv stale = new Krb4KRBPriv(new Krb4KRBPriv(SESSION_KEY, "old".getBytes(), old % 1000, HERE, 1000,
				THERE, 2000, old).encode());
		try {
			stale.decrypt(SESSION_KEY, HERE, 1000, THERE, 2000);
			fail("a message ten minutes old was opened");
		} catch (Krb4Exception e) {
			assertEquals(Krb4.RD_AP_TIME, e.returnCode());
		}
		assertEquals(old, stale.timestamp);
	}

	@Test
	public void errorRepliesEncodeAndParseBack() throws Exception {
		// Both error replies are encoded and parsed back; code, text, name and timestamp must
		// survive.
		Krb4APErr apErr = new Krb4APErr(new Krb4APErr(Krb4.RD_AP_EXP, "expired").encode());
		assertEquals(Krb4.RD_AP_EXP, apErr.error_code);
		assertEquals("expired", apErr.error_text);
		Krb4KDCErr kdcErr = new Krb4KDCErr(new Krb4KDCErr("joe", "", "R", 5000, Krb4.KDC_PR_UNKNOWN, "unknown").encode());
		assertEquals("joe", kdcErr.cname);
		assertEquals(5000, kdcErr.timestamp);
		assertEquals(Krb4.KDC_PR_UNKNOWN, kdcErr.error_code);
	}

	/**
	 * Opens a TCP connection to port 751 and seals the request in KRB_PRIV bound to both ends of
	 * that connection. It is then sent inside an ADM request built on the given ticket.
	 */
	static Krb4ADMRep kadmin(Krb4Creds creds) throws Exception {
		TCPClient client = new TCPClient("localhost", 751);
		Krb4KRBPriv priv = new Krb4KRBPriv(creds, "request".getBytes(), InetAddress.getLocalHost().getAddress(),
				client.getLocalPort(), client.getInetAddress().getAddress(), client.getPort());
		Krb4ADMReq req = new Krb4ADMReq(creds, "testuser", "", Hosts.REALM, priv, 0, client, Hosts.REALM,
				System.currentTimeMillis(), 300000, "changepw", "kerberos");
		req.send();
		return req.getKrb4ADMRep();
	}

	@Test
	public void kadminAnswersGoodTicketsAndRefusesOthers() throws Exception {
		assertEquals(0, kadmin(login("testuser", "PASSWORD_PLACEHOLDER", "changepw", "kerberos")).returnCode);
		// With a zephyr.zephyr ticket instead of changepw.kerberos, the server answers with clear
		// data "KYOULOSE" and code RD_AP_UNDEC.
		Krb4ADMRep lost = kadmin(login("testuser", "PASSWORD_PLACEHOLDER", "zephyr", "zephyr"));
		assertEquals("KYOULOSE", lost.getClearData());
		assertEquals(Krb4.RD_AP_UNDEC, lost.returnCode);
	}

	@Test
	public void ticketFileWrittenReadListedAndDestroyed() throws Exception {
		File file = new File("target/tkt-test");
		// Deleting first keeps a file from an earlier run out of the test.
		file.delete();
		Krb4Creds creds = login("testuser", "PASSWORD_PLACEHOLDER", "zephyr", "zephyr");
		Krb4TicketFile tf = new Krb4TicketFile(file.getPath(), "testuser", "", Hosts.REALM);
		tf.write(creds);
		Krb4Creds back = tf.read("zephyr", "zephyr", Hosts.REALM);
		assertArrayEquals(creds.sessionKey, back.sessionKey);
		assertArrayEquals(creds.encTicket, back.encTicket);
		// read gives null for a service the file does not hold.
		assertNull(tf.read("zephyr", "other", Hosts.REALM));

		// KList runs in another JVM on the same file. Its output is read to the end before
		// waitFor, so the process never blocks on a full pipe.
		Process klist = Hosts.java("krb4.KList", file.getPath()).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(klist.getInputStream()));
		StringBuffer printed = new StringBuffer();
		for (String line; (line = out.readLine()) != null;)
			printed.append(line).append('\n');
		klist.waitFor();
		assertTrue(printed.toString(), printed.indexOf("Principal:      testuser@") != -1);
		assertTrue(printed.toString(), printed.indexOf("zephyr.zephyr@" + Hosts.REALM) != -1);

		tf.destroy();
		assertFalse(file.exists());
	}
}
