/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module;

public interface OutputQueue<O> {
	/** Hands the item to every edge of this queue. */
	void put(O item) throws InterruptedException;

	/** As put, without a checked exception. */
	void add(O item);
}
