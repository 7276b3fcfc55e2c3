/*
 * Holds the plain fields of a ticket, either copied from another ticket or parsed from raw bytes.
 * The copy constructor shares the immutable strings but gives the copy its own address and
 * session-key arrays. Parsing reads a leading flag byte whose low bit sets the byte order for
 * every later multi-byte field.
 */
package krb4.lib;

public class Krb4Ticket
{
  boolean littleEndian; 
  public String cname;
  public String cinst;
  public String crealm;
  public byte[] caddr;
  public byte[] sessionKey;
  public long lifetime;
  public long timestamp;
  public String sname;
  public String sinst;

  public Krb4Ticket (Krb4Ticket ticket) {
    littleEndian = ticket.littleEndian;
    cname       = ticket.cname;
    cinst       = ticket.cinst;
    crealm      = ticket.crealm;

    lifetime    = ticket.lifetime;
    timestamp   = ticket.timestamp;
    sname       = ticket.sname;
    sinst       = ticket.sinst;

    if (ticket.caddr != null) {
      caddr = new byte[ticket.caddr.length];
      System.arraycopy (ticket.caddr, 0, caddr, 0, ticket.caddr.length);
    } else
      caddr = null;

    if (ticket.sessionKey != null) { 
      sessionKey = new byte[ticket.sessionKey.length];
      System.arraycopy (ticket.sessionKey, 0, sessionKey, 0, 
                        ticket.sessionKey.length);
    } else
      sessionKey = null;
  }

  public Krb4Ticket (byte[] data) throws Krb4Exception 
  {
    Krb4Encode ref = new Krb4Encode(data);
   
    // Only the low bit counts, so a flag byte of 3 still means little-endian.
    littleEndian = (ref.getByte() & 1) == 1;
    ref.setByteOrder(littleEndian);
    cname = ref.getNameString();
    cinst = ref.getNameString();
    crealm = ref.getNameString();
    caddr = ref.getBytes(4);  // client address
    sessionKey = ref.getBytes(8);  // session key
    // Lifetime is stored in 5-minute units, so a byte of 96 gives 96 * 300000 = 28800000 ms, which
    // is 8 hours.
    lifetime = ref.getUnsignedByte() * 5L * 60L * 1000L;
    // Seconds become milliseconds in long arithmetic, so the product cannot overflow an int.
    timestamp = ref.getInt()*1000L; 
    sname = ref.getNameString();
    sinst = ref.getNameString();
  }
}
