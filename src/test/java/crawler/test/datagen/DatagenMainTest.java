/*
 * Runs the data generator and the benchmark job end to end over fixed folders under /work. The
 * first test stores one page with DataStoreModule, runs DatagenMain in a child JVM and reads back
 * the simfile. The second test writes the simfile itself and runs BenchMain's job locally with a
 * sink added.
 */
package crawler.test.datagen;

import static org.junit.Assert.assertEquals;

import crawler.CollectSink;
import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.data.WaitingUrlList;
import crawler.modules.DataStoreModule;
import crawler.util.ByteConverter;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;
import jp.queuelinker.client.Vertex;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;

import org.junit.Test;

public class DatagenMainTest {

	private final QueueLinkerService service = new QueueLinkerService("test", new AtomicBoolean());

	/** A stored page through parser, filters, caches and DNS into the simfile; DatagenMain runs until stopped. */
	@Test
	public void writesTheResolvedLinksOfStoredPages() throws Exception {
		File dir = new File("/work/crawldata_sample/data-20130504");
		dir.mkdirs();
		new File("/work/generated").mkdirs();
		DataStoreModule store = new DataStoreModule(DataStoreModule.createConstractorArguments(dir + "/data", 1 << 20));
		store.initialize();
		String html = "<a href='/datagen/one.html'>1</a><a href='http://www.beta.example/datagen'>2</a><a href='ftp://a.example/'>3</a>";
		store.execute(new DownloadedData(new ResolvedURL(new URLString("http://www.alpha.example/"), new byte[4], 0),
				html.getBytes(), 0L, null, DownloadedData.DownloadType.ACTUAL), service);
		store.terminate();

		// Starts a new JVM with the same class path. jdk.net.hosts.file makes that JVM look up
		// host names in the file test/hosts instead of the system resolver.
		Process datagen = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=test/hosts", "-cp", System.getProperty("java.class.path"),
				DatagenMain.class.getName()).inheritIO().start();
		Thread.sleep(8000);
		datagen.destroy();
		// waitFor with a timeout returns after at most 30 seconds, whether or not the process has
		// exited.
		datagen.waitFor(30, TimeUnit.SECONDS);

		// A TreeSet sorts the lines and removes duplicates, so neither the write order nor repeats
		// change the result.
		Set<String> written = new TreeSet<String>();
		ResolvedFileReader reader = new ResolvedFileReader("/work/generated/simfile");
		while (reader.hasNext()) {
			ResolvedURL url = reader.next();
			if (url.getURL().contains("datagen")) {
				written.add(url.getURL() + " " + url.getHost() + " " + url.getIPAddressString());
			}
		}
		assertEquals("[http://www.alpha.example/datagen/one.html www.alpha.example 127.0.0.1, "
				+ "http://www.beta.example/datagen www.beta.example 127.0.0.1]", written.toString());
	}

	/** BenchModule drives the Scheduler with the simfile's URLs, list by list, to the end of the file: every URL is handed out. */
	@Test(timeout = 60000)
	public void benchDrivesTheSchedulerToTheEndOfTheFile() throws Exception {
		new File("/work/generated").mkdirs();
		ConstructorArguments arguments = new ConstructorArguments();
		arguments.addArgument("FILE_NAME", "/work/generated/simfile");
		ResolvedFileWriter writer = new ResolvedFileWriter(arguments);
		// Six URLs over three IPs, each on host h<IP> with its position as the path: IP 1 three
		// times, IP 2 twice, IP 3 once.
		int[] ips = { 1, 2, 1, 3, 1, 2 };
		for (int i = 0; i < ips.length; i++) {
			writer.execute(new ResolvedURL(new URLString("http://h" + ips[i] + ".example/" + i, i),
					ByteConverter.getByteArrayOfInt(ips[i])), service);
		}
		writer.terminate();

		QueueLinkerJob job = new BenchMain().buildJob();
		Iterator<Vertex> vertices = job.getVertexGraph().iteratorOfVertex();
		// Skips the first vertex and takes the second as the scheduler, which holds only while
		// BenchMain adds them in that order.
		vertices.next();
		Vertex scheduler = vertices.next();
		job.getVertexGraph().addLogicalEdge(scheduler, job.getVertexGraph().addLogicalVertex(CollectSink.class));
		Client client = QueueLinkerClientFactory.getLocalClient();
		// joinJob blocks until the job ends; the 60-second timeout fails the test if it never
		// does.
		client.joinJob(client.startJob(job));

		Set<String> handedOut = new TreeSet<String>();
		for (Object list : CollectSink.items) {
			for (ResolvedURL url : (WaitingUrlList) list) {
				handedOut.add(url.getURL());
			}
		}
		assertEquals("[http://h1.example/0, http://h1.example/2, http://h1.example/4, http://h2.example/1, "
				+ "http://h2.example/5, http://h3.example/3, http://www.google.co.jp]", handedOut.toString());
	}
}
