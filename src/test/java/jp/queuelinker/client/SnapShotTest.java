/*
 * Checks that the local client saves a job's state when the job ends and can start the job again
 * from that state. A DownloadSeeder feeds a BloomFilterModule whose output reaches a CollectSink.
 * A file named like a snapshot but holding garbage must be refused.
 */
package jp.queuelinker.client;

import static org.junit.Assert.assertEquals;

import crawler.CollectSink;
import crawler.modules.BloomFilterModule;
import crawler.test.downloader.DownloadSeeder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.queuelinker.system.exception.RestoreException;

import org.junit.Test;

public class SnapShotTest {

	/** The Bloom filter of a stopped job comes back with its restore: the seeds it saw do not pass again. */
	@Test
	public void restoredJobKeepsItsModuleState() throws Exception {
		File dir = Files.createTempDirectory("snapshots").toFile();
		// The snapshot folder is set before the job runs, and it is a fresh temporary folder, so
		// no older snapshot is listed.
		System.setProperty("queuelinker.snapshot.dir", dir.getPath());
		LogicalGraph graph = new LogicalGraph();
		LogicalVertex seeder = graph.addLogicalVertex(DownloadSeeder.class);
		LogicalVertex bloomFilter = graph.addLogicalVertex(BloomFilterModule.class);
		bloomFilter.setConstructorArgument(BloomFilterModule.createConstructorArguments(1024, 11, 0.1));
		graph.addLogicalEdge(seeder.addOutputQueue("Output"), bloomFilter.getDefaultInputQueueHandle());
		graph.addLogicalEdge(bloomFilter, graph.addLogicalVertex(CollectSink.class));
		Client client = QueueLinkerClientFactory.getLocalClient();
		client.joinJob(client.startJob(new QueueLinkerJob(graph)));
		assertEquals(2, CollectSink.items.size());

		List<SnapShotHandle> snapshots = client.getAllSnapShots();
		assertEquals(1, snapshots.size());
		client.restore(snapshots.get(0));
		// Polls every 200 ms until a snapshot is listed again, taken as the sign that the restored
		// job has ended.
		while (client.getAllSnapShots().isEmpty()) {
			Thread.sleep(200);
		}
		assertEquals(2, CollectSink.items.size());

		// Three bytes cannot be read as a Java object stream; the test expects this file at index
		// 1 of the list.
		Files.write(new File(dir, "snapshot-broken").toPath(), new byte[] { 1, 2, 3 });
		try {
			client.restore(client.getAllSnapShots().get(1));
			throw new AssertionError("a broken snapshot was restored");
		} catch (RestoreException e) {
		}
	}
}
