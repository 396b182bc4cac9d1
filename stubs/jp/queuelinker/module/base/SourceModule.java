/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;

public abstract class SourceModule<O> extends ModuleBase {
	private static final long serialVersionUID = 1L;

	public SourceModule() {
	}

	public SourceModule(ConstructorArguments arguments) {
		super(arguments);
	}

	public abstract void execute(OutputStaff<O> staff, QueueLinkerService service);
}
