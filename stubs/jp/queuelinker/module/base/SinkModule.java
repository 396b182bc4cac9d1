/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import jp.queuelinker.module.QueueLinkerService;

public abstract class SinkModule<I> extends ModuleBase {
	private static final long serialVersionUID = 1L;

	public SinkModule() {
	}

	public SinkModule(ConstructorArguments arguments) {
		super(arguments);
	}

	public abstract void execute(I input, QueueLinkerService service);
}
