/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.system.zookeeper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Where master, workers and clients meet: jobs/ holds submitted jobs, workers/ the live workers (ephemeral),
 * assign/WORKER/ the jobs the master handed to a worker, done/ the jobs that have ended.
 */
public final class ZooKeeperNodes {
	public static final String ROOT = "/queuelinker";
	public static final String JOBS = ROOT + "/jobs";
	public static final String WORKERS = ROOT + "/workers";
	public static final String ASSIGN = ROOT + "/assign";
	public static final String DONE = ROOT + "/done";

	private ZooKeeperNodes() {
	}

	/** Connects, waits for the session and makes the folders. */
	public static ZooKeeper connect(String connect, int sessionTimeout) throws IOException {
		CountDownLatch connected = new CountDownLatch(1);
		ZooKeeper zk = new ZooKeeper(connect, sessionTimeout, event -> {
			if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
				connected.countDown();
			}
		});
		try {
			connected.await();
			for (String path : new String[] { ROOT, JOBS, WORKERS, ASSIGN, DONE }) {
				create(zk, path, new byte[0], CreateMode.PERSISTENT);
			}
		} catch (InterruptedException | KeeperException e) {
			throw new IOException("cannot reach ZooKeeper at " + connect, e);
		}
		return zk;
	}

	/** Creates the node unless it is there already. */
	public static void create(ZooKeeper zk, String path, byte[] data, CreateMode mode)
			throws KeeperException, InterruptedException {
		try {
			zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
		} catch (KeeperException.NodeExistsException e) {
		}
	}
}
