/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import jp.queuelinker.module.base.ConstructorArguments;

/** A vertex that runs a module of its own. */
public class LogicalVertex extends Vertex {
	private static final long serialVersionUID = 1L;

	final Class<?> moduleClass;
	final LogicalVertexProperty property;
	ConstructorArguments arguments = new ConstructorArguments();

	LogicalVertex(Class<?> moduleClass, LogicalVertexProperty property, int id) {
		super(moduleClass.getSimpleName() + "#" + id);
		this.moduleClass = moduleClass;
		this.property = property;
	}

	public void addConstructorArgument(String name, Object value) {
		arguments.addArgument(name, value);
	}

	public void setConstructorArgument(ConstructorArguments arguments) {
		this.arguments = arguments;
	}
}
