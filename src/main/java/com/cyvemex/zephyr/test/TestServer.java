/*
 * Listens on a fixed UDP port for packed zephyr notices and prints each one. For a notice marked
 * authenticated, it first rebuilds the Kerberos authenticator bytes from their hex text and checks
 * them with Krb4APReq. main gets a ticket-granting ticket from the KDC, builds the server and
 * enters go, which never returns.
 */
package com.cyvemex.zephyr.test;

import com.cyvemex.zephyr.client.notices.Notice;
import com.cyvemex.zephyr.client.notices.ReceivedNotice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import krb4.lib.Krb4APReq;
import krb4.lib.Krb4ASRep;
import krb4.lib.Krb4ASReq;
import krb4.lib.Krb4Creds;
import krb4.lib.Krb4Exception;
import krb4.lib.crypto.des;

public class TestServer {

    private InetSocketAddress serverAddress;
    public static final String kdc = "kdc.example";

    private DatagramChannel channel;
    Krb4Creds tgt;


    public TestServer(String clientKrbName, String clientKrbInstance, 
		      String clientKrbRealm, InetAddress serverAddress, 
		      Krb4Creds _tgt) 
	throws NotBoundException, MalformedURLException, 
	       RemoteException, Krb4Exception, IOException {

	this.channel = DatagramChannel.open();

	// Binds all interfaces on port 31121; of the constructor's arguments only the ticket is kept.
	channel.socket().bind(new InetSocketAddress(31121));

	tgt = _tgt;
    }

    /**
     * Parses a two-digit hex string; the cast wraps values above 127, so "ff" gives 255 and then
     * the byte -1.
     */
    byte hexToByte(String hex) {
	int i = Integer.parseInt(hex,16);
	if (i < 0) {
	    byte b;
	    b = (byte) (i & 0x7F);
	    b |= 0x80;
	    return b;
	}
	return (byte) i;
	
    }

    public void go() {
	while (true) {
	    try {
		// A datagram longer than 4096 bytes is cut to fit the buffer.
		ByteBuffer buf = ByteBuffer.allocate(4096);
		channel.receive(buf);
		buf.flip();
		byte[] data = new byte[buf.limit()];
		buf.get(data);
		Notice n = new ReceivedNotice(data);

		if (n.getAuthstatus() == Notice.AUTHED) {
		    // Authenticate
		    String authenticator = n.getAuthenticator();
		    byte[] b = new byte[n.getAuthlen()];
		    
		    int j = 0;
		    // groups of up to four bytes, "0x" and 8 hex digits, the last one shorter
		    for (int i = 2; i < authenticator.length(); i+=11) {
			System.out.println("auth: " + 
					   authenticator.substring(i,i+2));
			for (int k = i; k < i + 8 && k < authenticator.length(); k += 2) {
			    b[j++] = hexToByte(authenticator.substring(k,k+2));
			}
		    }
		    
		    Krb4APReq apReq = 
			new Krb4APReq(b);
		    // A failed check throws, so the success line and n.print are skipped and the loop goes
		    // on with the next datagram.
		    apReq.authenticate(des.string_to_key_bytes("PASSWORD_PLACEHOLDER"));
		    
		    System.out.println("Authentication ok");

		}
		n.print();

	    } catch (Exception e) {
		System.out.println(e);
		e.printStackTrace();
	    }
	}
    }

    public static void main(String[] args) {
	try {
	    String kdc = System.getProperty("kerberos.kdc", TestServer.kdc);
	    Krb4ASReq as_req = new Krb4ASReq("testuser", 
					     "", 
					     "REALM.EXAMPLE", "REALM.EXAMPLE");
	    System.out.println("send as_req");
	    as_req.send(kdc);
	    Krb4ASRep as_rep = as_req.getKrb4ASRep();
	    Krb4Creds tgt = as_rep.getCreds(des.string_to_key_bytes("PASSWORD_PLACEHOLDER"));
	    TestServer connection = 
		new TestServer("testuser",
			       "",
			       "REALM.EXAMPLE",
			       InetAddress.getLocalHost(), 
			       tgt);
	    connection.go();
	} catch (Exception e) {
	    System.out.println(e);
	    e.printStackTrace();
	}
    }
}
