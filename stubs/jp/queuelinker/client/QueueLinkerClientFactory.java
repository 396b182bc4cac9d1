/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.IOException;

public final class QueueLinkerClientFactory {
	private static LocalClient local;

	private QueueLinkerClientFactory() {
	}

	/** The client that runs jobs in this JVM. */
	public static synchronized Client getLocalClient() {
		if (local == null) {
			local = new LocalClient();
		}
		return local;
	}

	/** A client that hands jobs to the cluster whose master and workers meet at this ZooKeeper ensemble. */
	public static Client getClientWithZookeeper(String connect, int sessionTimeout) throws IOException {
		return new ZooKeeperClient(connect, sessionTimeout);
	}
}
