package krb4.lib;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Reply from the Kerberos admin server: either a KYOULOSE error reply
 * or a private message whose clear text starts with the KADM0.0A version.
 */

public class Krb4ADMRep {
    public int returnCode;
    public String returnData;
    String uLose = "KYOULOSE";
    String version = "KADM0.0A";

    public Krb4ADMRep(byte[] encData, Krb4Creds creds,
		      TCPClient client) 
	throws Krb4Exception, IOException {
	if (new String(encData).startsWith(uLose)) {
			// Error reply; the code follows the marker.
	    returnData = uLose;
	    Krb4Encode rCode = new Krb4Encode(encData,uLose.length());
	    rCode.setByteOrder(false);
	    returnCode = rCode.getInt();
	} else {
			// REALLY bogus way to get our address
			InetAddress address = InetAddress.getLocalHost();
	    Krb4KRBPriv krb_priv = new Krb4KRBPriv(encData);
	    // decrypt it
	    byte[] unencData = 
		krb_priv.decrypt(creds.sessionKey, 
				 client.getInetAddress().getAddress(), 
				 client.getPort(),
				 address.getAddress(), 
				 client.getLocalPort());
	    // We are expecting a "KADM0.0A"
	    String temp = new String(unencData);
	    if (!temp.startsWith(version)) {
		System.out.println("Bad Version:"+temp);
				throw new Krb4Exception(Krb4.RD_AP_VERSION);
	    }
	    Krb4Encode rCode = 
		new Krb4Encode(unencData, version.length());
	    rCode.setByteOrder(false);
	    returnCode = rCode.getInt();
	    
	    if (unencData.length > version.length()+4) {
		Krb4Encode rData = 
		    new Krb4Encode(unencData, version.length()+4);
		returnData = rData.getString();
	    }
	}
    }

    public String getClearData() throws Krb4Exception {
	return returnData;
    }
}
