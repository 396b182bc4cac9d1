/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;

public class LogicalVertexProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	final VertexDistributingMode mode;
	final int threads;

	private LogicalVertexProperty(VertexDistributingMode mode, int threads) {
		this.mode = mode;
		this.threads = threads;
	}

	public static class VertexPropertyBuilder {
		private VertexDistributingMode mode = VertexDistributingMode.SINGLE;
		private int threads = 1;

		public VertexPropertyBuilder distributingMode(VertexDistributingMode mode) {
			this.mode = mode;
			return this;
		}

		public VertexPropertyBuilder numThreadPerNode(int threads) {
			this.threads = threads;
			return this;
		}

		public LogicalVertexProperty build() {
			return new LogicalVertexProperty(mode, threads);
		}
	}
}
