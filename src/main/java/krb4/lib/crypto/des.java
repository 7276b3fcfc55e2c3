package krb4.lib.crypto;

/**
 * DES (FIPS 46) and the Kerberos 4 functions built on it: PCBC mode, the CBC and quadratic
 * checksums and string-to-key. Blocks are held as big-endian longs, round keys as 48-bit longs.
 */
public class des
{
  static final byte[] initial_permutation = {
    58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
    62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
    57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
    61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

  static final byte[] final_permutation = {
    40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
    38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
    36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
    34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };

  /** The E table; crypt swaps some of its entries to apply the salt. */
  public static final byte[] expansion_permutation = {
    32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
    16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };

  static final byte[] p_permutation = {
    16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
    2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

  static final byte[] key_permutation_1 = {
    57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
    10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
    63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
    14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

  static final byte[] key_permutation_2 = {
    14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
    41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

  static final byte[] key_shifts = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

  static final byte[][] s_boxes = {
    { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
      0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
      4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
      15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
    { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
      3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
      0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
      13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
    { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
      13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
      13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
      1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
    { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
      13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
      10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
      3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
    { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
      14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
      4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
      11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
    { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
      10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
      9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
      4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
    { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
      13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
      1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
      6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
    { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
      1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
      7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
      2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

  /** The weak and semi-weak keys, which string-to-key must not return. */
  static final long[] weak_keys = {
    0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL, 0x1F1F1F1F0E0E0E0EL, 0xE0E0E0E0F1F1F1F1L,
    0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L, 0x1FE01FE00EF10EF1L, 0xE01FE01FF10EF10EL,
    0x01E001E001F101F1L, 0xE001E001F101F101L, 0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL,
    0x011F011F010E010EL, 0x1F011F010E010E01L, 0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L };

  static final long NOISE = 83653421L;

  /** Output bit i (counted from 1 at the top) is input bit table[i-1] of an inBits-wide value. */
  static long permute (long in, int inBits, byte[] table)
  {
    long out = 0;
    for (int i = 0; i < table.length; i++)
      out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
    return out;
  }

  /** Computes the 16 round keys of an 8-byte key; parity bits are ignored, not checked. */
  public static void des_set_key (byte[] key, long[] schedule)
  {
    long cd = permute (octet2long (key), 64, key_permutation_1);
    long c = cd >>> 28;
    long d = cd & 0xFFFFFFFL;
    for (int i = 0; i < 16; i++) {
      for (int j = 0; j < key_shifts[i]; j++) {
        c = ((c << 1) | (c >>> 27)) & 0xFFFFFFFL;
        d = ((d << 1) | (d >>> 27)) & 0xFFFFFFFL;
      }
      schedule[i] = permute ((c << 28) | d, 56, key_permutation_2);
    }
  }

  static long feistel (long r, long subkey, byte[] expansion)
  {
    long x = permute (r, 32, expansion) ^ subkey;
    long out = 0;
    for (int i = 0; i < 8; i++) {
      int b = (int) ((x >>> (42 - 6 * i)) & 0x3F);
      int row = ((b >>> 4) & 2) | (b & 1);
      out = (out << 4) | s_boxes[i][row * 16 + ((b >>> 1) & 0xF)];
    }
    return permute (out, 32, p_permutation);
  }

  /** Enciphers or deciphers one block with the given E table. */
  public static long des_encrypt (long block, long[] schedule, boolean encrypt, byte[] expansion)
  {
    long lr = permute (block, 64, initial_permutation);
    long l = lr >>> 32;
    long r = lr & 0xFFFFFFFFL;
    for (int i = 0; i < 16; i++) {
      long next = l ^ feistel (r, schedule[encrypt ? i : 15 - i], expansion);
      l = r;
      r = next;
    }
    return permute ((r << 32) | l, 64, final_permutation);
  }

  static long des_encrypt (long block, long[] schedule, boolean encrypt)
  {
    return des_encrypt (block, schedule, encrypt, expansion_permutation);
  }

  /** The 8 bytes of in from offset, padded with zeros past its end. */
  static long block (byte[] in, int offset)
  {
    long b = 0;
    for (int i = 0; i < 8; i++)
      b = (b << 8) | (offset + i < in.length ? in[offset + i] & 0xFF : 0);
    return b;
  }

  /**
   * Kerberos 4 PCBC mode over out.length bytes; on encryption a short input is padded with zeros.
   */
  public static void pcbc_encrypt (byte[] in, byte[] out, long[] schedule, byte[] ivec, boolean encrypt)
  {
    long chain = octet2long (ivec);
    for (int offset = 0; offset + 8 <= out.length; offset += 8) {
      long input = block (in, offset);
      long output = encrypt ? des_encrypt (input ^ chain, schedule, true)
                            : des_encrypt (input, schedule, false) ^ chain;
      chain = input ^ output;
      System.arraycopy (long2octet (output), 0, out, offset, 8);
    }
  }

  /** CBC-encrypts the zero-padded input and returns the last block. */
  public static long cbc_cksum (byte[] in, long[] schedule, byte[] ivec)
  {
    long chain = octet2long (ivec);
    for (int offset = 0; offset < in.length; offset += 8)
      chain = des_encrypt (block (in, offset) ^ chain, schedule, true);
    return chain;
  }

  /**
   * The Kerberos 4 quadratic checksum, seeded with a key; each round's two halves go to out when
   * it is given.
   */
  public static long des_quad_cksum (byte[] in, byte[] out, int length, int out_count, byte[] seed)
  {
    long z0 = little_endian_int (seed, 0);
    long z1 = little_endian_int (seed, 4);
    if (out_count < 1)
      out_count = 1;
    for (int i = 0; i < 4 && i < out_count; i++) {
      for (int pos = 0; pos < length; pos += 2) {
        long t0 = in[pos] & 0xFF;
        if (pos + 1 < length)
          t0 |= (in[pos + 1] & 0xFF) << 8;
        t0 = (t0 + z0) & 0xFFFFFFFFL;
        long t1 = z1;
        z0 = (((t0 * t0) & 0xFFFFFFFFL) + ((t1 * t1) & 0xFFFFFFFFL) & 0xFFFFFFFFL) % 0x7FFFFFFFL;
        z1 = ((t0 * ((t1 + NOISE) & 0xFFFFFFFFL)) & 0xFFFFFFFFL) % 0x7FFFFFFFL;
      }
      if (out != null) {
        System.arraycopy (long2octet ((z0 << 32) | z1), 0, out, 8 * i, 8);
      }
    }
    return z0;
  }

  static long little_endian_int (byte[] b, int offset)
  {
    return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8
      | (b[offset + 2] & 0xFFL) << 16 | (b[offset + 3] & 0xFFL) << 24;
  }

  /** The Kerberos 4 string-to-key of a password. */
  public static byte[] string_to_key_bytes (String password)
  {
    byte[] str = string2byte (password);
    byte[] key = new byte[8];
    for (int i = 0; i < str.length; i++) {
      int c = str[i] & 0x7F;
      if (i % 16 < 8) {
        key[i % 8] ^= (byte) (c << 1);
      } else {
        // every other block of 8 characters is folded back bit-reversed
        int reversed = 0;
        for (int j = 0; j < 8; j++)
          reversed |= ((c >>> j) & 1) << (7 - j);
        key[7 - i % 8] ^= (byte) reversed;
      }
    }
    set_parity (key);
    long[] schedule = new long[16];
    des_set_key (key, schedule);
    key = set_parity (long2octet (cbc_cksum (str, schedule, key)));
    long k = octet2long (key);
    for (int i = 0; i < weak_keys.length; i++)
      if (k == weak_keys[i])
        key[7] ^= (byte) 0xF0;
    return key;
  }

  /** The low byte of each character. */
  public static byte[] string2byte (String str)
  {
    byte[] b = new byte[str.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) str.charAt(i);
    return b;
  }

  /** Sets the low bit of each byte so that every byte has odd parity. */
  public static byte[] set_parity (byte[] key)
  {
    for (int i = 0; i < key.length; i++) {
      int b = key[i] & 0xFE;
      key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
    }
    return key;
  }

  /** The 8 bytes of a long, most significant first. */
  public static byte[] long2octet (long l)
  {
    byte[] b = new byte[8];
    for (int i = 7; i >= 0; i--, l >>>= 8)
      b[i] = (byte) l;
    return b;
  }

  /** The first 8 bytes as a long, most significant first. */
  public static long octet2long (byte[] b)
  {
    return block (b, 0);
  }
}
