/*
 * Traces the eviction order of LRUSet with a capacity of 2.
 */
package crawler.cache.lru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUSetTest {

	@Test
	public void evictsTheLeastRecentlyUsed() {
		LRUSet<String> set = new LRUSet<String>(2);
		assertNull(set.putAndGetRemoved("a"));
		assertNull(set.putAndGetRemoved("b"));
		// The hit on "a" leaves "b" as the eldest entry, so putting "c" evicts "b" and then
		// putting "d" evicts "a".
		set.contains("a");
		assertEquals("b", set.putAndGetRemoved("c"));
		assertEquals("a", set.putAndGetRemoved("d"));
		assertEquals(false, set.contains("a"));
	}
}
