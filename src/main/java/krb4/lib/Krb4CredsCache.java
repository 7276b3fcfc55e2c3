/*
 * Declares a credentials cache for a client named by init, which also takes a ticket file name and
 * a lock file name; read fetches Krb4Creds by service name, instance and realm, and write takes
 * them in.
 */
package krb4.lib;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A Kerberos tickets cache.
 * 
 */
public interface Krb4CredsCache {

	public void init(String cname, String cinst, String crealm,
			String ticketFilename, String ticketLockFilename)
	throws Krb4Exception, IOException, LockException;

	public Krb4Creds read(String sname, String sinst, String srealm)
	throws Krb4Exception, IOException, LockException;

	public void write(Krb4Creds creds)
	throws Krb4Exception, IOException, LockException;

	public void print()
	throws Krb4Exception, IOException, LockException;
	
	/**
	 * Each method except the three getters may throw Krb4Exception, IOException or LockException.
	 */
	public Enumeration elements()
	throws Krb4Exception, IOException, LockException;

	public void destroy()
	throws Krb4Exception, IOException, LockException;

	public String getCname();

	public String getCinst();

	public String getCrealm();
}
