/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;

public class QueueLinkerJob implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LogicalGraph graph;

	public QueueLinkerJob(LogicalGraph graph) {
		this.graph = graph;
	}

	public LogicalGraph getVertexGraph() {
		return graph;
	}
}
