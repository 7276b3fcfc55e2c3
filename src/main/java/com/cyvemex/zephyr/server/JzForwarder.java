package com.cyvemex.zephyr.server;

import com.cyvemex.zephyr.client.AuthException;
import com.cyvemex.zephyr.client.notices.ClientAck;
import com.cyvemex.zephyr.client.notices.Notice;
import com.cyvemex.zephyr.client.notices.PackedNotice;
import com.cyvemex.zephyr.client.notices.ReceivedNotice;

import electric.registry.Registry;
import electric.server.http.HTTP;
import electric.util.Context;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import krb4.lib.Krb4ASRep;
import krb4.lib.Krb4ASReq;
import krb4.lib.Krb4Creds;
import krb4.lib.Krb4Exception;
import krb4.lib.Krb4TGSRep;
import krb4.lib.Krb4TGSReq;
import krb4.lib.crypto.des;

/**
 * A zephyr forwarder that maintains a session for a user. The forwarder authenticates the user and
 * then engages in a transaction with the zephyr server. The forwarder assumes that if it receives
 * an ack packet from an authenticated transaction the transaction was authenticated. It is up to
 * the user to determine that this is true.
 * 
 * @see com.cyvemex.zephyr.client.notices.PackedNotice
 * @see com.cyvemex.zephyr.client.notices.Notice
 * @see com.cyvemex.zephyr.client.notices.ClientAck
 * 
 */
public class JzForwarder implements IJzForwarder, HttpSessionBindingListener {
	public static final int ZHM_PORT = 2104;
	private int recPort;
	private SocketAddress zhmAddress;
	ReceiveThread receiver; // the thread listening for packets
	private LinkedList messageQueue;
	private Krb4Creds serverCreds;

	public static final String zServerKrbUser = "zephyr";
	public static final String zServerKrbInstance = "zephyr";
	public static final String tkfileProperty = "kerberos.tkfile";

	private String sender;
	private String realm;
	private String instance;
	private String serverRealm;
	private int waitTimeout;
	protected InetSocketAddress returnAddress;
	public DatagramChannel channel;

	/**
	 * Opens a zForwarder session which binds to recPort localport and will forward notices until
	 * the sessionTimeout has expired. This allows multiple people to connect to the same
	 * machine and still receive their own zephyrs concurrently.
	 */

