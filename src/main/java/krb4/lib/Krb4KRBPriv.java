package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import krb4.lib.crypto.des;

/**
 * Encapsulates fields that appear in the Kerberos private
 * message (KRB_PRIV) defined by the Kerberos protocol.
 * 
 */
public class Krb4KRBPriv {

	/**
	 * The protocol version number.
	 */
	public byte pvno = Krb4.KRB_PROT_VERSION;

	/**
	 * The packet type.
	 */
	public byte msgType = Krb4.AUTH_MSG_PRIVATE;

	/**
	 * True if the data is to be encoded in little-endian byte order.
	 */
	public boolean littleEndian = true;

	/**
	 * The encrypted part of the message.
	 */
	public byte[] encData;

	/**
	 * The plain user data.
	 */
	public byte[] data;

	/**
	 * The millisecond part of the timestamp; sent in 5 ms units.
	 */
	public long timestamp_5ms;

	/**
	 * The sender address.
	 */
	public byte[] saddr;

	/**
	 * The Kerberos direction bit.  If set, then the encoded
	 * timestamp was negative.
	 */
	public boolean directionToLower;

	/**
	 * The full timestamp, in ms.
	 */
	public long timestamp;

	/**
	 * Creates a new Krb4KRBPriv object encrypted with the session key
	 * of the given credentials.
	 * Note that by default the packet bytes are stored in little-endian
	 * byte order.
	 * @param	creds	The credentials holding the session key
	 * @param	new_data	The plain text to encrypt.
	 * @param	new_saddr	Sending host address
	 * @param	sport	Sending host port
	 * @param	raddr	Receiving host address
	 * @param	rport	Receiving host port
	 */
	public Krb4KRBPriv(Krb4Creds creds, byte[] new_data, byte[] new_saddr, int sport,  byte[] raddr, int rport)
			throws Krb4Exception, IOException {

		long new_timestamp = (new Date()).getTime();
		long new_timestamp_5ms = new_timestamp % 1000;

		init(creds.sessionKey, new_data, new_timestamp_5ms, new_saddr, sport, raddr, rport, new_timestamp);
	}

	/**
	 * Creates a new Krb4KRBPriv object encrypted with the session key
	 * of the ticket in the given AP_REQ.
	 * Note that by default the packet bytes are stored in little-endian
	 * byte order.
	 * @param	ap_req	The AP_REQ holding the ticket
	 * @param	new_data	The plain text to encrypt.
	 * @param	new_saddr	Sending host address
	 * @param	sport	Sending host port
	 * @param	raddr	Receiving host address
	 * @param	rport	Receiving host port
	 */
	public Krb4KRBPriv(Krb4APReq ap_req, byte[] new_data, byte[] new_saddr, int sport,  byte[] raddr, int rport)
			throws Krb4Exception, IOException {

		long new_timestamp = (new Date()).getTime();
		long new_timestamp_5ms = new_timestamp % 1000;

		if (ap_req == null || ap_req.ticket == null) {
			throw new Krb4Exception(Krb4.RD_AP_UNDEC);
		}
		
		init(ap_req.ticket.sessionKey, new_data, new_timestamp_5ms, new_saddr, sport, raddr, rport, new_timestamp);
	}

	/**
	 * Creates a new Krb4KRBPriv object encrypted with the given key.
	 * Note that by default the packet bytes are stored in little-endian
	 * byte order.
	 * @param	key	The DES key
	 * @param	new_data	The plain text to encrypt.
	 */
	public Krb4KRBPriv(byte[] key, byte[] new_data, byte[] new_saddr, int sport,  byte[] raddr, int rport)
	throws Krb4Exception, IOException {
		long new_timestamp = (new Date()).getTime();
		long new_timestamp_5ms = new_timestamp % 1000;

		init(key, new_data, new_timestamp_5ms, new_saddr, sport, raddr, rport, new_timestamp);
	}
	
	public Krb4KRBPriv(byte[] key, byte[] new_data, long new_timestamp_5ms, byte[] new_saddr, int sport,  byte[] raddr, int rport, long new_timestamp)
	throws Krb4Exception, IOException {
		init(key, new_data, new_timestamp_5ms, new_saddr, sport, raddr, rport, new_timestamp);
	}

	/**
	 * Builds and encrypts the private message.
	 */
	public void init(byte[] key, byte[] new_data, long new_timestamp_5ms, byte[] new_saddr, int sport,  byte[] raddr, int rport, long new_timestamp)
	throws Krb4Exception, IOException {

		this.pvno = Krb4.KRB_PROT_VERSION;
		this.msgType = Krb4.AUTH_MSG_PRIVATE;
		this.littleEndian = true;

		this.data = new_data;
		this.timestamp_5ms = new_timestamp_5ms;
		this.saddr = new_saddr;
		this.timestamp = new_timestamp;

		ByteArrayOutputStream o = new ByteArrayOutputStream();

		int temp;

		o.write(Krb4Encode.toBytes(this.data.length, this.littleEndian));
		o.write(this.data);
		o.write((byte)(this.timestamp_5ms / 5));
		o.write(this.saddr);

		/* The direction bit is carried as the sign of the timestamp. */
		this.directionToLower = isDirectionToLower(saddr, sport, raddr, rport);

		// timestamp in seconds, negated when the direction bit is set
		temp = (int) (this.timestamp / 1000);
		if (this.directionToLower) {
			temp = -temp;
		}
		o.write(Krb4Encode.toBytes(temp, this.littleEndian));

		byte[] unencData = o.toByteArray();

		// Encryption & encapsulation, padded to a multiple of 8 bytes.
		this.encData = new byte[unencData.length + (unencData.length % 8 == 0 ? 0 : 8 - (unencData.length % 8))];

		long[] key_schedule = new long[16];
		des.des_set_key(key, key_schedule);
		
		// the ivec is a copy of the key
		byte[] ivec = new byte[key.length];
		System.arraycopy(key, 0, ivec, 0, key.length);

		// encrypt
		des.pcbc_encrypt(unencData, encData, key_schedule, ivec, true);
	}

