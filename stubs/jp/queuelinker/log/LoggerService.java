/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.log;

/** Writes a module's log lines to standard error. */
public class LoggerService {
	private final String name;

	public LoggerService(String name) {
		this.name = name;
	}

	public boolean isLogging() {
		return true;
	}

	public void info(String message) {
		System.err.println("INFO  [" + name + "] " + message);
	}

	public void debug(String message) {
		System.err.println("DEBUG [" + name + "] " + message);
	}

	public void error(String message) {
		System.err.println("ERROR [" + name + "] " + message);
	}
}
