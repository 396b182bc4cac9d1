/*
 * Checks the allow or deny verdicts of the shared RobotsTxt instance. Rules are set for one host,
 * then each sample URL on that host is asked for and the answers are joined into one string to
 * compare.
 */
package crawler.robotstxt;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class RobotsTxtTest {

	/**
	 * Gives one verdict per path, in the given order, separated by spaces; trim drops the trailing
	 * space.
	 */
	private static String verdicts(String host, String... paths) throws Exception {
		StringBuilder ret = new StringBuilder();
		for (String path : paths) {
			ret.append(RobotsTxt.getInstance().isAllowCrawl(new URL("http://" + host + path)) ? "allow " : "deny ");
		}
		return ret.toString().trim();
	}

	/** A rule matches the start of the path and its query; directives are read whatever their case. */
	@Test
	public void rulesMatchThePathFromItsStart() throws Exception {
		RobotsTxt.getInstance().setPattern("rules.example", Arrays.asList("User-agent: *", "Disallow: /private",
				"Disallow: /search?q=", "Allow: /private/open"));
		// In this expectation the Allow of /private/open wins over the Disallow of /private for
		// /private/open/y.
		assertEquals("deny allow allow deny allow", verdicts("rules.example", "/private/x", "/docs/private/x",
				"/private/open/y", "/search?q=crawler", "/search"));

		RobotsTxt.getInstance().setPattern("lower.example", Arrays.asList("user-agent: *", "disallow: /secret"));
		assertEquals("deny allow", verdicts("lower.example", "/secret/1", "/public"));
	}
}
