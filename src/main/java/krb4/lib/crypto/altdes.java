package krb4.lib.crypto;

public class altdes extends des
{
  /**
   * given a key string, returns the appropriate DES key encryption of it,
   * using a DES CBC checksum keyed with "kerberos".
   */
  private static byte[] StringToKey (String str, String cell) 
  {    
    /* Convert the key string (password followed by cell) into bytes. */
    byte[] password = string2byte (str + cell);

    long[] schedule = new long[16];
    byte[] ivec = string2byte ("kerberos");
    byte[] temp_key = string2byte ("kerberos");
    temp_key = set_parity(temp_key);

    des_set_key (temp_key, schedule);
    ivec = long2octet (cbc_cksum (password, schedule, ivec));
    System.arraycopy (ivec, 0, temp_key, 0, 8);
    temp_key = set_parity (temp_key);
    des_set_key (temp_key, schedule);
    byte[] key = long2octet(cbc_cksum (password, schedule, ivec));
    key = set_parity (key);    
    return key;
  }

    
  /**
   * Generates a DES key from the specified string and realm. Strings longer
   * than 8 characters use the CBC checksum algorithm, shorter ones the
   * Andrew crypt based algorithm. The realm is converted to lower case
   * and used as the cell name.
   */
  public static byte[] ka_StringToKey (String str, String realm) {
    String cell = realm.toLowerCase();
    if (str.length() > 8) 
      return StringToKey (str, cell);  
    else
      return Andrew_StringToKey (str, cell);  
  }
    
  public static byte[] Andrew_StringToKey(String str, String cell) {
    // make arrays filled with null bytes
    byte[] password = new byte[8];
    cell.getBytes(0, (cell.length()<8 ? cell.length() : 8), password, 0);

    // xor password with realm
    int passlen = str.length();
    if (passlen > 8)
      passlen = 8;
    int i;
    for (i=0; i<passlen; i++) {
      password[i] = (byte)((byte)(str.charAt(i)) ^ password[i]);
    }

    // replace null bytes
    for (i=0; i<8; i++) {
      if (password[i] == 0) {
        password[i] = (byte)(88);
      }
    }
    String crypt_str = crypt(new String(password,0),"#~");
    byte[] key = new byte[8];
    crypt_str.getBytes(2, 10, key, 0);
    
    // shift key and add parity bits
    for (i=0; i<8; i++) {
      int temp = key[i];
      key[i] = ((byte)(temp << 1));
    }

    key = set_parity(key);
    return key; 
  }
  
  public static String crypt(String pw, String salt) {
    // ascii2string of salt
    byte[] iobuf = new byte[13];
    // string2bits of password
    byte[] block  = new byte[8];
    pw.getBytes(0, 8, block, 0);
    int i;
    for (i=0; i<block.length; i++)
      block[i] = (byte)(block[i] << 1);

    long[] schedule = new long[16];
    des_set_key(block, schedule);

    byte permutation[] = new byte[expansion_permutation.length];
    System.arraycopy (expansion_permutation, 0, permutation, 0, expansion_permutation.length);    
    byte c;
    int j;
    for (i=0; i<2; i++) {
      c = (byte) salt.charAt(i);
      iobuf[i] = c;
      if (c > 90) c -=  6;
      if (c > 57) c -=  7;
      c -= 46;
      for (j=0; j<6; j++) {
        if (((c>>>j) & 1) != 0) {
          byte temp = permutation[6*i + j];
          permutation[6*i + j] = permutation[6*i + j + 24];
          permutation[6*i + j +24] = temp;
        }
      }
    }

    block = new byte[8];
    for (i=0; i<25; i++) {
      block = long2octet(des_encrypt(octet2long(block), schedule,
              true, permutation));
    }
    
    for (i=0; i<11;) {
      c =0;
      for (j=0; j<6; j++) {
        c <<= 1;
        int k = 6*i + j;
        if (k < 64)
          c |= ((block[k/8]>>> (7-(k%8))) & 1);
      }
      c += 46;
      if (c > 57) c += 7;
      if (c > 90) c += 6;
      iobuf[i+2] = c;
      ++ i;
    }

    if (iobuf[1] == 0) {
      iobuf[1] = iobuf[0];
    }    
    
    return new String(iobuf,0);
  }
}
