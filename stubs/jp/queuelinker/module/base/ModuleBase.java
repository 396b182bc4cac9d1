/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.module.base;

import java.io.Serializable;

/** Common base of the module kinds; the engine calls initialize() before items flow and terminate() at the end. */
public abstract class ModuleBase implements Serializable {
	private static final long serialVersionUID = 1L;

	public ModuleBase() {
	}

	public ModuleBase(ConstructorArguments arguments) {
	}

	public void initialize() {
	}

	public void terminate() {
	}
}
