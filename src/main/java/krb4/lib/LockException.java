/*
 * Checked exception that Lock's lock and unlock may throw; it has no fields.
 */
package krb4.lib;

public class LockException extends Exception {}
