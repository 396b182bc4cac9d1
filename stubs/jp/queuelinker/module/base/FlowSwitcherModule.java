/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

/** Returns the number of the output queue that the item leaves through. */
public abstract class FlowSwitcherModule<T> extends ModuleBase {
	private static final long serialVersionUID = 1L;

	public abstract int execute(T input);
}
