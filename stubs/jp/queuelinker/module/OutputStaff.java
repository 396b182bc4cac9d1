/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module;

public interface OutputStaff<O> {
	OutputQueue<O> getDefaultOutputQueue();

	OutputQueue<O> getOutputQueue(String name);
}
