package com.cyvemex.zephyr.client.notices;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import krb4.lib.Krb4APReq;
import krb4.lib.Krb4Creds;
import krb4.lib.Krb4Exception;
import krb4.lib.crypto.des;

public class Notice implements Serializable {

  /** Maximum zephyr packet length */
  public static final int MAX_PKT_LEN = 1024;

  /**
   * Space reserved
   */
  public static final int PKT_LEN_FUDGE = 32;

  /** kind is unsafe */
  public static final int UNSAFE = 0;
  /** kind is unacked */
  public static final int UNACKED = 1;
  /** kind is acked */
  public static final int ACKED = 2;
  /** kind is hm ack */
  public static final int HMACK = 3;
  /** kind is hm ctl */
  public static final int HMCTL = 4;
  /** kind is server ack */
  public static final int SERVACK = 5;
  /** kind is server nak */
  public static final int SERVNAK = 6;
  /** kind is client ack */
  public static final int CLIENTACK = 7;
  /** kind is stat */
  public static final int STAT = 8;

  public static final int CHECKSUM_LEN = 11;

  /** auth status is AUTHED */
  public static final int AUTHED = 1;
  /** auth status is UNAUTHED */
  public static final int UNAUTHED = 0;

  static final String ourVersion = "ZEPH0.2";

  protected String version = ourVersion;
  protected int numfields = 17;
  protected int kind;
  protected int authstatus;
  protected int authlen;
  protected String authenticator;
  protected String zclass;
  protected String instance;
  protected String opcode;
  protected String sender;
  protected String recipient;
  protected String multiuid;

  /**
   * The contents of the message
   */
  protected String message;

  /**
   * How to display the message if you don't understand it.
   */
  protected String defaultFormat;

  /**
   * UDP port used
   */
  protected int port = 0;

  protected String checksum = null;

  /**
   * A string of the form: 0xff1234ff 0x1A1B1A1B 0x000003E7
   * 32 bits IP address, then the time in seconds and the
   * remaining milliseconds.
   */
  protected String uid;

  protected String multipartUid;
  protected int multipartOffset;
  protected int len;

  protected short returnAddressPort = 0;
  protected byte[] returnAddressHost = null;

  /**
   * How to display the message if you can.
   */
  public static String defaultDefaultFormat =
      "Class $class, Instance $instance:\n"
      + "To: @bold($recipient) at $time $date\n"
      + "From: @bold($1) <$sender>\n\n$2";

  public Notice(String zclass, String opcode, String instance,
      String recipient,
      String message, int kind,
      String defaultFormat,
      boolean auth) {
    try {
      this.kind = kind;

      this.zclass = zclass;
      this.opcode = opcode;
      this.instance = instance;
      this.recipient = recipient;
      this.message = message;
      this.defaultFormat = defaultFormat;
      if (auth) {
        this.authstatus = AUTHED;
      } else {
        this.authstatus = UNAUTHED;
      }
    } catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }

  protected Notice() {
  }

