/*
 * Holds named values as crawl data; the constructor copies the given map, so later changes to the
 * caller's map don't show here.
 */
package crawler.data;

import java.util.HashMap;
import java.util.Map;

/** A record of named values. */
public class KeyValueData implements CrawlingData {

	private static final long serialVersionUID = -5112170402906430151L;

	private final HashMap<String, Object> values;

	public KeyValueData(Map<String, Object> values) {
		this.values = new HashMap<String, Object>(values);
	}

	public Object getValue(String name) {
		return values.get(name);
	}
}
