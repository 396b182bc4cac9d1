/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.queuelinker.system.zookeeper.ZooKeeperNodes;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/** Submits jobs to the cluster: the master hands them to a worker, which marks them done when they end. */
final class ZooKeeperClient implements Client {
	private final ZooKeeper zk;

	ZooKeeperClient(String connect, int sessionTimeout) throws IOException {
		zk = ZooKeeperNodes.connect(connect, sessionTimeout);
	}

	@Override
	public JobHandle startJob(QueueLinkerJob job) throws ClientException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(job);
			}
			String path = zk.create(ZooKeeperNodes.JOBS + "/job-", bytes.toByteArray(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT_SEQUENTIAL);
			return new JobHandle(path.substring(path.lastIndexOf('/') + 1));
		} catch (IOException | KeeperException | InterruptedException e) {
			throw new ClientException("cannot submit the job", e);
		}
	}

	@Override
	public void joinJob(JobHandle handle) throws ClientException {
		try {
			while (zk.exists(ZooKeeperNodes.DONE + "/" + handle.id, false) == null) {
				Thread.sleep(500);
			}
		} catch (KeeperException | InterruptedException e) {
			throw new ClientException("cannot wait for the job", e);
		}
	}

	@Override
	public JobStatistics getJobStatistics(JobHandle handle) {
		return null;
	}

	@Override
	public List<SnapShotHandle> getAllSnapShots() {
		return new ArrayList<SnapShotHandle>();
	}

	@Override
	public void restore(SnapShotHandle snapshot) throws ClientException {
		throw new ClientException("snapshots are kept by the local client", null);
	}
}
