/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.util.HashMap;

/** Figures measured for every vertex of a running job. */
public class JobStatistics {
	private final HashMap<Vertex, JobStat> stats = new HashMap<Vertex, JobStat>();

	void put(Vertex vertex, JobStat stat) {
		stats.put(vertex, stat);
	}

	public JobStat getStat(Vertex vertex) {
		JobStat stat = stats.get(vertex);
		return stat != null ? stat : new JobStat(0, 0);
	}

	public static class JobStat {
		private final long contextWaiting;
		private final long threadWaiting;

		JobStat(long contextWaiting, long threadWaiting) {
			this.contextWaiting = contextWaiting;
			this.threadWaiting = threadWaiting;
		}

		/** Items waiting in the vertex's input queues. */
		public long getContextWaitingCount() {
			return contextWaiting;
		}

		/** Threads of the vertex that wait for input. */
		public long getThreadWaitingCount() {
			return threadWaiting;
		}

		/** Memory the module reports; 0, as no module reports any. */
		public long getConsumedMemory() {
			return 0;
		}
	}
}
