/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module;

public interface InputStaff<I> {
	InputQueue<I> getDefaultInputQueue();

	InputQueue<I> getInput(String name);
}
