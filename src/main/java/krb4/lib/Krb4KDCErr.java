package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class encapsulates error messages the KDC sends back
 * to the client.
 * 
 */
public class Krb4KDCErr {

	/**
	 * The protocol version number.
	 */
	public byte pvno = Krb4.KRB_PROT_VERSION;

	/**
	 * The packet type.
	 */
	public byte msgType = Krb4.AUTH_MSG_ERR_REPLY;

	/**
	 * True if the data is to be encoded in little-endian byte order.
	 */
	boolean littleEndian = true;

	/**
	 * The client name.
	 */
	public String cname;

	/**
	 * The client instance.
	 */
	public String cinst;

	/**
	 * The client realm.
	 */
	public String crealm;

	/**
	 * The time stamp, in ms.
	 */
	public long timestamp;

	/**
	 * The error code.
	 */
	public int error_code;

	/**
	 * The error text.
	 */
	public String error_text;

	/**
	 * Note that by default the packet bytes are stored in little-endian
	 * byte order.
	 */
	public Krb4KDCErr(String new_cname, String new_cinst, String new_crealm, long new_timestamp, int new_error_code, String new_error_text) {

		this.cname = new_cname;
		this.cinst = new_cinst;
		this.crealm = new_crealm;

		this.timestamp = new_timestamp;
		this.error_code = new_error_code;
		this.error_text = new_error_text;
	}

	public byte[] encode()
	throws Krb4Exception, IOException {

		ByteArrayOutputStream o = new ByteArrayOutputStream();

		o.write(this.pvno);
		byte temp = (byte)((this.msgType << 1) + (this.littleEndian ? 1 : 0));
		o.write(temp);
		o.write(Krb4Encode.toBytes(this.cname));
		o.write(Krb4Encode.toBytes(this.cinst));
		o.write(Krb4Encode.toBytes(this.crealm));
		o.write(Krb4Encode.toBytes((int)(this.timestamp / 1000)));
		o.write(Krb4Encode.toBytes(this.error_code));
		o.write(Krb4Encode.toBytes(this.error_text));

		return o.toByteArray();
	}

	public Krb4KDCErr(byte[] data)
	throws Krb4Exception {

		Krb4Encode ref = new Krb4Encode(data);

		// protocol version
		this.pvno = ref.getByte();
		if (this.pvno != Krb4.KRB_PROT_VERSION)
			throw new Krb4Exception(Krb4.RD_AP_VERSION);

		// message type
		byte temp = ref.getByte();
		this.msgType = (byte) (temp >>> 1);
		if (this.msgType != Krb4.AUTH_MSG_ERR_REPLY)
			throw new Krb4Exception(Krb4.RD_AP_MSG_TYPE);

		// byte order
		this.littleEndian = ((temp & 1) == 1);
		ref.setByteOrder(this.littleEndian);

		this.cname = ref.getNameString();
		this.cinst = ref.getNameString();
		this.crealm = ref.getNameString();
		this.timestamp = ((long)(ref.getInt())) * 1000;
		this.error_code = ref.getInt();
		this.error_text = ref.getString();
	}
}
