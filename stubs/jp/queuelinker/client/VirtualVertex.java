/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

/** Shares the module of its base vertex; what it executes leaves through its own edges. */
public class VirtualVertex extends Vertex {
	private static final long serialVersionUID = 1L;

	final LogicalVertex base;

	VirtualVertex(LogicalVertex base, int id) {
		super(base.getName() + "/virtual#" + id);
		this.base = base;
	}
}
