/*
 * Runs both downloaders against a local test server, under a length limit above and below the size
 * of one page, and compares the serialized records.
 */
package crawler.modules;

import static org.junit.Assert.assertEquals;

import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;
import crawler.data.URLString;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.PushModule;

import niiproxy.NIIProxyServer;

import org.bson.BasicBSONObject;
import org.junit.Test;

public class DownloaderTest {

	/** Both downloaders: a page is fetched whole, a page over the length limit is an error record that says so. */
	@Test
	public void pagesOverTheLengthLimitAreErrors() throws Exception {
		NIIProxyServer.start(18083, new File("test/site"));
		System.setProperty("crawler.nii.proxies", "http://127.0.0.1:18083/");
		// The page is 180 bytes long, so the limit of 1000 lets it through and the limit of 100
		// does not.
		for (long limit : new long[] { 1000, 100 }) {
			for (PushModule<ResolvedURL, DownloadedData> downloader : Arrays.asList(
					new Downloader(Downloader.createConstructorArguments(limit, "test", 5000, 5000)),
					new NIIDownloader(NIIDownloader.createConstructorArguments(limit, "test", 5000, 5000)))) {
				// NIIDownloader goes through the proxy named by the system property, so its URL
				// has no port, while Downloader connects directly to the server's port 18083.
				String url = downloader instanceof NIIDownloader ? "http://www.alpha.example/" : "http://www.alpha.example:18083/";
				// Robots flag 1 means no robots.txt, so everything is allowed.
				DownloadedData page = downloader.execute(new ResolvedURL(new URLString(url), new byte[] { 127, 0, 0, 1 }, 1),
						new QueueLinkerService("test", new AtomicBoolean()));
				BasicBSONObject bson = new BasicBSONObject();
				page.serialize(bson);
				// The expected values are the record type, the length of the data (-1 when there
				// is none) and the serialized error.
				assertEquals(limit == 1000 ? "ACTUAL 180 null"
						: "ERROR -1 java.io.IOException: the download exceeds the length limit of 100 bytes",
						bson.get("type") + " " + (page.getData() != null ? page.getData().length : -1) + " " + bson.get("error"));
			}
		}
	}
}