  public List pack(InetSocketAddress returnAddress,
                   String senderName,
                   String senderInstance,
                   String senderRealm,
                   String serverRealm,
                   Krb4Creds creds)
      throws IOException, Krb4Exception {

    returnAddressHost = returnAddress.getAddress().getAddress();
    returnAddressPort = (short) returnAddress.getPort();

    if ("GIMME".equalsIgnoreCase(getOpcode())) {
      setMessage(zephyrize(getReturnAddressPort()) + '\u0000');
    }

    int outAuthStatus;
    if (creds == null) {
      outAuthStatus = UNAUTHED;
    } else {
      outAuthStatus = authstatus;
    }

    String auth;
    String details;

    details = senderName;

    if (senderInstance != null && senderInstance.length() > 0) {
      details += "." + senderInstance;
    }

    details += "@" + senderRealm;

    String outSender = details;

    String outRecipient;
    if (recipient != null) {
      outRecipient = recipient;
      if (outRecipient.indexOf('@') == -1) {
        outRecipient += "@" + serverRealm;
      }
    } else {
      outRecipient = "";
    }

    int authLen;
    if (outAuthStatus == UNAUTHED) {
      authLen = 0;
      auth = "";
    } else {
      byte[] authData = calculateAuthenticator(senderName,
          senderInstance,
          senderRealm,
          creds);
      authLen = authData.length;
      auth = zephyrize(authData);
    }

    PackedNotice packed =
        new PackedNotice(
            auth.length() + 1,
            zclass.getBytes().length + 1,
            instance.getBytes().length + 1,
            opcode.getBytes().length + 1,
            outSender.getBytes().length + 1,
            outRecipient.getBytes().length + 1,
            defaultFormat.getBytes().length + 1,
            (Integer.toString(message.length()).length() * 2) + 2,
            0);

    String outUid = generateUid();

    writeString(packed.getVersionBytes(), version);
    writeString(packed.getNumFieldsBytes(), zephyrize(numfields));
    writeString(packed.getKindBytes(), zephyrize(kind));
    writeString(packed.getUidBytes(), outUid);

    List retList = new LinkedList();
    try {
      writeString(packed.getPortBytes(), zephyrize(getReturnAddressPort()));
      writeString(packed.getAuthStatusBytes(), zephyrize(outAuthStatus));
      writeString(packed.getAuthLenBytes(), zephyrize(authLen));
      writeString(packed.getAuthBytes(), auth);

      writeString(packed.getClassBytes(), zclass);
      writeString(packed.getInstanceBytes(), instance);
      writeString(packed.getOpcodeBytes(), opcode);
      writeString(packed.getSenderBytes(), outSender);
      writeString(packed.getRecipientBytes(), outRecipient);

      writeString(packed.getDefaultFormatBytes(), defaultFormat);

      int messageLen = message.length();

      writeString(packed.getMultipartBytes(),
          generateMultiLine(multipartOffset, message.length()));
      writeString(packed.getMultiUidBytes(), outUid);

      int headerLen = packed.getHeaderSize();

      int freeSpace = MAX_PKT_LEN - headerLen - PKT_LEN_FUDGE;

      int offset = 0;

      /* loop while we have more message to send */
      while (offset < messageLen || (offset == 0 && messageLen == 0)) {
        int sendingNow = messageLen - offset;
        if (sendingNow > freeSpace) {
          sendingNow = freeSpace;
        }

        /* Copy rest of header */
        PackedNotice part = new PackedNotice(packed, message.substring(offset, offset + sendingNow));

        // need to change uid for each part
        if (offset > 0) {
          writeString(part.getUidBytes(), generateUid());
        }

        writeString(part.getMultipartBytes(), generateMultiLine(offset, messageLen));

        writeString(part.getChecksumBytes(), zephyrize(calcChecksum(outAuthStatus, part, creds)));

        retList.add(part.getSendBuffer());

        offset += sendingNow;

        /* don't want to do this twice */
        if (messageLen == 0) {
          break;
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
      throw new IOException("Error packing the notice: " + e, e);
    }
    return retList;
  }

  private int calcChecksum(int authStatus, PackedNotice packed, Krb4Creds creds) {
    if (authStatus == Notice.UNAUTHED) {
      return 0;
    }

    byte[] headersFront = new byte[packed.getChecksumStart()];
    byte[] headersBack =
        new byte[packed.getHeaderSize()
            - packed.getChecksumStart()
            - packed.getChecksumBytes().capacity()];
    byte[] messageBytes = new byte[packed.getMessageBytes().capacity()];

    ByteBuffer headerBuffer = packed.getSendBuffer();
    headerBuffer.clear();
    headerBuffer.get(headersFront);
    headerBuffer.position(headerBuffer.position() + CHECKSUM_LEN);
    headerBuffer.get(headersBack);
    packed.getMessageBytes().get(messageBytes);

    int localchksum;
    if (checksum == null) {
      long lchksum = des.des_quad_cksum(headersFront, null, headersFront.length, 0, creds.sessionKey);
      lchksum ^= des.des_quad_cksum(headersBack, null, headersBack.length, 0, creds.sessionKey);
      lchksum ^= des.des_quad_cksum(messageBytes, null, messageBytes.length, 0, creds.sessionKey);
      localchksum = (int) lchksum;
    } else {
      localchksum = decodeStringToInt(checksum);
    }
    return localchksum;
  }

  private static byte[] calculateAuthenticator(String name,
      String instance,
      String realm,
      Krb4Creds creds)
      throws Krb4Exception, IOException {
    Krb4APReq ap_req = new Krb4APReq(creds, name, instance, realm, false);
    return ap_req.encode();
  }

  public short getReturnAddressPort() {
    return returnAddressPort;
  }

  public byte[] getReturnAddressHost() {
    return returnAddressHost;
  }

  String generateUid() {
    StringBuffer uidBuf = new StringBuffer();
    uidBuf.append("0x");
    byte[] host = getReturnAddressHost();
    uidBuf.append(fullHexString(host[0]));
    uidBuf.append(fullHexString(host[1]));
    uidBuf.append(fullHexString(host[2]));
    uidBuf.append(fullHexString(host[3]));
    uidBuf.append(" 0x");

    long uidval = new Date().getTime();
    int seconds = (int) (uidval / 1000);
    int mseconds = (int) (uidval % 1000);
    uidBuf.append(fullHexString(seconds));
    uidBuf.append(" 0x");
    uidBuf.append(fullHexString(mseconds));

    return uidBuf.toString();
  }

  String generateMultiLine(int offset, int length) {
    String len = Integer.toString(length);
    StringBuffer off = new StringBuffer(Integer.toString(offset));
    while (off.length() < len.length()) {
      off.insert(0, '0');
    }

    return off.toString() + '/' + len;
  }

  protected void unpack(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    version = readString(buf);
    numfields = readInt(buf);
    kind = readInt(buf);
    uid = readString(buf);
    port = readInt(buf);
    authstatus = readInt(buf);
    authlen = readInt(buf);
    authenticator = readString(buf);
    zclass = readString(buf);
    instance = readString(buf);
    opcode = readString(buf);
    sender = readString(buf);
    recipient = readString(buf);
    defaultFormat = readString(buf);
    checksum = readString(buf);
    String lenStr = readString(buf);
    int slash = lenStr.indexOf("/");
    if (slash != -1) {
      multipartOffset = Integer.parseInt(lenStr.substring(0,slash));
      len = Integer.parseInt(lenStr.substring(slash + 1));
    } else {
      len = 0;
      multipartOffset = 0;
    }
    multipartUid = readString(buf);

    if (len > 0 && buf.hasRemaining()) {
      byte[] messageBytes = new byte[buf.remaining()];
      buf.get(messageBytes);
      message = new String(messageBytes);
    }
  }

  protected static int bufToInt(ByteBuffer buf) {
    String s = bufToString(buf);
    return decodeStringToInt(s);
  }

  /*
   * "increment" the position in the buffer by the length of the
   * converted int.
   */
  private static int readInt(ByteBuffer buf) {
    String s = readString(buf);
    return decodeStringToInt(s);
  }

  private static int decodeStringToInt(String s) {
    return Integer.parseInt(s.substring(2), 16);
  }

  public void print() {
    System.out.println("1 version = " + version);
    System.out.println("2 numfields = " + numfields);
    System.out.println("3 kind = " + kind);
    System.out.println("4 uid = " + uid);
    System.out.println("5 port = " + port);
    System.out.println("6 authstatus = " + (authstatus == AUTHED ? "AUTHED" : "UNAUTHED"));
    System.out.println("7 authlen = " + authlen);
    System.out.println("8 authinfo = " + authenticator);
    System.out.println("9 class = " + zclass);
    System.out.println("10 instance = " + instance);
    System.out.println("11 opcode = " + opcode);
    System.out.println("12 sender = " + sender);
    System.out.println("13 recipient = " + recipient);
    System.out.println("14 defaultFormat = " + defaultFormat);
    System.out.println("15 checksum = " + checksum);
    System.out.println("16 multi = " + multipartOffset + "/" + len);
    System.out.println("17 multiuid = " + multipartUid);
    System.out.println("message = " + message);
  }

  protected static ByteBuffer writeString(ByteBuffer out, String s) {
    out.put(s.getBytes());
    out.put((byte) 0);
    return out;
  }

  protected static String bufToString(ByteBuffer buf) {
    if (buf.capacity() == 0) {
      return "";
    }
    return new String(buf.array(), buf.arrayOffset(), buf.capacity() - 1);
  }

  /*
   * "increment" the position in the buffer by the length of the
   * converted string.
   */
  static String readString(ByteBuffer buf) {
    StringBuffer s = new StringBuffer();
    byte b;
    do {
      b = buf.get();
      if (b != 0) {
        s.append((char) b);
      }
    } while (b != 0);
    return s.toString();
  }

  String zephyrize(int i) {
    return "0x" + fullHexString(i);
  }

  static String fullHexString(int i) {
    long l;
    if (i < 0) {
      i = i & 0x7fffffff;
      l = i | 0x80000000L;
    } else {
      l = i;
    }
    String s = Long.toHexString(l).toUpperCase();
    int len = s.length();
    String zeros;
    if (len == 7) {
      zeros = "0";
    } else if (len == 6) {
      zeros = "00";
    } else if (len == 5) {
      zeros = "000";
    } else if (len == 4) {
      zeros = "0000";
    } else if (len == 3) {
      zeros = "00000";
    } else if (len == 2) {
      zeros = "000000";
    } else if (len == 1) {
      zeros = "0000000";
    } else {
      zeros = "";
    }
    return zeros + s;
  }

  String zephyrize(byte b) {
    return "0x" + fullHexString(b);
  }

  String zephyrize(byte[] bytes) {
    StringBuffer buf = new StringBuffer("0x");
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0 && i % 4 == 0) {
        buf.append(" 0x");
      }
      buf.append(fullHexString(bytes[i]));
    }
    return buf.toString();
  }

