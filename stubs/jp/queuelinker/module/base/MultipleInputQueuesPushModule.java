/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import jp.queuelinker.module.QueueLinkerService;

public abstract class MultipleInputQueuesPushModule<I, O> extends ModuleBase {
	private static final long serialVersionUID = 1L;

	public MultipleInputQueuesPushModule() {
	}

	public MultipleInputQueuesPushModule(ConstructorArguments arguments) {
		super(arguments);
	}

	public abstract O execute(I input, int queueId, QueueLinkerService service);
}
