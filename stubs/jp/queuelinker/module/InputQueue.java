/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module;

public interface InputQueue<I> {
	/** Blocks until an item arrives. */
	I take() throws InterruptedException;
}
