/*
 * Stand-in for the web-service runtime's RegistryException: a service could not be bound.
 */
package electric.registry;

public class RegistryException extends Exception {
	public RegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
