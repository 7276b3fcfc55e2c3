/*
 * Keeps one client's credentials in a ticket file: the client name and instance, then credential
 * records in the host's native byte order. Each public operation takes the file lock, reloads the
 * file into credsList, and unlocks in a finally block. write(creds) also appends and rewrites
 * inside the lock. The lookup method scans the reloaded list and returns a new Krb4Creds for the
 * first entry that is both current and matches the service.
 */
package krb4.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Krb4TicketFile implements Krb4CredsCache {
  private String     cacheType;              // cacheType
  private String     cacheName;              // cache name (ticket file path)
  private String     cname;                  // client name
  private String     cinst;                  // client instance
  private String     crealm;                 // client realm
  
  private Vector     credsList;              // list of tickets
  
  /**
   * This one order is used for reading and for writing the header and every record.
   */
  private boolean    _hostLittleEndian = (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
  private RandomAccessFile cacheFile;        // ticket file
  private FileLock   cacheLock;              // ticket file lock

  public Krb4TicketFile (String cache_name, String name, String inst, String realm) throws Krb4Exception, IOException, LockException {
    init ("FILE", cache_name, name, inst, realm);
  }
  
  public synchronized void init (String cache_type, String cache_name, String name, String inst, String realm) throws Krb4Exception, IOException, LockException {
    cacheType = cache_type;
    cacheName = cache_name;
    cname     = name;
    cinst     = inst;
    crealm    = realm;
    
    credsList = new Vector();
    
    File f = new File(cacheName);
    // The lock is built from the ticket file's parent directory and file name.
    cacheLock = new FileLock (f.getParent(), f.getName());
    
    try {
      cacheLock.lock();
      try {        
        // If reading fails for any reason, such as a missing or unreadable file, the file is
        // written from the name and instance given here and from whatever entries credsList holds.
        read();
      } catch (Exception e) {
        write();
      }
    } finally {
      cacheLock.unlock();
    }
  }
  
  public synchronized Krb4Creds read (String sname, String sinst, String srealm) throws Krb4Exception, IOException, LockException {     
    long now;
    
    try {
      cacheLock.lock();
      try {        
        // Read errors are ignored here, so the search runs over whatever entries read() had added
        // before failing.
        read();
      } catch (Exception e) {
      }
    } finally {
      cacheLock.unlock();
    }

    if (credsList == null)
      return null;
    
 	Enumeration e = credsList.elements();
    Krb4Creds creds;
    while (e.hasMoreElements()){
      creds = (Krb4Creds)e.nextElement();   
      
      // check if ticket is expired (allowing 5 minutes of clock skew)
      now = new Date().getTime();
      // An entry is skipped if it starts more than CLOCK_SKEW seconds in the future, or if its
      // lifetime has run out. For example, a 10 hour ticket issued 11 hours ago has now -
      // timestamp = 11h, which is more than 10h, so it is skipped.
      if (now < creds.timestamp) {
        if (creds.timestamp - now > Krb4.CLOCK_SKEW * 1000L)
          continue;
      } else if (now - creds.timestamp > creds.lifetime) 
        continue;
      
      // check if ticket matches ticket query
      if (sname.equals(creds.sname) && sinst.equals(creds.sinst) && srealm.equals(creds.srealm))
        return new Krb4Creds (creds);               
    }
    // No current entry matched the name, instance and realm.
    return null;
  }
  
  public synchronized void write (Krb4Creds creds) throws Krb4Exception, IOException, LockException {    
    try {
      cacheLock.lock();
      try {        
        // Only a missing file is tolerated; other read errors propagate, and the finally block
        // still unlocks.
        read();
      } catch (FileNotFoundException e) {
      }
      // The entry is appended without removing any earlier entry for the same service, so matching
      // entries can pile up.
      credsList.addElement (creds);
      write();
    } finally {
      cacheLock.unlock();
    }
  }

  public synchronized void print () throws Krb4Exception, IOException, LockException {
    try {
      cacheLock.lock();
      try {        
        // As in the lookup, read errors are ignored and printing uses what was loaded.
        read();
      } catch (Exception e) {
      }
    } finally {
      cacheLock.unlock();
    }

    System.out.println ("Ticket file:    " + cacheName);
    System.out.print ("Principal:      " + cname);
    if (cinst != null && cinst.length() > 0)
      System.out.print ("." + cinst);
    System.out.println ("@" + crealm);
    System.out.println();
    System.out.println ("  Issued           Expires          Principal");
    Enumeration e = credsList.elements();
    while (e.hasMoreElements()) {
      ((Krb4Creds)e.nextElement()).print();
    }    
 }
  
  public String getCname()  { return cname; }
  public String getCinst()  { return cinst; }
  public String getCrealm() { return crealm; }
  
  public synchronized Enumeration elements() throws Krb4Exception, IOException, LockException {
    return null;
  }

  /** destroys the entire cache */
  public synchronized void destroy() throws Krb4Exception, IOException, LockException 
  {
    File f = new File (cacheName);
    
    try {
      cacheLock.lock();
      
      // Every byte is overwritten with zero, one write per byte, before the file is deleted. The
      // finally block closes, deletes and unlocks even if overwriting fails.
      cacheFile = new RandomAccessFile (f, "rw");
      FileOutputStream o = new FileOutputStream (cacheFile.getFD());
      long len = cacheFile.length();
      
      for (long i=0; i<len; i++)
        o.write (0);      
    } finally {
      try {cacheFile.close();} catch (Exception e2) {}  // ignore close exception
      try {f.delete();}        catch (Exception e2) {}  // ignore delete exception 
      cacheLock.unlock();
    }
  }
  
  protected synchronized void read () throws Krb4Exception, IOException 
  {
	// The list is replaced before parsing, so entries from an earlier load never survive a reload.
	credsList = new Vector();  
	byte[] data = null;
	
	try {
	  cacheFile = new RandomAccessFile (cacheName, "r");
  	  FileInputStream i = new FileInputStream (cacheFile.getFD());
      // available() is used as the file size, so the whole file is read in one buffer.
      data = new byte[i.available()];  // get whole ticket file
      i.read(data);
	} finally {
	  try {cacheFile.close();} catch (Exception e2) {}  // ignore close exception
	}
	
    Krb4Encode ref = new Krb4Encode (data);
    ref.setByteOrder(_hostLittleEndian);
    String temp_cname = ref.getNameString();
    String temp_cinst = ref.getNameString();
    
    // Records are parsed back to back until the offset reaches the end of the buffer.
    while (ref.offset < data.length) 
      credsList.addElement (Krb4Creds.fromFile (ref));      
    
    // The name and instance are set only after every record has parsed, so a failed parse leaves
    // the previous values in place.
    cname = temp_cname;
    cinst = temp_cinst;
  }
  
  /**
   * Produces the same layout that read() parses: name, instance, then each credential in host byte
   * order.
   */
  protected synchronized byte[] toBytes() throws Krb4Exception, IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write (Krb4Encode.toBytes (cname));
    o.write (Krb4Encode.toBytes (cinst));
    if (credsList != null) {      
    	Enumeration e = credsList.elements();
    	while (e.hasMoreElements())
      		o.write (((Krb4Creds)e.nextElement()).toBytes (_hostLittleEndian));      
    }    
    return o.toByteArray();
  }
  
  protected synchronized void write () throws Krb4Exception, IOException {     
    try {
      // The file is opened for writing at offset zero, so the new bytes overwrite it from the
      // start.
      cacheFile = new RandomAccessFile (cacheName, "rw");
	  FileOutputStream o = new FileOutputStream (cacheFile.getFD());
	  o.write(toBytes());
	} finally {
	  try {cacheFile.close();} catch (Exception e2) {}  // ignore close exception
	}
  }
}
