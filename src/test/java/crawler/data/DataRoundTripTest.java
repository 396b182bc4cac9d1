/*
 * Writes crawl records with the modules that store them and reads them back with the matching
 * readers. It checks the resolved-URL sim file, the data store's page and error records, chunk
 * rotation, the error raised for a missing folder, and the robots.txt URL.
 */
package crawler.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crawler.modules.DataStoreModule;
import crawler.test.datagen.ResolvedFileReader;
import crawler.test.datagen.ResolvedFileWriter;
import crawler.tools.DownloadFilesScanner;
import crawler.util.ByteConverter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;

import org.junit.Test;

public class DataRoundTripTest {

	/**
	 * A single service shared by the modules that are called directly, without a running job.
	 */
	private final QueueLinkerService service = new QueueLinkerService("test", new AtomicBoolean());

	private static ResolvedURL resolved(String url, int option) throws IOException {
		return new ResolvedURL(new URLString(url, option), new byte[] { 127, 0, 0, 1 }, 0);
	}

	@Test
	public void resolvedUrlsComeBackFromTheSimFile() throws Exception {
		File file = File.createTempFile("simfile", "");
		ConstructorArguments arguments = new ConstructorArguments();
		arguments.addArgument("FILE_NAME", file.getPath());
		ResolvedFileWriter writer = new ResolvedFileWriter(arguments);
		writer.execute(resolved("http://a.example/1", 41), service);
		writer.execute(resolved("http://b.example:8080/2", 42), service);
		// The file is read only after terminate, once the writer has finished with it.
		writer.terminate();

		ResolvedFileReader reader = new ResolvedFileReader(file.getPath());
		ResolvedURL first = reader.next();
		ResolvedURL second = reader.next();
		assertEquals(false, reader.hasNext());
		assertEquals("http://a.example/1 a.example 127.0.0.1 0 41", first.getURL() + " " + first.getHost() + " "
				+ first.getIPAddressString() + " " + first.getRobotsFlag() + " " + first.getOption());
		assertEquals("b.example 42", second.getHost() + " " + second.getOption());
	}

	/** What the data store writes, the download file readers read: a page, and a failed download without data. */
	@Test
	public void downloadsComeBackFromTheDataStore() throws Exception {
		File dir = Files.createTempDirectory("crawldata").toFile();
		// The second argument is 1 << 20 here, against 1 in the rotation test.
		DataStoreModule store = new DataStoreModule(DataStoreModule.createConstractorArguments(dir + "/data", 1 << 20));
		store.initialize();
		// An ACTUAL download with page bytes and no error.
		store.execute(new DownloadedData(resolved("http://a.example/", 1), "<html>ok</html>".getBytes(), 5L, null,
				DownloadedData.DownloadType.ACTUAL), service);
		// An ERROR download with no data and the exception that caused it.
		store.execute(new DownloadedData(resolved("http://b.example/", 2), null, 6L, new IOException("refused"),
				DownloadedData.DownloadType.ERROR), service);
		store.terminate();

		DownloadFilesScanner scanner = new DownloadFilesScanner(dir.getPath());
		DownloadedData page = scanner.next();
		DownloadedData failed = scanner.next();
		assertArrayEquals("<html>ok</html>".getBytes(), page.getData());
		// The stored page reads back with status code 200 and its text, while the failed record
		// has status -1 and empty text.
		assertEquals("a.example 127.0.0.1 0 1 200 <html>ok</html>", page.getHost() + " " + page.getIPAddressString()
				+ " " + page.getRobotsFlag() + " " + page.getOption() + " " + page.getStatusCode() + " " + page.parseAsText());
		assertNull(failed.getData());
		assertEquals("b.example 2 -1 ", failed.getHost() + " " + failed.getOption() + " " + failed.getStatusCode() + " "
				+ failed.parseAsText());
		// The four address bytes as one int: 127 << 24 is 2130706432, plus 1 gives 2130706433.
		assertEquals(2130706433, ByteConverter.getIntValue(failed.getIPAddress()));
	}

	/** Chunks that fill up within one second keep every record; a data folder that is missing stops the store at once. */
	@Test
	public void dataStoreRotationKeepsEveryRecord() throws Exception {
		File dir = Files.createTempDirectory("crawldata").toFile();
		// A limit of 1 makes every record outgrow its chunk, so five records are written within
		// about one second and must all survive rotation.
		DataStoreModule store = new DataStoreModule(DataStoreModule.createConstractorArguments(dir + "/data", 1));
		store.initialize();
		for (int i = 0; i < 5; i++) {
			store.execute(new DownloadedData(resolved("http://a.example/" + i, i), "page".getBytes(), 5L, null,
					DownloadedData.DownloadType.ACTUAL), service);
		}
		store.terminate();
		DownloadFilesScanner scanner = new DownloadFilesScanner(dir.getPath());
		int records = 0;
		// The loop only counts records: next is called to advance and its result is unused.
		for (; scanner.hasNext(); scanner.next()) {
			records++;
		}
		assertEquals(5, records);

		// The folder "no" under the temp folder does not exist, so initialize fails.
		DataStoreModule missing = new DataStoreModule(DataStoreModule.createConstractorArguments(dir + "/no/data", 1));
		try {
			missing.initialize();
			fail("a store without its folder started");
		} catch (UncheckedIOException e) {
			// The message must name the data file path that was attempted, which begins with the
			// folder and the "data-" prefix.
			assertTrue(e.getMessage(), e.getMessage().contains(dir + "/no/data-"));
		}
	}

	@Test
	public void robotsTxtOfTheUrlsOwnHostAndPort() throws Exception {
		// The port 8080 is kept while the path and query are dropped, and a URL without a port
		// gives no port in the robots.txt URL.
		assertEquals("http://a.example:8080/robots.txt", resolved("http://a.example:8080/x/y?z=1", 0).createRobotsUrl().toString());
		assertEquals("https://a.example/robots.txt", resolved("https://a.example/x", 0).createRobotsUrl().toString());
	}
}