	public JzForwarder() {
		System.out.println("Creating forwarder");
		try {
			// Set up the channel and register the port number from which we'll be reading
			channel = DatagramChannel.open();
			DatagramSocket socket = this.channel.socket();
			socket.bind(new InetSocketAddress(0));
			recPort = socket.getLocalPort();
			// Create a SocketAddress to send data to the zephyr hub.
			zhmAddress = new InetSocketAddress(ZHM_PORT);
			// Kick off a receiving thread.
			messageQueue = new LinkedList();
			receiver = new ReceiveThread(this, channel, messageQueue);
			receiver.start();
			// Create an InetSocketAddress with the IP address of this machine and
			// our receive port. This will let us build a SocketAddress to send to the zhm
			returnAddress = new InetSocketAddress(InetAddress.getLocalHost(), recPort);
			// Set our timeout to 60 seconds less than the HTTP session timeout (to make
			// sure we don't kill ourselves). Plus, if we timeout, we are going to throw
			// the forwarder away.
			waitTimeout = HTTP.getSessionTimeout() - 60;
			// Don't let the timeout go negative
			if (waitTimeout < 0) {
				waitTimeout = waitTimeout + 60;
			}
			System.out.println("waitTimeout = " + waitTimeout);
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	/**
	 * do the kerberos stuff necessary to authenticate. We throw an AuthException back to the
	 * client if we have BadPW or anything else out of the ordinary.
	 */
	public void init(String sender, String password) throws AuthException, IOException {
		String krbRealm = System.getProperty("kerberos.realm", "REALM.EXAMPLE");
		String krbKdc = System.getProperty("kerberos.kdc", "kdc.example");

		this.sender = sender;
		realm = krbRealm;
		instance = "";
		serverRealm = realm;

		Krb4ASReq as_req = null;
		Krb4ASRep as_rep = null;
		Krb4Creds tgt;

		Krb4TGSReq tgs_req = null;
		Krb4TGSRep tgs_rep = null;

		try {
			as_req = new Krb4ASReq(sender, this.instance, realm, this.realm);
			as_req.send(krbKdc);
			as_rep = as_req.getKrb4ASRep();

			byte[] key = des.string_to_key_bytes(password);

			tgt = as_rep.getCreds(key);
			tgs_req = new Krb4TGSReq(tgt, this.sender, instance, realm, zServerKrbUser,
					zServerKrbInstance, serverRealm);
			tgs_req.send(krbKdc);
			tgs_rep = tgs_req.getKrb4TGSRep();

			serverCreds = tgs_rep.getCreds(tgt);
			return;
		} catch (Krb4Exception ke) {
			throw new AuthException("Incorrect username and password.");
		}

	}

	/**
	 * Forward the message from the web-based client to the class of zephyr servers for processing.
	 * After being forwarded, the message will (presumably) be turned into an ack, and the receive()
	 * method will return back the data received.
	 */
	public void forward(Notice n) throws IOException, Krb4Exception {
		internalForward(n,zhmAddress);
	}
	
	protected void internalForward(Notice n, SocketAddress zhmAddress) throws IOException, Krb4Exception {		 
		// Get a series of datagrams to be sent to the hub. This is a long one because it has to
		// deal with authentication stuff
		List datagrams = n.pack(this.returnAddress, sender, instance, realm, serverRealm,
				serverCreds);
		// Send the datagram off to the hub
		Iterator dgIter = datagrams.iterator();
		while (dgIter.hasNext()) {
			ByteBuffer dg = (ByteBuffer) dgIter.next();
			ReceivedNotice rn = new ReceivedNotice(dg);
			dg.rewind();
			channel.send(dg, zhmAddress);
		}
	}

	/**
	 * Blocks until the next packet is received, then returns the bytes. If the waitTimeout is
	 * reached, then this method will return null.
	 */
	public byte[] receive() {
		while (true) {
			try {
				synchronized (messageQueue) {
					while (messageQueue.size() == 0) {
						messageQueue.wait(waitTimeout * 1000L);
						// If we are still empty, we timed out
						if (messageQueue.size() == 0) {
							return null;
						}
					}
					return (byte[]) messageQueue.removeFirst();
				}
			} catch (InterruptedException ie) {
			}
		}
	}

	public void join() {
		while (true) {
			try {
				receiver.join();
				return;
			} catch (InterruptedException ie) {
			}
		}
	}

	public void valueBound(HttpSessionBindingEvent event) {
		System.out.println("Creating JzForwarder session.");
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		System.out.println("Shutting down JzForwarder session.");
		this.receiver.stop = true;
		receiver.interrupt();
		System.out.println("Shutdown complete.");
	}

	public static void main(String[] args) {
		try {
			String timeoutString = System.getProperty("jzephyr.timeout","600");
			int timeout = Integer.parseInt(timeoutString);
			// Start up the HTTP server on port 9009
			HTTP.startup("https://forwarder.example:9009/jzephyr");
			HTTP.setSessionTimeout(timeout);
			Context c = new Context();
			c.addProperty("activation", "session");
			JzForwarder server = new JzForwarder();
			Registry.publish("jzephyr", server, c);  
			System.out.println("Forwarder created");
		} catch (Exception e) {
			System.out.println("jzforwarder err: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * ReceiveThread
	 * 
	 * Waits on incoming packets, and when it gets something, it:
	 * 
	 * 1. If the packet is not itself an acknowledgement, sends a ClientAck back to the
	 * sender 2. Assembles a byte[] object to cross the firewall (there is probably a
	 * more elegant way to do this, but I think we are stuck with byte[])
	 * 3. Adds it to the message queue
	 */

	static class ReceiveThread extends Thread {
		private DatagramChannel channel;
		private LinkedList messageQueue;
		protected volatile boolean stop;
		private final JzForwarder forwarder;

		public ReceiveThread(JzForwarder forwarder, DatagramChannel channel, LinkedList messageQueue) {
			this.forwarder = forwarder;
			stop = false;
			this.channel = channel;
			this.messageQueue = messageQueue;
		}

		public void run() {
			while (!stop) {
				try {
					ByteBuffer receiveBuffer = ByteBuffer.allocate(1124);

					receiveBuffer.clear();
					SocketAddress senderAddress = channel.receive(receiveBuffer);
					receiveBuffer.flip();
					
					PackedNotice pn = new PackedNotice(receiveBuffer);
					ReceivedNotice rn = new ReceivedNotice(pn);
					// Acknowledge anything whose kind is not one of the ack kinds
					int kind = rn.getKind();
					if (kind != Notice.HMACK && kind != Notice.SERVACK
							&& kind != Notice.SERVNAK
							&& kind != Notice.CLIENTACK) {
						ClientAck ca = new ClientAck(pn);
						forwarder.internalForward(ca, senderAddress);
					}

					byte[] bytesToQueue = new byte[receiveBuffer.limit()];
					receiveBuffer.get(bytesToQueue);
					synchronized (messageQueue) {
						messageQueue.add(bytesToQueue);
						messageQueue.notify();
					}
				} catch (Exception e) {
					if (!stop) {
						System.out.println(e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}
}