  static String fullHexString(byte b) {
    int i;
    if (b < 0) {
      b = (byte) (b & 127);
      i = b | 128;
    } else {
      i = b;
    }
    String s = Integer.toHexString(i).toUpperCase();
    int len = s.length();
    String zeros;
    if (len == 1) {
      zeros = "0";
    } else {
      zeros = "";
    }
    return zeros + s;
  }

  String zephyrize(short s) {
    return "0x" + fullHexString(s);
  }

  static String fullHexString(short sh) {
    int i;
    if (sh < 0) {
      sh = (short) (sh & 32767);
      i = sh | 32768;
    } else {
      i = sh;
    }
    String s = Integer.toHexString(i).toUpperCase();
    int len = s.length();
    String zeros;
    if (len == 3) {
      zeros = "0";
    } else if (len == 2) {
      zeros = "00";
    } else if (len == 1) {
      zeros = "000";
    } else {
      zeros = "";
    }
    return zeros + s;
  }

  String zephyrize(long l) {
    return "0x" + fullHexString(l);
  }

  static String fullHexString(long l) {
    String s = Long.toHexString(l).toUpperCase();
    int len = s.length();
    StringBuffer zeros = new StringBuffer(16);
    for(int i = 0; i < 16 - len; i++) {
      zeros.append("0");
    }
    String ret = zeros.toString() + s;
    return ret.substring(0, 8) + " 0x" + ret.substring(8);
  }

