/*
 * Implements a lock shared through the file system: the marker file name.ulk means free and
 * name.lck means held, and lock and unlock move between them by renaming. The constructor makes
 * sure the directory and a marker exist. Each rename is retried after waitTime milliseconds until
 * it works or retryCount retries are spent, with a count of 0 meaning no limit. synchronized only
 * orders calls made on one object.
 */
package krb4.lib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLock implements Lock {
    
    public static final String LOCKED_SUFFIX = ".lck";
    public static final String UNLOCKED_SUFFIX = ".ulk";
    public static final int WAITTIME_DEFAULT = 50; // miliseconds
    public static final int RETRY_FOREVER = 0;
    public static final int RETRY_DEFAULT = RETRY_FOREVER;

    String lockFileDirectoryName;
    String lockFileBaseName;
    File lockedFile;
    File unlockedFile;
    int waitTime;
    int retryCount;
    boolean locked;
    
    /**
     * Waits 50 ms between tries and never gives up.
     */
    public FileLock( String directory, String name ) 
	throws IOException
    {
	this( directory, name, WAITTIME_DEFAULT, RETRY_DEFAULT );
    }
    
    public FileLock( String directory, String name, int delay_ms, int retries )
	throws IOException
    {
	if( directory == null ) {
	    lockFileDirectoryName = System.getProperty( "user.dir" );
	} else {
	    lockFileDirectoryName = directory;
	}

	lockFileBaseName = name;
	lockedFile = new File( lockFileDirectoryName, lockFileBaseName 
			       + LOCKED_SUFFIX );
	unlockedFile = new File( lockFileDirectoryName, lockFileBaseName 
				 + UNLOCKED_SUFFIX );
	waitTime = delay_ms;
	retryCount = retries;
	
	createLockFile();
    }

	/**
	 * Makes the directory, one level only, and creates the free marker unless the held marker
	 * already exists; opening an existing .ulk with "rw" leaves it in place.
	 */
	private synchronized void createLockFile()
	throws IOException
    {
	boolean found = false;
	String fName = lockedFile.getName();
	
	File d = new File(lockFileDirectoryName);
	if (!d.exists()) {
	    d.mkdir();
	}
	File entry = new File(lockFileDirectoryName + System.getProperty("file.separator") + fName);
	found = entry.exists();
	
	if ( !found ) 
	    {
		// Create the file and close it.
		RandomAccessFile f = new RandomAccessFile( unlockedFile, "rw" );
		f.close();
		locked = false;
	    }
    }
    
    public synchronized void lock() 
	throws LockException
    {
	int tries = 0;
	
	File f = new File( lockFileDirectoryName, lockFileBaseName + UNLOCKED_SUFFIX );
	// With retryCount 3 the rename is tried four times with three sleeps before LockException; an
	// interrupted sleep is ignored.
	while( ! f.renameTo( lockedFile ) ) {
	    if( (retryCount != RETRY_FOREVER) && 
		(tries >= retryCount) )
		throw new LockException();
	
	   tries++;
	    try {
		Thread.sleep( waitTime );
	    } catch( Exception e ) {
	    }
	}
	
	locked = true;
    }
	
        /**
         * Renames the held marker back under the same retry rule as lock; locked is cleared only
         * after that rename works.
         */
        public synchronized void unlock()
	    throws LockException
    {

	if( ! locked ) return;  // Abort if the lock was never acquired
				// in the first place.

	int tries = 0;
	
	File f = new File( lockFileDirectoryName, lockFileBaseName + LOCKED_SUFFIX );
	while( ! f.renameTo( unlockedFile ) ) {
	    if( (retryCount != RETRY_FOREVER) && 
		(tries >= retryCount) ) 
		throw new LockException();
	    
	    tries++;
	    try {
		Thread.sleep( waitTime );
	    } catch( Exception e ) {
	    }
	}
	
	locked = false;
    }
}
