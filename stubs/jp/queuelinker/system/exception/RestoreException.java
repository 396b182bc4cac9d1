/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.system.exception;

/** A snapshot could not be read back. */
public class RestoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public RestoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