  public String getVersion() {
    return version;
  }

  public int getNumfields() {
    return numfields;
  }

  public int getKind() {
    return kind;
  }

  public int getAuthstatus() {
    return authstatus;
  }

  public int getAuthlen() {
    return authlen;
  }

  public String getAuthenticator() {
    return authenticator;
  }

  public String getZclass() {
    return zclass;
  }

  public String getInstance() {
    return instance;
  }

  public String getOpcode() {
    return opcode;
  }

  public String getSender() {
    return sender;
  }

  public String getRecipient() {
    return recipient;
  }

  public int getMultipartOffset() {
    return multipartOffset;
  }

  public int getLen() {
    return len;
  }

  public String getMultiuid() {
    return multiuid;
  }

  public String getMessage() {
    return message;
  }

  public String getDefaultFormat() {
    return defaultFormat;
  }

  public int getPort() {
    return port;
  }

  public String getUid() {
    return uid;
  }

  public Calendar getTimestamp() {
    int firstSpace = uid.indexOf(' ');
    int secondSpace = uid.indexOf(' ', firstSpace + 1);
    String secondsStr = uid.substring(firstSpace + 3, secondSpace);
    String msecondsStr = uid.substring(secondSpace + 3);

    long seconds = Long.parseLong(secondsStr, 16);
    long mseconds = Long.parseLong(msecondsStr, 16);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(seconds * 1000);
    return calendar;
  }

  public String getMultipartUid() {
    return multipartUid;
  }

  public String getChecksum() {
    return checksum;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
