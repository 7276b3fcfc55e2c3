/*
 * Encodes and decodes an application error message that carries an error code and text. Both
 * directions share one header: a version byte, then a byte holding the message type shifted left
 * by one. The low bit of that byte flags little-endian order. Decoding checks the version and type
 * before reading the body.
 */
package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents the Kerberos V4 AP_ERR message
 */
public class Krb4APErr {
	public byte pvno;
	public byte msgType;
	boolean littleEndian = true;
	public int error_code;
	public String error_text;

	public Krb4APErr(int new_error_code, String new_error_text) {
		this.pvno = Krb4.KRB_PROT_VERSION;
		this.msgType = Krb4.AUTH_MSG_APPL_ERR;
		this.littleEndian = true;
		this.error_code = new_error_code;
		this.error_text = new_error_text;
	}

	public byte[] encode() throws Krb4Exception, IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();

			o.write(this.pvno);

                        byte temp;
                        // With little-endian set, the low bit is added: a type of 5 becomes 11
                        // instead of 10.
                        if(this.littleEndian) {
				temp = (byte)((this.msgType << 1) + 1);
                        } else {
                                temp = (byte) (this.msgType << 1);
                        }
                        o.write(temp);

			o.write(Krb4Encode.toBytes(this.error_code));
			o.write(Krb4Encode.toBytes(this.error_text));

		return o.toByteArray();
	}

	/**
	 * Constructs a Krb4APErr object from the encoded byte array passed in.
	 * @exception Krb4Exception if an error occurs when parsing the byte array
	 */ 
	public Krb4APErr(byte[] data) throws Krb4Exception {
		int temp = 0;
		Krb4Encode ref = new Krb4Encode(data);

		this.pvno = ref.getByte();
		if (this.pvno != Krb4.KRB_PROT_VERSION)
			throw new Krb4Exception(Krb4.RD_AP_VERSION);

		temp = ref.getByte();
		// The shift drops the byte-order bit, leaving only the type for the check below.
		this.msgType = (byte)(temp >>> 1);
		if (this.msgType != Krb4.AUTH_MSG_APPL_ERR)
			throw new Krb4Exception(Krb4.RD_AP_MSG_TYPE);
		this.littleEndian = (temp & 1) == 1;
		// The byte order must be set on the reader before getInt, or the code would be read in the
		// wrong order.
		ref.setByteOrder(this.littleEndian);

		this.error_code = ref.getInt();
		this.error_text = ref.getString();
	}
}
