/*
 * Stand-in for a Kerberos 4 KDC and kadmin server (no package serves version 4). It knows the
 * principals and passwords of the file given as its argument (stubs/kdc/principals by default),
 * answers AS and TGS requests on UDP port 750 and kadmin requests on TCP port 751, on all of
 * this machine's addresses, using the project's own krb4.lib classes.
 */
package kdc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import krb4.lib.Krb4;
import krb4.lib.Krb4ADMReq;
import krb4.lib.Krb4APReq;
import krb4.lib.Krb4Encode;
import krb4.lib.Krb4Exception;
import krb4.lib.Krb4KDCErr;
import krb4.lib.Krb4KRBPriv;
import krb4.lib.crypto.des;

/**
 * Loads name-to-DES-key entries from a principals file, then answers each UDP datagram through
 * answer and each length-prefixed TCP request through administer. answer issues, through reply and
 * seal, a ticket sealed under the service key. That ticket travels inside credentials sealed with
 * the client's key for an AS request, or with the TGT session key for a TGS request. A
 * Krb4Exception becomes an encoded error reply rather than propagating.
 */
public class KDC {
	public static final int KADMIN_PORT = 751;
	private final Hashtable keys = new Hashtable();
	private final SecureRandom random = new SecureRandom();

	public KDC(String principalsFile) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(principalsFile));
		for (String line; (line = in.readLine()) != null;) {
			StringTokenizer fields = new StringTokenizer(line);
			if (fields.countTokens() == 2 && !line.startsWith("#"))
				keys.put(fields.nextToken(), des.string_to_key_bytes(fields.nextToken()));
		}
		in.close();
	}

	byte[] key(String name, String instance) {
		if (Krb4.TICKET_GRANTING_TICKET.equals(name) || instance.length() == 0)
			return (byte[]) keys.get(name);
		return (byte[]) keys.get(name + "." + instance);
	}

	/**
	 * The reply to one AS or TGS request from the given address.
	 */
	public byte[] answer(byte[] request, InetAddress from) throws IOException, Krb4Exception {
		String cname = "", cinst = "", crealm = "";
		try {
			Krb4Encode ref = new Krb4Encode(request);
			ref.getByte();
			int type = ref.getUnsignedByte();
			ref.setByteOrder((type & 1) == 1);
			if (type >>> 1 == Krb4.AUTH_MSG_KDC_REQUEST) {
				cname = ref.getNameString();
				cinst = ref.getNameString();
				crealm = ref.getNameString();
				ref.getInt();
				int life = ref.getUnsignedByte();
				String sname = ref.getNameString();
				String sinst = ref.getNameString();
				byte[] clientKey = key(cname, cinst);
				byte[] serviceKey = key(sname, sinst);
				if (clientKey == null || serviceKey == null)
					throw new Krb4Exception(Krb4.KDC_PR_UNKNOWN);
				return reply(cname, cinst, crealm, from.getAddress(), life, sname, sinst, crealm,
						serviceKey, clientKey);
			}
			Krb4APReq ap = new Krb4APReq(request);
			ap.authenticate(key(Krb4.TICKET_GRANTING_TICKET, ap.srealm));
			cname = ap.ticket.cname;
			cinst = ap.ticket.cinst;
			crealm = ap.ticket.crealm;
			ref = new Krb4Encode(request, 5 + ap.srealm.length() + 1 + ap.encTicket.length
					+ ap.encAuthenticator.length);
			ref.setByteOrder(true);
			ref.getInt();
			int life = ref.getUnsignedByte();
			String sname = ref.getNameString();
			String sinst = ref.getNameString();
			byte[] serviceKey = key(sname, sinst);
			if (serviceKey == null)
				throw new Krb4Exception(Krb4.KDC_PR_UNKNOWN);
			return reply(cname, cinst, crealm, ap.ticket.caddr, life, sname, sinst, ap.srealm,
					serviceKey, ap.ticket.sessionKey);
		} catch (Krb4Exception e) {
			return new Krb4KDCErr(cname, cinst, crealm, System.currentTimeMillis(), e.returnCode(),
					"" + Krb4Exception.errorMessage(e.returnCode())).encode();
		}
	}

	/**
	 * A KDC reply holding a new session key and a ticket for the service, sealed with replyKey.
	 */
	byte[] reply(String cname, String cinst, String crealm, byte[] caddr, int life, String sname,
			String sinst, String srealm, byte[] serviceKey, byte[] replyKey)
			throws Krb4Exception, IOException {
		byte[] sessionKey = new byte[8];
		random.nextBytes(sessionKey);
		des.set_parity(sessionKey);
		int now = (int) (System.currentTimeMillis() / 1000);

		ByteArrayOutputStream ticket = new ByteArrayOutputStream();
		ticket.write(1); // little-endian
		ticket.write(Krb4Encode.toBytes(cname));
		ticket.write(Krb4Encode.toBytes(cinst));
		ticket.write(Krb4Encode.toBytes(crealm));
		ticket.write(caddr.length == 4 ? caddr : new byte[4]);
		ticket.write(sessionKey);
		ticket.write(life);
		ticket.write(Krb4Encode.toBytes(now, true));
		ticket.write(Krb4Encode.toBytes(sname));
		ticket.write(Krb4Encode.toBytes(sinst));
		byte[] encTicket = seal(ticket.toByteArray(), serviceKey);

		ByteArrayOutputStream creds = new ByteArrayOutputStream();
		creds.write(sessionKey);
		creds.write(Krb4Encode.toBytes(sname));
		creds.write(Krb4Encode.toBytes(sinst));
		creds.write(Krb4Encode.toBytes(srealm));
		creds.write(life);
		creds.write(0); // key version
		creds.write(encTicket.length);
		creds.write(encTicket);
		creds.write(Krb4Encode.toBytes(now, true));
		byte[] encCreds = seal(creds.toByteArray(), replyKey);

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(4);
		o.write((Krb4.AUTH_MSG_KDC_REPLY << 1) + 1);
		o.write(Krb4Encode.toBytes(cname));
		o.write(Krb4Encode.toBytes(cinst));
		o.write(Krb4Encode.toBytes(crealm));
		o.write(Krb4Encode.toBytes(now, true));
		o.write(1); // number of tickets
		o.write(Krb4Encode.toBytes(now + life * 300, true));
		o.write(0); // key version
		o.write(encCreds.length & 0xFF);
		o.write(encCreds.length >>> 8);
		o.write(encCreds);
		return o.toByteArray();
	}

	static byte[] seal(byte[] data, byte[] key) {
		byte[] out = new byte[(data.length + 7) / 8 * 8];
		long[] schedule = new long[16];
		des.des_set_key(key, schedule);
		des.pcbc_encrypt(data, out, schedule, (byte[]) key.clone(), true);
		return out;
	}

	/**
	 * The answer to one kadmin request: a KRB_PRIV of the version and return code 0, or KYOULOSE
	 * and the Kerberos error code when the request fails a check.
	 */
	public byte[] administer(byte[] request, Socket peer) throws IOException {
		try {
			if (!new String(request, 0, 8).equals(Krb4ADMReq.version))
				throw new Krb4Exception(Krb4.RD_AP_VERSION);
			int privLength = Krb4Encode.quad2int(request, 8, false);
			byte[] priv = Arrays.copyOfRange(request, request.length - privLength, request.length);
			Krb4APReq ap = new Krb4APReq(Arrays.copyOfRange(request, 12, request.length - privLength));
			ap.authenticate(key("changepw", "kerberos"));
			byte[] sessionKey = ap.ticket.sessionKey;
			if (ap.authenticator.checksum != (int) des.des_quad_cksum(priv, null, priv.length, 0, sessionKey))
				throw new Krb4Exception(Krb4.RD_AP_MODIFIED);
			byte[] here = peer.getLocalAddress().getAddress();
			byte[] there = peer.getInetAddress().getAddress();
			// The decrypted request is only checked and then discarded, so no new password is ever
			// stored in this stub, unlike a real Kerberos 4 kadmin server, which applies the
			// change before reporting success.
			new Krb4KRBPriv(priv).decrypt(sessionKey, there, peer.getPort(), here, peer.getLocalPort());
			ByteArrayOutputStream ok = new ByteArrayOutputStream();
			ok.write(Krb4ADMReq.version.getBytes());
			ok.write(Krb4Encode.toBytes(Krb4.KDC_OK, false));
			return new Krb4KRBPriv(sessionKey, ok.toByteArray(), here, peer.getLocalPort(), there,
					peer.getPort()).encode();
		} catch (Krb4Exception e) {
			ByteArrayOutputStream lose = new ByteArrayOutputStream();
			lose.write("KYOULOSE".getBytes());
			lose.write(Krb4Encode.toBytes(e.returnCode(), false));
			return lose.toByteArray();
		}
	}

	/**
	 * Starts the KDC and kadmin servers in threads of their own.
	 */
	public static void main(String[] args) throws IOException {
		final KDC kdc = new KDC(args.length > 0 ? args[0] : "stubs/kdc/principals");
		final DatagramSocket udp = new DatagramSocket(Krb4.KRB_PORT);
		final ServerSocket tcp = new ServerSocket(KADMIN_PORT);
		new Thread("kdc") {
			public void run() {
				byte[] buf = new byte[Krb4.CLIENT_KRB_BUFLEN];
				while (true) {
					try {
						DatagramPacket request = new DatagramPacket(buf, buf.length);
						udp.receive(request);
						byte[] reply = kdc.answer(Arrays.copyOf(buf, request.getLength()),
								request.getAddress());
						udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		new Thread("kadmin") {
			public void run() {
				while (true) {
					try {
						Socket peer = tcp.accept();
						DataInputStream in = new DataInputStream(peer.getInputStream());
						byte[] request = new byte[in.readUnsignedShort()];
						in.readFully(request);
						byte[] answer = kdc.administer(request, peer);
						DataOutputStream out = new DataOutputStream(peer.getOutputStream());
						out.writeShort(answer.length);
						out.write(answer);
						peer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		System.out.println("KDC on UDP port " + Krb4.KRB_PORT + ", kadmin on TCP port " + KADMIN_PORT);
	}
}
