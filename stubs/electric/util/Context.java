/*
 * Stand-in for the web-service runtime's Context (no registry serves that runtime): a plain
 * table of named settings that Registry reads back.
 */
package electric.util;

import java.util.Hashtable;

public class Context {
	private Hashtable properties = new Hashtable();

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
