package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class Krb4TGSReq
{  
  public byte   pvno               = Krb4.KRB_PROT_VERSION; // protocol version
  public byte   msgType            = Krb4.AUTH_MSG_APPL_REQUEST; // request to the ticket-granting service
  
  // bit definitions of request[1]
  boolean littleEndian = false;  // byte ordering
  
  public byte   keyVersion         = 0x00; // server key version
  public String srealm;                    // server realm
  public byte[] encTicket;                 // encrypted ticket
  public byte[] encAuthenticator;          // encrypted authenticator

  public Krb4Ticket 	 ticket; 	       // ticket not encrypted
  public Krb4Authenticator authenticator;    // authenticator not encrypted
  
  public long   timestamp;                 // request timestamp
  public long   lifetime;                  // request lifetime
  public String sname;                     // server name
  public String sinst;                     // server instance  
  
  public byte[] obuf;                      // raw data to be sent to the KDC
  public byte[] ibuf;                      // raw data received from the KDC

  public Krb4TGSReq (int new_keyVersion, String new_srealm, 
                     byte[] new_encTicket, byte[] new_encAuthenticator,
                     long new_timestamp, long new_lifetime, 
                     String new_sname, String new_sinst)
                     throws Krb4Exception, IOException {
    keyVersion      = (byte) new_keyVersion;
    srealm          = new_srealm;
    encTicket       = new_encTicket;
    encAuthenticator = new_encAuthenticator;
    timestamp  		= new_timestamp;
    lifetime       	= new_lifetime; 
    sname	   		= new_sname;
    sinst      		= new_sinst;
                          
  	obuf = encode();
  }
  
  /** Builds a request from existing credentials with explicit key version,
      timestamp and lifetime */
  public Krb4TGSReq (Krb4Creds creds, String cname, String cinst, String crealm,
                     int checksum, int new_keyVersion, String new_srealm,
                     long new_timestamp, long new_lifetime, String new_sname,
                     String new_sinst)
                      throws Krb4Exception, IOException {    
    keyVersion		= (byte) new_keyVersion;
    srealm	    	= new_srealm;
    encTicket 		= creds.encTicket;
        
    // generate authenticator
    Krb4Authenticator authenticator = new Krb4Authenticator (cname, cinst,
                                                          crealm,checksum);    

    encAuthenticator = authenticator.encode(creds.sessionKey);

    timestamp  = new_timestamp;
    lifetime   = new_lifetime; 
    sname	   = new_sname;
    sinst      = new_sinst;
                              
  	obuf = encode();
  }

  /** Builds a request from existing credentials using key version 0,
      the current time and a 10 hour lifetime */
  public Krb4TGSReq (Krb4Creds creds, String cname, String cinst, String crealm,
                     int checksum, String new_sname, String new_sinst,
  					 String new_srealm)
                     throws Krb4Exception, IOException 
  {
    keyVersion      = (byte) 0x00; // default kvno = 0
    srealm          = new_srealm;
    encTicket       = creds.encTicket;
        
    // generate authenticator
    Krb4Authenticator authenticator = new Krb4Authenticator (cname, cinst,
                                                          crealm,checksum);    

    encAuthenticator = authenticator.encode(creds.sessionKey);

    timestamp  = new Date().getTime();
    lifetime   = 10*60*60*1000; // 10 hours
    sname	   = new_sname;
    sinst      = new_sinst;
                              
  	obuf = encode();
  }

  /** Same as above with a checksum of 0 */
  public Krb4TGSReq (Krb4Creds creds, String cname, String cinst, String crealm,
                     String new_sname, String new_sinst,
                     String new_srealm) throws Krb4Exception, IOException {
    this (creds, cname, cinst, crealm, 0x00, new_sname, new_sinst, new_srealm);
  }

  /** encode data to be sent to kdc server */
  public byte[] encode () throws Krb4Exception, IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(pvno);
	byte temp = (byte) ((msgType << 1) + (littleEndian ? 1 : 0));
    o.write(temp);
    o.write(keyVersion);
    o.write(Krb4Encode.toBytes(srealm));

    o.write((byte)encTicket.length); // ticket length
    o.write((byte)encAuthenticator.length); // authenticator length
    
    o.write(encTicket);
    o.write(encAuthenticator);
    o.write(Krb4Encode.toBytes ((int)(timestamp/1000)));
    o.write((byte)(lifetime/(5*60*1000)));  // in 5min units
    o.write(Krb4Encode.toBytes(sname));
    o.write(Krb4Encode.toBytes(sinst));
    
    return o.toByteArray();
  }

  /** return kvno (server key version) */
  public int getServerKeyVersion() { return keyVersion;}
  
  public void send (String kdc) throws IOException
  {
    send (kdc, Krb4.KRB_PORT); // default port 750
  }
  
  public void send (String kdc, int port) throws IOException
  {
	  UDPClient kdcClient = new UDPClient(kdc, port);

	  kdcClient.send(obuf);
 	    
	  // read from KDC server 
	  ibuf = kdcClient.receive();    // raw data received from KDC
  }
  
  public Krb4TGSRep getKrb4TGSRep()throws Krb4Exception
  {	  
	  Krb4TGSRep rep = null;
	  
      try {
    	  rep = new Krb4TGSRep(ibuf);   
      } catch (Krb4Exception e) {
        rep = null;
        
        // reply is a KDC error message
        if (e.returnCode() == Krb4.RD_AP_MSG_TYPE)
        {
          Krb4KDCErr err = new Krb4KDCErr(ibuf);
          throw new Krb4Exception(err.error_code);          
        }
        else throw e;
      }	 	          
	  return rep;	  
  }
}
