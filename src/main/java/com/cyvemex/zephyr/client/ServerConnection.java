package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.notices.FragmentedNotice;
import com.cyvemex.zephyr.client.notices.Notice;
import com.cyvemex.zephyr.client.notices.ReceivedNotice;
import com.cyvemex.zephyr.server.IJzForwarder;

import electric.registry.Registry;
import electric.registry.RegistryException;
import electric.util.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.HashSet;

import javax.swing.event.EventListenerList;

import krb4.lib.Krb4Exception;

/**
 * A class to manage the connection to an IJzForwarder (via web services).
 * Once you've connected, add yourself as a listener for new message events.
 * Call this class's <code>isConnected()</code> method to determine whether
 * the connection was successfully established.
 */
public class ServerConnection {
	private IJzForwarder forwarder;
	private ReceiveThread receiveThread;
	protected EventListenerList listenerList = new EventListenerList();
	protected boolean isConnected = false;
	protected String serverAddress;

	/**
	 * Create the connection.
	 * @param serverAddress The server to connect to (its fully-qualified DNS name).
	 * @throws NotBoundException
	 * @throws MalformedURLException
	 * @throws RegistryException
	 * @throws AuthException
	 * @throws IOException
	 */
	public ServerConnection(String serverAddress) throws NotBoundException, MalformedURLException, RegistryException, AuthException, IOException {
		this.serverAddress = serverAddress;
		// The trustStore property takes a file path, not a classpath resource, so the bundled
		// "trustcerts" resource is copied to a temp file.
		File tempCertFile = File.createTempFile("jzephyr", "");
		InputStream certFileInStream = getClass().getClassLoader().getResourceAsStream("trustcerts");
		if (certFileInStream == null) {
			throw new FileNotFoundException("Unable to find cert file in jar.");
		}
		
		System.out.println("Temp file is: " + tempCertFile.getCanonicalPath());
		FileOutputStream certFileOutStream = new FileOutputStream(tempCertFile);
		byte buf[] = new byte[4096];
		int read;
		while ((read = certFileInStream.read(buf)) != -1) {
			certFileOutStream.write(buf, 0, read);
		}
		certFileInStream.close();
		certFileOutStream.close();

		// These are JVM-wide settings. The default SSL context reads them when it is first
		// created, so this constructor must run before connect opens the HTTPS binding.
		System.setProperty("javax.net.ssl.trustStore", tempCertFile.getCanonicalPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "testpass");
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Do the authentication and connect to the server.
	 * @param user The user name/Kerberos id.
	 * @param password The user's Kerberos password.
	 * @throws RegistryException
	 * @throws IOException
	 * @throws AuthException
	 */
	public void connect(String user, String password) throws IOException, AuthException, RegistryException {
		// Reconnecting first stops the old receive thread. That only clears its flag and does not
		// wait for it to finish.
		if (isConnected) disconnect();
		Context context = new Context();
		context.setProperty("cookieListener", new CookieListener());
		forwarder = (IJzForwarder)Registry.bind("https://" + serverAddress + ":9009/jzephyr/jzephyr.wsdl", IJzForwarder.class, context);
		// init runs before the receive thread starts and before isConnected is set. If it throws,
		// no thread is started and the connection stays unconnected.
		forwarder.init(user, password);
		receiveThread = new ReceiveThread(this, forwarder);
		receiveThread.start();
		isConnected = true;
	}

	public void disconnect() {
		// The thread stops only once its current receive() call returns and it checks the flag.
		receiveThread.disconnect();
		isConnected = false;
		forwarder = null;
	}

	/**
	 * Send the given notice over the network.
	 * @param n The notice to send.
	 * @throws IOException
	 * @throws RemoteException
	 * @throws Krb4Exception
	 */
	public void send(Notice n) throws IOException, RemoteException, Krb4Exception {
		forwarder.forward(n);
	}

	/**
	 * Wait for the thread that listens for new messages to process to complete
	 * (in response to a call to <code>disconnect</code>).
	 */
	public void join() {
		// Retries after an interrupt, so this returns only once the receive thread has ended.
		while (true) {
			try {
				receiveThread.join();
				break;
			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * One thread per connect. completedMultiUids belongs to it, so duplicate tracking starts empty
	 * after each reconnect.
	 */
	static class ReceiveThread extends Thread {
		private HashSet completedMultiUids;
		private IJzForwarder forwarder;
		private volatile boolean isConnected;
		private final ServerConnection connection;

		public ReceiveThread(ServerConnection connection, IJzForwarder forwarder) {
			this.connection = connection;
			completedMultiUids = new HashSet();
			isConnected = true;
			this.forwarder = forwarder;
		}

		public void disconnect() {
			isConnected = false;
		}

		/**
		 * Listen for new messages.
		 */
		public void run() {
			while (isConnected) {
				try {
					byte bytes[] = forwarder.receive();
					if (bytes == null) {
						// A null receive result means nothing has arrived, and the loop polls
						// again.
						continue;
					}
					ReceivedNotice n = new ReceivedNotice(bytes);
					// A notice whose multipart uid was already delivered is dropped, so repeats of
					// a finished message are not passed on twice.
					if (completedMultiUids.contains(n.getMultipartUid())) {
						System.out.println("Tossing duplicate (" + n.getMultipartUid() + ")");
						continue;
					}
					// A notice counts as a fragment when its offset is nonzero or its declared
					// length differs from its message length. For example, offset 0 with len 1200
					// and a 500-character message is a first fragment.
					if (n.getMultipartOffset() != 0 || n.getLen() != n.getMessage().length()) {
						FragmentedNotice frag = FragmentedNotice.getFragmentedNotice(n);
						// addFragment returns true once all pieces are present. The assembled
						// notice is then delivered and the fragment state released.
						if (frag.addFragment(n)) {
							receivedMessage(frag.assembleFragments());
							frag.destroy();
						}
					} else {
						receivedMessage(n);
					}
				} catch (Exception e) {
					// Any failure is logged and the loop continues, so receiving keeps retrying
					// while connected.
					System.out.println("Error: " + e);
					e.printStackTrace();
				}
			}
		}

		/**
		 * Pass the message on to the registered listeners, skipping the acknowledgements (kinds
		 * HMACK, SERVACK, SERVNAK and CLIENTACK).
		 * @param n The notice to process.
		 */
		public void receivedMessage(Notice n) {
			// Notices of these kinds are neither delivered nor recorded in completedMultiUids.
			if (n.getKind() == Notice.HMACK || n.getKind() == Notice.SERVACK ||
				n.getKind() == Notice.SERVNAK || n.getKind() == Notice.CLIENTACK) {
				return;
			}
			completedMultiUids.add(n.getMultipartUid());
			// Listeners run on this thread, so a slow listener delays the next receive.
			connection.fireMessageReceived(new ZephyrMessageEvent(n));
		}
	}
	
	public void addMessageListener(IZephyrMessageListener listener) {
		listenerList.add(IZephyrMessageListener.class, listener);
	}
	
	public void removeMessageListener(IZephyrMessageListener listener) {
		listenerList.remove(IZephyrMessageListener.class, listener);
	}
	
	protected void fireMessageReceived(ZephyrMessageEvent e) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event         
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// Entries come in pairs: the listener class at i and the listener at i + 1.
			if (listeners[i] == IZephyrMessageListener.class) {
				((IZephyrMessageListener)listeners[i + 1]).messageReceived(e);
			}
		}
	}
}
