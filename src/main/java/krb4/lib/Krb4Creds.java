package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The Krb4Creds class encapsulates the client's credentials
 * for a single service: the session key, the service identity
 * and the encrypted ticket.
 * 
 */
public class Krb4Creds {

	/**
	 * The session key.
	 */
	public byte[] sessionKey;

	/**
	 * The name of the service.
	 */
	public String sname;

	/**
	 * The instance string of the service.
	 */
	public String sinst;

	/**
	 * The realm of the service.
	 */
	public String srealm;

	/**
	 * The lifetime (in ms).
	 */
	public long lifetime;

	/**
	 * The DES key_version.
	 */
	public byte keyVersion;

	/**
	 * The encrypted ticket.
	 */
	public byte[] encTicket;

	/**
	 * The decrypted ticket (must decrypt encTicket).
	 */
	public Krb4Ticket ticket;

	/**
	 * The time stamp for when the ticket was received, in ms.
	 */
	public long timestamp;

	/**
	 * Creates an empty Krb4Creds object.
	 * Initialization must be completed by functions such as
	 * fromFile.
	 */
	private Krb4Creds() {
	}

	/**
	 * Copy constructor.
	 * @param creds object to copy
	 */
	public Krb4Creds(Krb4Creds creds) {
		this.sname = creds.sname;
		this.sinst = creds.sinst;
		this.srealm = creds.srealm;
		this.lifetime = creds.lifetime;
		this.keyVersion = creds.keyVersion;
		this.timestamp = creds.timestamp;

		if (creds.sessionKey != null) {
			this.sessionKey = new byte[creds.sessionKey.length];
			System.arraycopy(creds.sessionKey, 0, this.sessionKey, 0, creds.sessionKey.length);
		} else
			this.sessionKey = null;

		if (creds.encTicket != null) {
			this.encTicket = new byte[creds.encTicket.length];
			System.arraycopy(creds.encTicket, 0, this.encTicket, 0, creds.encTicket.length);
		} else
			this.encTicket = null;

		if (creds.ticket != null)
			this.ticket = new Krb4Ticket(creds.ticket);
		else
			this.ticket = null;
	}

	/**
	 * Decodes the encoded credential attributes stored in the
	 * given byte array.
	 * Note that the ticket stays encrypted.
	 */
	public Krb4Creds(byte[] data, boolean littleEndian) throws Krb4Exception {
		Krb4Encode ref = new Krb4Encode(data);
		ref.setByteOrder(littleEndian);

		this.sessionKey = ref.getBytes(8);
		this.sname = ref.getNameString();
		this.sinst = ref.getNameString();
		this.srealm = ref.getNameString();
		this.lifetime = ((long)ref.getUnsignedByte()) * 5 * 60 * 1000; /* convert from 5 minute units to ms */
		this.keyVersion = ref.getByte();

		int encTicketLength = ref.getUnsignedByte();
		this.encTicket = ref.getBytes(encTicketLength);
		this.timestamp = ((long)ref.getInt()) * 1000;
	}

	/**
	 * Static constructor.
	 * Reads the credentials information from an already open
	 * ticket file reference.
	 * Note that the ticket stays encrypted.
	 */
	public static Krb4Creds fromFile(Krb4Encode ref) throws Krb4Exception {
		/* Instantiate an empty credentials object */
		Krb4Creds creds = new Krb4Creds();

		/* Fill out the object from the ref... */
		creds.sname = ref.getNameString();
		creds.sinst = ref.getNameString();
		creds.srealm = ref.getNameString();
		creds.sessionKey = ref.getBytes(8);
		creds.lifetime = ((long)ref.getInt()) * 5 * 60 * 1000; /* convert from 5 minute units to ms */
		creds.keyVersion = (byte)ref.getInt();

		int encTicketLength = ref.getInt();
		creds.encTicket = ref.getBytes(encTicketLength);
		creds.timestamp = ((long)ref.getInt()) * 1000; /* convert from seconds to ms */

		return creds;
	}

	/**
	 * Returns the one-line ascii representation of this credential.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		Date issued = new Date(this.timestamp);
		Date expires = new Date(issued.getTime() + this.lifetime);

		str.append(issued.toString().substring(4, 19)); /* now */
		str.append("  ");
		str.append(expires.toString().substring(4, 19)); /* then */
		str.append("  ");
		str.append(this.sname);
		if (this.sinst != null && this.sinst.length() > 0) {
			str.append(".");
			str.append(this.sinst);
		}
		str.append("@");
		str.append(this.srealm);

		return str.toString();
	}

	/**
	 * Prints the credential to stdout in readable form.
	 */
	public void print() {
		System.out.println(this);
	}

	/**
	 * Encodes the credential attributes as bytes in ticket file layout.
	 */
	public byte[] toBytes(boolean hostLittleEndian) throws Krb4Exception, IOException {
		/* Stream to place encoded data in */
		ByteArrayOutputStream o = new ByteArrayOutputStream();

		/* Write each field out to the stream */
		o.write(Krb4Encode.toBytes(this.sname)); // service name
		o.write(Krb4Encode.toBytes(this.sinst)); // service instance
		o.write(Krb4Encode.toBytes(this.srealm)); // service realm
		o.write(this.sessionKey); // session key
		o.write(Krb4Encode.toBytes((int)(this.lifetime / (5 * 60 * 1000)), hostLittleEndian)); // lifetime (5 minute units)
		o.write(Krb4Encode.toBytes(this.keyVersion, hostLittleEndian)); // key_version
		o.write(Krb4Encode.toBytes(this.encTicket.length, hostLittleEndian));
		o.write(this.encTicket);
		o.write(Krb4Encode.toBytes((int)(this.timestamp / 1000), hostLittleEndian)); // timestamp (seconds)

		return o.toByteArray();
	}
}
