package crawler.jobsan;

import static org.junit.Assert.assertEquals;

import crawler.CrawlSite;
import crawler.data.DownloadedData;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import niiproxy.NIIProxyServer;

import org.junit.Test;

public class JobSanCrawlerMainTest {

	/** a -> b -> c -> d: a link to another host is one level deeper, depth 3 is dropped, top pages are added. */
	@Test
	public void crawlsToDepthTwo() throws Exception {
		// Port 80, so the site's URLs need no port. The pages come from test/site.
		NIIProxyServer.start(80, new File("test/site"));

		Set<String> stored = new TreeSet<String>();
		for (DownloadedData data : CrawlSite.crawl(JobSanCrawlerMain.buildJob(), "/work/crawldata")) {
			// The option is the depth. A trailing slash is removed so a host's top page reads the
			// same with or without it.
			stored.add(data.getOption() + " " + data.getURL().replaceFirst("/$", ""));
		}
		// The TreeSet orders by depth first, then by URL.
		assertEquals("[0 http://a.example, 0 http://a.example/own.html, 1 http://b.example, 1 http://b.example/next.html, "
				+ "1 http://b.example/own.html, 2 http://c.example, 2 http://c.example/next.html, "
				+ "2 http://c.example/own.html]", stored.toString());
	}
}
