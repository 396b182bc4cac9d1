/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.system.zookeeper;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/** Hands each submitted job to a live worker, in turn. */
public class MasterByZookeeper {
	private final String connect;
	private final int sessionTimeout;
	private Thread thread;
	private int next;

	public MasterByZookeeper(String connect, int sessionTimeout) {
		this.connect = connect;
		this.sessionTimeout = sessionTimeout;
	}

	public void start() throws IOException, KeeperException, InterruptedException {
		ZooKeeper zk = ZooKeeperNodes.connect(connect, sessionTimeout);
		thread = new Thread(() -> {
			try {
				while (true) {
					assign(zk);
					Thread.sleep(500);
				}
			} catch (KeeperException | InterruptedException e) {
				System.err.println("master stopped: " + e);
			}
		}, "master");
		thread.start();
	}

	private void assign(ZooKeeper zk) throws KeeperException, InterruptedException {
		List<String> workers = zk.getChildren(ZooKeeperNodes.WORKERS, false);
		if (workers.isEmpty()) {
			return;
		}
		for (String job : zk.getChildren(ZooKeeperNodes.JOBS, false)) {
			String path = ZooKeeperNodes.JOBS + "/" + job;
			byte[] data = zk.getData(path, false, null);
			if (data.length == 0) {
				continue;
			}
			String worker = workers.get(next++ % workers.size());
			ZooKeeperNodes.create(zk, ZooKeeperNodes.ASSIGN + "/" + worker, new byte[0], CreateMode.PERSISTENT);
			ZooKeeperNodes.create(zk, ZooKeeperNodes.ASSIGN + "/" + worker + "/" + job, data, CreateMode.PERSISTENT);
			zk.setData(path, new byte[0], -1);
			System.err.println("master: " + job + " -> " + worker);
		}
	}

	public void join() throws InterruptedException {
		thread.join();
	}
}
