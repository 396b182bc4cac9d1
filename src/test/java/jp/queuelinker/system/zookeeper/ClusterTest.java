/*
 * Starts an in-process ZooKeeper server with a temporary data folder, plus one master and one
 * worker connected to it. A one-seed job is then submitted through a ZooKeeper client, which waits
 * for it. The sink must end up holding exactly that seed.
 */
package jp.queuelinker.system.zookeeper;

import static org.junit.Assert.assertEquals;

import crawler.CollectSink;
import crawler.data.URLString;
import crawler.modules.Seeder;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

public class ClusterTest {

	/** A job submitted through ZooKeeper is handed by the master to the worker, which runs it to its end. */
	@Test
	public void submittedJobRunsOnTheWorker() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// The arguments are the client port and the maximum number of client connections. The
		// server uses the folder for both snapshots and logs, with a tick time of 2000 ms.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(21811, 60);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String connect = "127.0.0.1:21811";
		new MasterByZookeeper(connect, 30000).start();
		// The worker uses the same connect string and session timeout as the master and is given
		// the name worker1 and the loopback address.
		new WorkerByZooKeeper(connect, 30000, "worker1", InetAddress.getLoopbackAddress()).start();

		LogicalGraph graph = new LogicalGraph();
		LogicalVertex seeder = graph.addLogicalVertex(Seeder.class);
		seeder.addConstructorArgument("seeds", new URLString[] { new URLString("http://a.example/", 0) });
		graph.addLogicalEdge(seeder, graph.addLogicalVertex(CollectSink.class));
		Client client = QueueLinkerClientFactory.getClientWithZookeeper(connect, 30000);
		client.joinJob(client.startJob(new QueueLinkerJob(graph)));

		assertEquals("[http://a.example/]", CollectSink.items.toString());
	}
}
