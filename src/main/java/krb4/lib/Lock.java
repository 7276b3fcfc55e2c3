package krb4.lib;

/** implements a locking mechanism */
public interface Lock {
  
  /** locks a resource */
  public void lock() throws LockException;
   
  /** unlocks a resource */  
  public void unlock() throws LockException;
  
}
