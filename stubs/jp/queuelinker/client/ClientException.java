/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
