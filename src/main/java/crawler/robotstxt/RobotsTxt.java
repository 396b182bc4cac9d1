/*
 * Keeps one process-wide table that maps each lowercased host name to a compiled pair of allow and
 * disallow regexes, and checks URLs against it. setPattern parses robots.txt lines and stores or
 * replaces the pair for a host. isAllowCrawl looks up the URL's host and tests the URL's path and
 * query against that pair. The map is concurrent, so threads sharing the single instance can read
 * and update it at the same time.
 */
package crawler.robotstxt;

import crawler.util.Pair;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class RobotsTxt implements Serializable {
	private static final long serialVersionUID = -2894785566982701486L;
	/**
	 * first holds the allow pattern and second the disallow pattern; either is null when its rule
	 * list was empty.
	 */
	private Map<String, Pair<Pattern, Pattern>> robotstxt;

	private static final RobotsTxt instance = new RobotsTxt();

	private RobotsTxt() {
		robotstxt = new ConcurrentHashMap<String, Pair<Pattern, Pattern>>();
	}

	public static RobotsTxt getInstance() {
		return instance;
	}

	/**
	 * Keys are lowercased both when stored and when looked up, so "Example.COM" and "example.com"
	 * share one entry.
	 */
	private String getKey(String key) {
		return key.toLowerCase();
	}

	public int size() {
		return robotstxt.size();
	}

	public void setPattern(String hostName, List<String> txt) {
		Pair<Pattern, Pattern> pattern = parseRobotsTxt(txt);
		robotstxt.put(getKey(hostName), pattern);
	}

	public void setPattern(URL url, List<String> txt) {
		setPattern(url.getHost(), txt);
	}

	/**
	 * A host with no stored entry is allowed. An allow match wins over a disallow match, whatever
	 * their order in the file: with Allow /a/b and Disallow /a, "/a/b?x=1" is allowed but "/a/c"
	 * is blocked.
	 */
	public boolean isAllowCrawl(URL url) {
		String path = url.getFile(); // the path and its query
		String key = getKey(url.getHost());
		Pair<Pattern, Pattern> pattern = robotstxt.get(key);
		if (pattern == null)
			return true;
		else {
			if (pattern.first != null) {
				if (pattern.first.matcher(path).find())
					return true;
			}
			if (pattern.second != null) {
				if (pattern.second.matcher(path).find())
					return false;
			}
			return true;
		}
	}

	/**
	 * These directive prefixes are matched case-insensitively. A Crawl-delay line is recognised,
	 * but its value is dropped.
	 */
	private final String USER_AGENT = "User-agent:";
	private final String ALLOW = "Allow:";
	private final String DISALLOW = "Disallow:";
	private final String CRAWL_DELAY = "Crawl-delay:";

	private Pair<Pattern, Pattern> parseRobotsTxt(List<String> txt) {
		List<String> allow = new ArrayList<String>();
		List<String> disallow = new ArrayList<String>();

		String line;
		for (int i = 0; i < txt.size(); i++) {
			line = txt.get(i).trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			// Only groups whose User-agent line contains "*" or the agent token checked here are
			// read. The outer loop skips lines outside such groups, including their Allow and
			// Disallow rules.
			if (startsWithIgnoreCase(line, USER_AGENT) && (line.contains("*") || line.contains("ExampleLab-Robot"))) {
				for (i = i + 1; i < txt.size(); i++) {
					line = txt.get(i).trim();
					if (startsWithIgnoreCase(line, ALLOW)) {
						line = line.substring(ALLOW.length()).trim();
						// Only the first space-separated token is kept. An empty value, such as a
						// bare "Disallow:", adds no rule.
						String[] pattern = line.split(" ");
						if (pattern[0].length() > 0)
							allow.add(escape(pattern[0]));
					}
					else if (startsWithIgnoreCase(line, DISALLOW)) {
						line = line.substring(DISALLOW.length()).trim();
						String[] pattern = line.split(" ");
						if (pattern[0].length() > 0)
							disallow.add(escape(pattern[0]));
					}
					else if (startsWithIgnoreCase(line, CRAWL_DELAY)) {
						continue;
					}
					else if (startsWithIgnoreCase(line, USER_AGENT)) {
						// Stepping back one line lets the outer loop re-examine this User-agent
						// line, so a new group starts there if it matches too.
						i--;
						break;
					}
				}
			}
		}
		return Pair.makePair(compilePattern(allow), compilePattern(disallow));
	}

	private boolean startsWithIgnoreCase(String line, String directive) {
		return line.regionMatches(true, 0, directive, 0, directive.length());
	}
	
	private final String escapePattern = "\\+.?{}()[]^-|";

	/**
	 * Turns a robots.txt path into a regex fragment. "*" becomes ".*" and each listed
	 * metacharacter gets a backslash, so "/a-b*.html" becomes "/a\-b.*\.html". "$" and "/" are not
	 * in the list and pass through unchanged.
	 */
	private String escape(String regex) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < regex.length(); i++) {
			char c = regex.charAt(i);
			if (c == '*') {
				ret.append(".");
			}
			else if (contains(escapePattern, c))
				ret.append("\\");
			ret.append(c);
		}
		return ret.toString();
	}

	private boolean contains(String str, char c) {
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == c)
				return true;
		return false;
	}

	/**
	 * Joins the fragments into one anchored alternation, so ["/x", "/y.*"] gives "^(/x|/y.*)".
	 * Because isAllowCrawl uses find(), the anchor limits matches to prefixes of the path. An
	 * empty list gives null.
	 */
	private Pattern compilePattern(List<String> pattern) {
		StringBuilder regex = null;
		if (pattern.size() > 0) {
			regex = new StringBuilder("^("); // a rule matches the start of the path
			regex.append(pattern.get(0));
			for (int i = 1; i < pattern.size(); i++) {
				regex.append("|");
				regex.append(pattern.get(i));
			}
			regex.append(")");
		}
		if (regex == null)
			return null;
		return Pattern.compile(regex.toString());
	}

}
