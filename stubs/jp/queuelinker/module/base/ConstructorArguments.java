/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import java.io.Serializable;
import java.util.HashMap;

public class ConstructorArguments implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> arguments = new HashMap<String, Object>();

	public void addArgument(String name, Object value) {
		arguments.put(name, value);
	}

	public Object getArgument(String name) {
		return arguments.get(name);
	}
}
