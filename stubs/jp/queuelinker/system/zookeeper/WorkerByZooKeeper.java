/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.system.zookeeper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.JobHandle;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/** Registers itself as a live worker and runs the jobs the master hands it with the local engine. */
public class WorkerByZooKeeper {
	private final String connect;
	private final int sessionTimeout;
	private final String hostName;
	private final Set<String> started = new HashSet<String>();

	public WorkerByZooKeeper(String connect, int sessionTimeout, String hostName, InetAddress address) {
		this.connect = connect;
		this.sessionTimeout = sessionTimeout;
		this.hostName = hostName;
	}

	public void start() throws IOException, KeeperException, InterruptedException {
		ZooKeeper zk = ZooKeeperNodes.connect(connect, sessionTimeout);
		String assigned = ZooKeeperNodes.ASSIGN + "/" + hostName;
		ZooKeeperNodes.create(zk, assigned, new byte[0], CreateMode.PERSISTENT);
		ZooKeeperNodes.create(zk, ZooKeeperNodes.WORKERS + "/" + hostName, new byte[0], CreateMode.EPHEMERAL);
		new Thread(() -> {
			try {
				while (true) {
					for (String job : zk.getChildren(assigned, false)) {
						if (started.add(job)) {
							run(zk, job, zk.getData(assigned + "/" + job, false, null));
						}
					}
					Thread.sleep(500);
				}
			} catch (KeeperException | InterruptedException e) {
				System.err.println("worker stopped: " + e);
			}
		}, "worker").start();
	}

	private void run(ZooKeeper zk, String name, byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			Client client = QueueLinkerClientFactory.getLocalClient();
			JobHandle handle = client.startJob((QueueLinkerJob) in.readObject());
			System.err.println("worker " + hostName + ": running " + name);
			new Thread(() -> {
				try {
					client.joinJob(handle);
					ZooKeeperNodes.create(zk, ZooKeeperNodes.DONE + "/" + name, new byte[0], CreateMode.PERSISTENT);
				} catch (ClientException | KeeperException | InterruptedException e) {
					System.err.println("worker: " + name + ": " + e);
				}
			}, name).start();
		} catch (IOException | ClassNotFoundException | ClientException e) {
			System.err.println("worker: cannot run " + name + ": " + e);
		}
	}
}
