/*
 * Keeps every item that reaches this sink in a static thread-safe list, so a test can read what a
 * job emitted after the job ends.
 */
package crawler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.SinkModule;

/** Test helper: keeps what reaches it. */
public class CollectSink extends SinkModule<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is shared by every instance in the JVM, and nothing here ever clears it.
	 */
	public static final List<Object> items = new CopyOnWriteArrayList<Object>();

	@Override
	public void execute(Object item, QueueLinkerService service) {
		items.add(item);
	}
}
