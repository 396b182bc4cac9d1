/*
 * Crawls a small test site through a local replacement proxy and checks both the set of stored
 * URLs and the link log.
 */
package crawler.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crawler.CrawlSite;
import crawler.data.DownloadedData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import niiproxy.NIIProxyServer;

import org.junit.Test;

public class QueueLinkerCrawlerNIIJobTest {

	/** Through the replacement proxy: robots.txt obeyed, links followed across the two hosts, pages stored. */
	@Test
	public void crawlsTheSiteThroughTheProxy() throws Exception {
		// The system property points the job's proxy list at this local server.
		NIIProxyServer.start(18081, new File("test/site"));
		System.setProperty("crawler.nii.proxies", "http://127.0.0.1:18081/");

		Set<String> stored = new TreeSet<String>();
		for (DownloadedData data : CrawlSite.crawl(QueueLinkerCrawlerNIIJob.buildJob(), "/work/crawluser/crawldata")) {
			// A trailing slash is removed so that a root page compares as its bare host, and a
			// record with no data is marked with a suffix.
			stored.add(data.getURL().replaceFirst("/$", "") + (data.getData() != null ? "" : " (no data)"));
		}
		assertEquals("[http://www.alpha.example, http://www.alpha.example/logo.png, http://www.alpha.example/page1.html, "
				+ "http://www.beta.example, http://www.beta.example/about.html]", stored.toString());
		// Each line of the link log has the form "source -=-> target".
		String links = new String(Files.readAllBytes(Paths.get("tmp/link.log")));
		assertTrue(links, links.contains("http://www.alpha.example/ -=-> http://www.beta.example"));
	}
}
