/*
 * Feeds two HTML snippets to both parsers and checks the links they emit and the indexable and
 * followable flags they set on the page.
 */
package crawler.modules;

import static org.junit.Assert.assertEquals;

import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;
import crawler.data.URLString;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.MultipleOutputPushModule;

import org.junit.Test;

public class ParseModuleTest {

	private static String parse(MultipleOutputPushModule<DownloadedData, URLString> parser, String html) throws Exception {
		DownloadedData page = new DownloadedData(new ResolvedURL(new URLString("http://a.example/", 0),
				new byte[] { 127, 0, 0, 1 }, 1), html.getBytes(), 0L, null, DownloadedData.DownloadType.ACTUAL);
		URLString[] links = parser.execute(page, new QueueLinkerService("test", new AtomicBoolean()));
		// The flags are read after execute because the parser sets them on the page it was given.
		return Arrays.toString(links) + (page.isIndexable() ? " indexable" : "") + (page.isFollowable() ? " followable" : "");
	}

	/** Both parsers: robots meta directives after a comma and a space are obeyed, a link keeps its port. */
	@Test
	public void robotsMetaAndPortsOfLinks() throws Exception {
		for (MultipleOutputPushModule<DownloadedData, URLString> parser : Arrays.asList(new ParseModule(), new ParseModuleForJob())) {
			// "nofollow, noindex" gives no links and neither flag, so the space after the comma is
			// handled.
			assertEquals("[]", parse(parser, "<html><head><meta name=\"robots\" content=\"nofollow, noindex\"></head>"
					+ "<body><a href=\"/next.html\">next</a></body></html>"));
			// Without a robots meta tag both flags are set, and the absolute link keeps its port
			// 8080.
			assertEquals("[http://b.example:8080/x.html] indexable followable",
					parse(parser, "<html><body><a href=\"http://b.example:8080/x.html\">x</a></body></html>"));
		}
	}
}
