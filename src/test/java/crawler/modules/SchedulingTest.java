/*
 * Unit tests for the scheduling path and its edges: Scheduler lists, SchedulerTimer spacing, the
 * URL format filter, and a seeder run inside a local job.
 */
package crawler.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import crawler.CollectSink;
import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.data.WaitingUrlList;
import crawler.util.ByteConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

import jp.queuelinker.module.QueueLinkerService;

import org.junit.Test;

public class SchedulingTest {

	private final QueueLinkerService service = new QueueLinkerService("test", new AtomicBoolean());

	/**
	 * Turns the int into the four address bytes, so URLs given the same int share a Scheduler box.
	 * Robots flag 1.
	 */
	private static ResolvedURL url(String url, int ip) throws Exception {
		return new ResolvedURL(new URLString(url, 0), ByteConverter.getByteArrayOfInt(ip), 1);
	}

	/** One URL per IP in a list; the next list only when the last came back; no URL lost. */
	@Test
	public void schedulerHandsOutOneUrlPerIpAndWaitsForTheList() throws Exception {
		// Arguments: 100 boxes, at most 10 URLs in a list, and at most 10 URLs waiting in a box.
		Scheduler scheduler = new Scheduler(Scheduler.createConstractorArguments(100, 10, 10));
		ResolvedURL a = url("http://a.example/1", 1), b = url("http://a.example/2", 1), c = url("http://c.example/", 3);
		// Nothing is out, so the first URL is handed out at once, which leaves one URL
		// outstanding.
		assertEquals("[http://a.example/1]", scheduler.execute(a, 0, service).toString());
		// b joins the box of IP 1 while a is still out, so no list is returned.
		assertNull(scheduler.execute(b, 0, service));
		// c opens a new box for IP 3, and a is still out.
		assertNull(scheduler.execute(c, 0, service));
		// a comes back, so the outstanding count reaches 0 and nextList takes the head of box 1
		// (b) and then the head of box 3 (c).
		WaitingUrlList second = scheduler.execute(a, 1, service);
		assertEquals("[http://a.example/2, http://c.example/]", second.toString());
		assertNull(scheduler.execute(b, 1, service));
		// Now nothing is outstanding, but every box is empty, so nextList returns null.
		assertNull(scheduler.execute(c, 1, service));
		// With nothing out, a new URL is handed out as soon as it arrives.
		assertEquals("[http://a.example/3]", scheduler.execute(url("http://a.example/3", 1), 0, service).toString());
	}

	@Test
	public void timerKeepsListsAnIntervalApart() throws Exception {
		// 300 ms becomes 300000000 ns.
		SchedulerTimer timer = new SchedulerTimer(SchedulerTimer.createConstructorArgument(300));
		WaitingUrlList list = new WaitingUrlList();
		list.add(url("http://a.example/", 1));
		long start = System.nanoTime();
		assertEquals(1, timer.execute(list, service).length);
		long first = System.nanoTime();
		timer.execute(list, service);
		long second = System.nanoTime();
		// Each execute sleeps at least the whole interval before returning.
		assertTrue(first - start >= 300000000L && second - first >= 300000000L);
	}

	@Test
	public void formatFilterPassesHttpUrlsOfValidHosts() throws Exception {
		URLFormatFilterModule filter = new URLFormatFilterModule();
		// Upper-case letters in a host, a country domain and a hyphen inside a label are all
		// accepted.
		for (String ok : new String[] { "http://www.alpha.example/x", "https://www.Google.co.jp/", "http://a-b.ac.jp" }) {
			assertEquals(ok, filter.execute(new URLString(ok), service).getURL());
		}
		// These are rejected: a scheme other than http or https, an underscore, an unknown
		// top-level domain, a host with no dot, a leading hyphen and an empty label.
		for (String bad : new String[] { "ftp://www.alpha.example/", "http://bad_host.example/", "http://a.unknown/",
				"http://localhost/", "http://-a.example/", "http://a..example/" }) {
			assertNull(bad, filter.execute(new URLString(bad), service));
		}
	}

	/** A seed line that is not a URL is skipped; the others go on at depth 0. */
	@Test
	public void seederSkipsALineThatIsNotAUrl() throws Exception {
		File seeds = File.createTempFile("seeds", ".txt");
		// Four lines: two URLs, a line that is not a URL, and an empty line.
		Files.write(seeds.toPath(), "http://a.example/\nnot a url\n\nhttp://b.example/x\n".getBytes());
		LogicalGraph graph = new LogicalGraph();
		LogicalVertex seeder = graph.addLogicalVertex(Seeder.class, Seeder.getProperty());
		seeder.addConstructorArgument("seedFilePath", seeds.getPath());
		graph.addLogicalEdge(seeder, graph.addLogicalVertex(CollectSink.class));
		Client client = QueueLinkerClientFactory.getLocalClient();
		client.joinJob(client.startJob(new QueueLinkerJob(graph)));
		// Each item is printed with its option, which is 0 for every seed line read from the file.
		assertEquals("[http://a.example/ 0, http://b.example/x 0]", CollectSink.items.stream()
				.map(u -> u + " " + ((URLString) u).getOption()).collect(Collectors.toList()).toString());
	}
}
