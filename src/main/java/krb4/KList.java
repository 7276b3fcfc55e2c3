/*
 * Prints the Kerberos 4 ticket file named by the first argument; any failure, even a missing
 * argument, prints a stack trace.
 */
package krb4;

import krb4.lib.Krb4TicketFile;

public class KList {
    public static void main(String[] args) {
	try {
	    String ticketCacheFile = args[0];
	    
	    Krb4TicketFile cache = new Krb4TicketFile(ticketCacheFile, "", 
						      "", "");
	    cache.print();
	
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
