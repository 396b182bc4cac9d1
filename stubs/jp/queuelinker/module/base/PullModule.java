/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import jp.queuelinker.module.InputStaff;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;

public abstract class PullModule<I, O> extends ModuleBase {
	private static final long serialVersionUID = 1L;

	public PullModule() {
	}

	public PullModule(ConstructorArguments arguments) {
		super(arguments);
	}

	public abstract void execute(InputStaff<I> inputStaff, OutputStaff<O> outputStaff, QueueLinkerService service);
}
