package krb4.lib;

/**
 * Encodes data into an Kerberos-byte-encoded format for transmission.
 * 
 */
public class Krb4Encode {

	/**
	 * The data encoded and decoded.
	 */
	public byte[] data;

	/**
	 * The current position of the data at which to begin
	 * encoding and decoding.
	 */
	public int offset;

	/**
	 * True if the data is encoded and decoded in
	 * little endian byte order.
	 */
	public boolean littleEndian;

	/**
	 * True if endianess has been set and encoding and
	 * decoding can finally take place.
	 */
	public boolean endianessSet;

	/**
	 * Creates a Krb4Encode object with the given data buffer at the
	 * given offset.
	 */
	public Krb4Encode(byte[] new_data, int new_offset) throws Krb4Exception {
		if (new_data == null)
			throw new Krb4Exception(Krb4.REP_NO_DATA); /* utbadbyte */
		if (new_offset >= new_data.length)
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */

		this.data = new_data;
		this.offset = new_offset;
	}

	/**
	 * Creates a Krb4Encode object with the given data buffer at offset 0.
	 */
	public Krb4Encode(byte[] new_data) throws Krb4Exception {
		this(new_data, 0);
	}

	/**
	 * Sets the endianess mode.
	 * @param	isLittleEndian	true=>little endian, false=>big endian
	 */
	public void setByteOrder(boolean isLittleEndian) {
		this.littleEndian = isLittleEndian;
		this.endianessSet = true;
	}
	
	public byte getByte()
			throws Krb4Exception {
		if (offset >= data.length)
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */
		byte result = data[offset];
		offset++;
		return result;
	}

	public byte[] getBytes(int length)
			throws Krb4Exception {
		if (offset + length > data.length)
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		offset = offset + length;
		return result;
	}

	/**
	 * converts an octet array to a 64 bit long (C) value
	 * n.b. value index goes from 8 to 0, left to right
	 */
	public static long octet2long(byte[] input, int offset) {
		long result = 0;
		for (int i = 0; i < 8; i++) {
			if (i + offset < input.length)
				result |= (((long)(input[i + offset] & 0xFF)) << ((7 - i) * 8));
		}
		return result;
	}

	public static int quad2int(byte[] data, int offset, boolean littleEndian) {

		int result = 0;

		if (littleEndian) {

			result += (data[offset + 0] & 0x00FF);
			result += ((data[offset + 1] & 0x00FF) << 8);
			result += ((data[offset + 2] & 0x00FF) << 16);
			result += ((data[offset + 3] & 0x00FF) << 24);
		}

		else {
			result += (data[offset + 3] & 0x00FF);
			result += ((data[offset + 2] & 0x00FF) << 8);
			result += ((data[offset + 1] & 0x00FF) << 16);
			result += ((data[offset + 0] & 0x00FF) << 24);
		}
		return result;
	}

	public static short pair2short(byte[] data, int offset, boolean littleEndian) {

		short result = 0;

		if (littleEndian) {
			result += (short)(data[offset + 0] & 0x00FF);
			result += (short)((data[offset + 1] & 0x00FF) << 8);
		}

		else {
			result += (short)(data[offset + 1] & 0x00FF);
			result += (short)((data[offset + 0] & 0x00FF) << 8);
		}
		return result;
	}

	public int getInt()
			throws Krb4Exception {

		if (!this.endianessSet)
			throw new Krb4Exception(Krb4.REP_ORDER_UNKNOWN); /* utbadencode */
		
		byte[] temp = getBytes(4);
		return quad2int(temp, 0, littleEndian);
	}

	public int getShort()
			throws Krb4Exception {

		if (!this.endianessSet)
			throw new Krb4Exception(Krb4.REP_ORDER_UNKNOWN); /* utbadencode */

		byte[] temp = getBytes(2);
		return (pair2short(temp, 0, littleEndian) & 0x0000FFFF);
	}

	/**
	 * Reads a null terminated string and skips past the terminator.
	 */
	public String getString()
			throws Krb4Exception {
		if (offset >= data.length)
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */
		StringBuffer result = new StringBuffer();
		int len = 0;
		while (true) {
			if (offset >= data.length)
				throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */
			if (data[offset] == 0) {
				break;
			}
			result.append((char)data[offset]);
			offset++;
			len++;
		}
		offset++;
		return result.toString();
	}

	/**
	 * Reads in a name string as defined by the Kerberos protocol.
	 * Names longer than 40 characters are rejected.
	 */
	public String getNameString()
			throws Krb4Exception {

		String name = getString();

		if (name.length() > Krb4.NAME_SZ)
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */

		return name;
	}

	/**
	 * When trying to get an unsigned value
	 */
	public int getUnsignedByte()
			throws Krb4Exception {
		if (offset >= data.length)
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */

		int result = (data[offset] & 0x00FF);
		offset++;
		return result;
	}

	/**
	 * Places the given data as a string into a new byte array.
	 * The returned array contains string data followed by a
	 * null terminator.  This terminator is added if it doesn't
	 * already exist.
	 */
	public static byte[] toBytes(String str) throws Krb4Exception {

		/* If the string is too long, throw an exception */
		if (str.length() > 39) // extra byte added for NULL
			throw new Krb4Exception(Krb4.REP_OVERRUN); /* utskipbyte */

		/* Strip off anything past NULL terminator in the string */
		int len = 0;
		for (len = 0; len < str.length(); len++) {
			if (str.charAt(len) == 0)
				break;
		}

		/* Create array at proper length, and place string in it; the last byte stays zero */
		byte[] temp = new byte[len + 1];
		str.getBytes(0, len, temp, 0);

		return temp;
	}

	/**
	 * Returns the given integer as four bytes in
	 * little endian order, least significant byte first.
	 */
	public static byte[] toBytes(int data) {
		byte[] temp = new byte[4];

		temp[0] = (byte)(0x000000FF & data);
		temp[1] = (byte)(0x000000FF & data >>> 8);
		temp[2] = (byte)(0x000000FF & data >>> 16);
		temp[3] = (byte)(0x000000FF & data >>> 24);

		return temp;
	}

	public static byte[] toBytes(int data, boolean littleEndian) {
		byte[] temp = new byte[4];

		if (littleEndian) {
			temp[0] = (byte)(0x000000FF & data);
			temp[1] = (byte)(0x000000FF & data >>> 8);
			temp[2] = (byte)(0x000000FF & data >>> 16);
			temp[3] = (byte)(0x000000FF & data >>> 24);
		}
		else {
			temp[3] = (byte)(0x000000FF & data);
			temp[2] = (byte)(0x000000FF & data >>> 8);
			temp[1] = (byte)(0x000000FF & data >>> 16);
			temp[0] = (byte)(0x000000FF & data >>> 24);
		}
		
		return temp;
	}
}
