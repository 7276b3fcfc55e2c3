package krb4.lib;

/**
 * Encapsulates the fields that appear in a Kerberos TGS Reply.
 * This extends the Krb4ASRep class; the difference is
 * getCreds(creds), which decrypts the reply with the session key
 * of the given credentials.
 * 
 */
public class Krb4TGSRep extends Krb4ASRep {

	public Krb4TGSRep(byte[] data) throws Krb4Exception {
		super(data);
	}

	public Krb4Creds getCreds(Krb4Creds creds)
			throws Krb4Exception {
		return getCreds(creds.sessionKey);
	}
}
