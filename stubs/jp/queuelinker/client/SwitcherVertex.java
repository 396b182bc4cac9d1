/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

/** Sends each item through the output queue whose number its switcher module returns. */
public class SwitcherVertex extends Vertex {
	private static final long serialVersionUID = 1L;

	final Class<?> switcherClass;

	SwitcherVertex(Class<?> switcherClass, int outputs, int id) {
		super(switcherClass.getSimpleName() + "#" + id);
		this.switcherClass = switcherClass;
		for (int i = 1; i < outputs; i++) {
			addOutputQueue("output" + i);
		}
	}
}
