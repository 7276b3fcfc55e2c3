/*
 * Checks the DES code in des and altdes against fixed known-answer vectors. These cover the block
 * cipher with a key schedule, PCBC both ways, string-to-key, the quad checksum, crypt and the AFS
 * string-to-key. hex turns each vector into bytes.
 */
package krb4.lib.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Known answers computed with OpenSSL's libcrypto.
 */
public class DesTest {

	/**
	 * Each pair of hex digits becomes one byte; a trailing odd digit is dropped.
	 */
	static byte[] hex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void blockCipherAndPcbc() {
		long[] schedule = new long[16];
		des.des_set_key(hex("133457799BBCDFF1"), schedule);
		// des_set_key fills the 16-entry schedule that des_encrypt uses; true selects encryption.
		assertEquals(0x85E813540F0AB405L, des.des_encrypt(0x0123456789ABCDEFL, schedule, true, des.expansion_permutation));

		byte[] key = hex("0123456789ABCDEF");
		des.des_set_key(key, schedule);
		byte[] sealed = new byte[24];
		// The 24-byte text is three blocks. Each call gets its own copy of the key as IV, so
		// nothing one call does to its IV reaches the next.
		des.pcbc_encrypt("Zephyr over Kerberos4!!!".getBytes(), sealed, schedule, (byte[]) key.clone(), true);
		assertArrayEquals(hex("8CFEEDD4ED650C5002F7CC21B8EADE9D6DA2A7068327DECB"), sealed);
		byte[] opened = new byte[24];
		des.pcbc_encrypt(sealed, opened, schedule, (byte[]) key.clone(), false);
		assertEquals("Zephyr over Kerberos4!!!", new String(opened));

		// a short input is padded with zeros to the output's length
		byte[] padded = new byte[8];
		des.pcbc_encrypt("abc".getBytes(), padded, schedule, (byte[]) key.clone(), true);
		des.pcbc_encrypt(padded, opened, schedule, (byte[]) key.clone(), false);
		assertArrayEquals(new byte[] { 'a', 'b', 'c', 0, 0, 0, 0, 0 }, java.util.Arrays.copyOf(opened, 8));
	}

	@Test
	public void stringToKeyAndChecksums() {
		assertArrayEquals(hex("89F323E0FFA2AFB6"), des.string_to_key_bytes("password"));
		assertArrayEquals(hex("D91594F0861FE7FF"), des.string_to_key_bytes("PASSWORD_PLACEHOLDER"));
		assertArrayEquals(hex("CBD062DC9C11DF9A"), des.string_to_key_bytes("passwordATHENA.MIT.EDUraeburn"));
		assertEquals(0x5BE006A9L, des.des_quad_cksum("hello zephyr".getBytes(), null, 12, 0, hex("0123456789ABCDEF")));
	}

	@Test
	public void afsStringToKeyAndCrypt() {
		assertEquals("abJnggxhB/yWI", altdes.crypt("password", "ab"));
		assertArrayEquals(hex("CBD4D8387E97A040"), altdes.ka_StringToKey("longpassword", "ATHENA.MIT.EDU"));
		// up to 8 characters the crypt-based key: 8 bytes, odd parity, and the realm counts
		byte[] shortKey = altdes.ka_StringToKey("short", "ATHENA.MIT.EDU");
		assertEquals(8, shortKey.length);
		for (int i = 0; i < 8; i++)
			assertEquals(1, Integer.bitCount(shortKey[i] & 0xFF) % 2);
		assertFalse(java.util.Arrays.equals(shortKey, altdes.ka_StringToKey("short", "OTHER.REALM")));
	}
}
