package com.cyvemex.zephyr;

import com.cyvemex.zephyr.client.ServerConnection;
import com.cyvemex.zephyr.server.JzForwarder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Starts, once for all tests, the KDC stand-in and the forwarder in this JVM, with the settings
 * that the README gives them. zephyrd and zhm run beside them (.ci/zephyr-host).
 */
public class Hosts {
	public static final String REALM = "local-realm";
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		System.setProperty("kerberos.realm", REALM);
		System.setProperty("kerberos.kdc", "localhost");
		// receive() then waits 5 seconds
		System.setProperty("jzephyr.timeout", "65");
		System.setProperty("javax.net.ssl.keyStore", "src/main/resources/forwarder.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "testpass");
		// as in the client, before any HTTPS call: trust the forwarder's certificate
		new ServerConnection("localhost");
		kdc.KDC.main(new String[0]);
		JzForwarder.main(new String[0]);
		started = true;
	}

	/**
	 * The command that starts a program's main class as the README does.
	 */
	public static ProcessBuilder java(String mainClass, String args) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader("target/classpath"));
		String classpath = "target/classes:" + in.readLine();
		in.close();
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dkerberos.kdc=localhost", "-cp", classpath, mainClass, args).redirectErrorStream(true);
	}
}
