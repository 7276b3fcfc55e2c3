package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import krb4.lib.crypto.des;

/**
 * Used internally by a variety of classes to represent the KRB_AUTHENT
 * structure.  An authenticator must prove that the client knows the session
 * key, and must also contain timestamp information.
 */
public class Krb4Authenticator {
	public String cname;
	public String cinst;
	public String crealm;
	public int checksum;
	public long timestamp_5ms;
	public long timestamp;

	/**
	 * Creates a Krb4Authenticator object from the passed in fields
	 */
	public Krb4Authenticator(String new_cname, String new_cinst, String new_crealm, int new_checksum, long new_timestamp_5ms, long new_timestamp) {
		this.cname = new_cname;
		this.cinst = new_cinst;
		this.crealm = new_crealm;
		this.checksum = new_checksum;
		this.timestamp_5ms = new_timestamp_5ms;
		this.timestamp = new_timestamp;
	}
	/**
	 * Creates a Krb4Authenticator object from the passed in fields
	 */
	public Krb4Authenticator(String new_cname, String new_cinst, String new_crealm, int new_checksum) {
		this.cname = new_cname;
		this.cinst = new_cinst;
		this.crealm = new_crealm;
		this.checksum = new_checksum;
		timestamp = new Date().getTime();
		this.timestamp_5ms = timestamp % 1000;
	}

	/**
	 * Returns an encoded Krb4Authenticator object encrypted with the key passed in.
	 */
	public byte[] encode(byte[] key) throws Krb4Exception, IOException {
		long key_sched[] = new long[16];
		ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(Krb4Encode.toBytes(this.cname));
			o.write(Krb4Encode.toBytes(this.cinst));
			o.write(Krb4Encode.toBytes(this.crealm));
			o.write(Krb4Encode.toBytes(this.checksum, false));
			o.write((byte)(this.timestamp_5ms/5));
			o.write(Krb4Encode.toBytes((int)(this.timestamp/1000), false));
		byte[] authenticatorBytes = o.toByteArray();
		byte[] encAuthenticator = new byte[authenticatorBytes.length+(authenticatorBytes.length%8 == 0 ? 0 : 8 - (authenticatorBytes.length%8))];

		des.des_set_key(key, key_sched);

		byte[] ivec = new byte[key.length];
		System.arraycopy(key, 0, ivec, 0, key.length);

		des.pcbc_encrypt(authenticatorBytes, encAuthenticator, key_sched, ivec, true);

		return encAuthenticator;
	}

	/**
	 * Constructs a Krb4Authenticator object from the encoded byte array passed in.
	 * @exception Krb4Exception if an error occurs when parsing the byte array
	 */ 
	public Krb4Authenticator(byte[] data, boolean littleEndian) throws Krb4Exception {
		Krb4Encode ref = new Krb4Encode(data);
		ref.setByteOrder(littleEndian);

		this.cname = ref.getNameString();
		this.cinst = ref.getNameString();
		this.crealm = ref.getNameString();
		this.checksum = ref.getInt();
		this.timestamp_5ms = ref.getUnsignedByte()*5;
		this.timestamp = ((long)ref.getInt())*1000;
	}
}
