package crawler.cache.hattrie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class HatTrieArrayMapTest {

	private static byte[] value(int i) {
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	/** Bursting a bucket of host names that share a prefix keeps every name, the prefix itself too. */
	@Test
	public void burstKeepsEveryKey() {
		HatTrieArrayMap map = new HatTrieArrayMap(4);
		// "ab" is itself a key and also the prefix of all 20000 others, so it must survive the
		// bursts.
		map.put("ab".getBytes(), value(-1));
		for (int i = 0; i < 20000; i++) {
			map.put(("ab" + i).getBytes(), value(i));
		}
		assertArrayEquals(value(-1), map.get("ab".getBytes()));
		// Shares the "ab" prefix but was never put, so it must stay absent.
		assertNull(map.get("abb".getBytes()));
		for (int i = 0; i < 20000; i++) {
			assertArrayEquals(value(i), map.get(("ab" + i).getBytes()));
		}
	}
}
