package crawler.test.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import jp.queuelinker.client.QueueLinkerClientFactory;

import org.junit.Test;

public class TestRunMainTest {

	/**
	 * Returns what the checker printed to System.err. Empty means no IP was fetched twice within
	 * NANO_INTERVAL.
	 */
	private static String stderrOfCheck(String file) throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			new ResultCheckMain(file, TestRunMain.NANO_INTERVAL).check();
		} finally {
			System.setErr(old);
		}
		return err.toString();
	}

	/**
	 * Seeder, Scheduler, SchedulerTimer and its switcher with the test downloaders: the seed's robots.txt, then the
	 * seed, then the new URLs of many IPs are fetched, and no IP twice within the interval.
	 */
	@Test
	public void fetchesOfOneIpKeepTheInterval() throws Exception {
		QueueLinkerClientFactory.getLocalClient().startJob(new TestRunMain().buildJob());
		// NANO_INTERVAL is in ns, and / 1000000 turns it into ms: three intervals plus 2 s of
		// slack.
		Thread.sleep(3 * TestRunMain.NANO_INTERVAL / 1000000 + 2000);
		// Flushed under the writer's monitor before the file is read.
		synchronized (TestRunMain.writer) {
			TestRunMain.writer.flush();
		}
		HashSet<String> ips = new HashSet<String>();
		for (String line : Files.readAllLines(Paths.get("test/TestOut.txt"))) {
			// Each line is "time ip"; the second field is the IP.
			ips.add(line.split(" ")[1]);
		}
		// More than one IP shows that new URLs were fetched, not only the seed.
		assertTrue(ips.size() > 1);
		assertEquals("", stderrOfCheck("test/TestOut.txt"));

		File tooClose = File.createTempFile("TestOut", ".txt");
		// Two fetches of IP 7 exactly NANO_INTERVAL apart, at 1000 and 1000 + NANO_INTERVAL, must
		// be reported as illegal.
		Files.write(tooClose.toPath(), ("1000 7\n" + (1000 + TestRunMain.NANO_INTERVAL) + " 7\n").getBytes());
		assertTrue(stderrOfCheck(tooClose.getPath()).startsWith("An illegal scheduling for 7"));
	}
}
