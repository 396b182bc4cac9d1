/*
 * Holds a URL string with the host and protocol that java.net.URL parsed from it once at
 * construction, plus a changeable option. A string URL cannot parse throws MalformedURLException,
 * so every instance has passed that parse.
 */
package crawler.data;

import java.net.MalformedURLException;
import java.net.URL;

/** A URL to crawl, with an option: the crawl depth, an id, or the record it came from. */
public class URLString implements CrawlingData {

	private static final long serialVersionUID = 6019637433046946839L;

	private final String url;
	private final String host;
	private final String protocol;
	private Object option;

	public URLString(String url) throws MalformedURLException {
		this(url, null);
	}

	public URLString(String url, Object option) throws MalformedURLException {
		URL parsed = new URL(url);
		this.url = url;
		this.host = parsed.getHost();
		this.protocol = parsed.getProtocol();
		this.option = option;
	}

	/**
	 * Copies all four fields without parsing again, and shares the same option object.
	 */
	protected URLString(URLString other) {
		this.url = other.url;
		this.host = other.host;
		this.protocol = other.protocol;
		this.option = other.option;
	}

	public String getURL() {
		return url;
	}

	public String getHost() {
		return host;
	}

	public String getProtocol() {
		return protocol;
	}

	public Object getOption() {
		return option;
	}

	public void setOption(Object option) {
		this.option = option;
	}

	@Override
	public String toString() {
		return url;
	}
}
