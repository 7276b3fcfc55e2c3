/*
 * Parses the KDC's reply to an authentication request and decrypts its credential block on demand.
 * The constructor checks version and type, takes byte order from the type byte's low bit, and
 * reads names, times and the encrypted block. getCreds(key) decrypts that block with DES in PCBC
 * mode, using a copy of the key as the IV. It parses the result with the same byte order and keeps
 * it in creds.
 */
package krb4.lib;

import krb4.lib.crypto.des;

/**
 * Represents a KRB_AS_REP message returned by the KDC
 */
public class Krb4ASRep {
	public byte pvno;
	public byte msgType;
	boolean littleEndian;
	public String cname;
	public String cinst;
	public String crealm;
	public long timestamp;
	public byte numberOfTickets;
	public long exptime;
	public byte keyVersion;
	public byte[] encCreds;
	public Krb4Creds creds;

	/**
	 * @exception Krb4Exception if an error occurs when parsing the byte array
	 */ 
	public Krb4ASRep(byte[] data) throws Krb4Exception {
		int temp = 0;
		Krb4Encode ref = new Krb4Encode(data);

		this.pvno = ref.getByte();
		if (this.pvno != Krb4.KRB_PROT_VERSION)
			throw new Krb4Exception(Krb4.RD_AP_VERSION);

		temp = ref.getByte();
		this.msgType = (byte)(temp >>> 1);
		if (this.msgType != Krb4.AUTH_MSG_KDC_REPLY)
			throw new Krb4Exception(Krb4.RD_AP_MSG_TYPE);
		this.littleEndian = (temp & 1) == 1;
		ref.setByteOrder(this.littleEndian);

		this.cname = ref.getNameString();
		this.cinst = ref.getNameString();
		this.crealm = ref.getNameString();
		// Seconds on the wire become milliseconds. Casting to long first stops the product
		// overflowing an int, as 2,000,000,000 seconds would.
		this.timestamp = ((long)ref.getInt())*1000;
		this.numberOfTickets = ref.getByte();
		this.exptime = ((long)ref.getInt())*1000;
		this.keyVersion = ref.getByte();
		int encCredsLength = ref.getShort();
		this.encCreds = ref.getBytes(encCredsLength);
	}

	public Krb4Creds getCreds(byte[] key) throws Krb4Exception {
        long[] key_sched = new long[16];
        byte[] ivec;
		byte[] credsBytes = new byte[this.encCreds.length];

		des.des_set_key(key, key_sched);

		ivec = new byte[key.length];
		System.arraycopy(key, 0, ivec, 0, key.length);

		des.pcbc_encrypt(this.encCreds, credsBytes, key_sched, ivec, false);

		try {
			this.creds = new Krb4Creds(credsBytes, this.littleEndian);
		} catch (Krb4Exception e) {
			// Running past the end of the decrypted data is reported as RD_AP_UNDEC rather than as
			// an overrun.
			if (e.returnCode() == Krb4.REP_OVERRUN)
				throw new Krb4Exception(Krb4.RD_AP_UNDEC);
			else
				throw e;
		}
		return this.creds;
	}
}