	/**
	 * Returns true if the sender address is greater than the receiver
	 * address, or the addresses are equal and the sender port is greater.
	 */
	static boolean isDirectionToLower(byte[] saddr, int sport, byte[] raddr, int rport) {
		boolean _directionToLower = false;

		int s = Krb4Encode.quad2int(saddr, 0, false);
		int r = Krb4Encode.quad2int(raddr, 0, false);

		if (s > r)
			_directionToLower = true;
		else if (s < r)
			_directionToLower = false;
		else if (sport > rport)
			_directionToLower = true;

		return _directionToLower;
	}

	/**
	 * Encodes the Kerberos private message into a byte array.
	 */
	public byte[] encode()
	throws Krb4Exception, IOException {

		ByteArrayOutputStream o = new ByteArrayOutputStream();

		o.write(this.pvno);
		byte temp = (byte)((this.msgType << 1) + (this.littleEndian ? 1 : 0));
		o.write(temp);
		o.write(Krb4Encode.toBytes(this.encData.length, this.littleEndian));
		o.write(this.encData);

		return o.toByteArray();
	}

	/**
	 * Creates a Kerberos private message from the given
	 * byte array of data.
	 */
	public Krb4KRBPriv(byte[] data)
	throws Krb4Exception {

		Krb4Encode ref = new Krb4Encode(data);

		// protocol version
		this.pvno = ref.getByte();
		if (this.pvno != Krb4.KRB_PROT_VERSION)
			throw new Krb4Exception(Krb4.RD_AP_VERSION); /* paktvnonsupport */

		// message type
		byte temp = ref.getByte();
		this.msgType = (byte)(temp >>> 1);
		if (this.msgType != Krb4.AUTH_MSG_PRIVATE)
			throw new Krb4Exception(Krb4.RD_AP_MSG_TYPE); /* paktypebad */

		// byte order
		this.littleEndian = ((temp & 1) == 1);
		ref.setByteOrder(this.littleEndian);

		/* encryption */
		int encDataLength = ref.getInt();
		this.encData = ref.getBytes(encDataLength);
	}

	/**
	 * Decrypts the message and returns the plain data.
	 * @param	key		The key to decrypt with.
	 * @param	new_saddr	Sending host address, or null to skip the address, direction and time checks
	 * @param	sport		Sending host port
	 * @param	raddr		Receiving host address, or null to skip the address, direction and time checks
	 * @param	rport		Receiving host port
	 */
	public byte[] decrypt(byte[] key, byte[] new_saddr, int sport,  byte[] raddr, int rport)
	throws Krb4Exception, IOException {
		
		byte[] unencData = new byte[encData.length];

		long[] key_sched = new long[16];
		des.des_set_key(key, key_sched);
		
		// the ivec is a copy of the key
		byte[] ivec = new byte[key.length];
		System.arraycopy(key, 0, ivec, 0, key.length);
		
		// decrypt
		des.pcbc_encrypt(encData, unencData, key_sched, ivec, false);
		
		Krb4Encode ref = new Krb4Encode(unencData);
		ref.setByteOrder(this.littleEndian);

		// user data
		int dataLength = ref.getInt();
		this.data = ref.getBytes(dataLength);

		timestamp_5ms = ref.getUnsignedByte() * 5;
		
		this.saddr = ref.getBytes(4);

		int temp = ref.getInt();
		this.directionToLower = (temp < 0);
		if (this.directionToLower)
			temp = -temp;
		this.timestamp = temp * 1000L + timestamp_5ms;

		/* Check the direction bit, the sender and the time when the addresses are known */
		if (new_saddr != null && raddr != null) {
			if (this.directionToLower != isDirectionToLower(new_saddr, sport, raddr, rport))
				throw new Krb4Exception(Krb4.RD_AP_ORDER);
			if (!Arrays.equals(this.saddr, new_saddr))
				throw new Krb4Exception(Krb4.RD_AP_BADD);
			if (Math.abs(new Date().getTime() - this.timestamp) > Krb4.CLOCK_SKEW * 1000L)
				throw new Krb4Exception(Krb4.RD_AP_TIME);
		}

		return data;
	}
	
	public byte[] decrypt(byte[] key)
	throws Krb4Exception, IOException {
		return decrypt(key, null, 0, null, 0);
	}
	
	public byte[] decrypt(Krb4Creds creds)
	throws Krb4Exception, IOException {
		return decrypt(creds.sessionKey, null, 0, null, 0);
	}

	public byte[] decrypt(Krb4Creds creds, byte[] new_saddr, int sport,  byte[] raddr, int rport)
	throws Krb4Exception, IOException {
		return decrypt(creds.sessionKey, new_saddr, sport, raddr, rport);
	}

	public byte[] decrypt(Krb4APReq ap_req)
	throws Krb4Exception, IOException {
		if (ap_req == null || ap_req.ticket == null) {
			throw new Krb4Exception(Krb4.RD_AP_UNDEC);
		}
		return decrypt(ap_req.ticket.sessionKey, null, 0, null, 0);
	}

	public byte[] decrypt(Krb4APReq ap_req, byte[] new_saddr, int sport,  byte[] raddr, int rport)
	throws Krb4Exception, IOException {
		if (ap_req == null || ap_req.ticket == null) {
			throw new Krb4Exception(Krb4.RD_AP_UNDEC);
		}
		return decrypt(ap_req.ticket.sessionKey, new_saddr, sport, raddr, rport);
	}
}
