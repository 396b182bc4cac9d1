/*
 * Checks that a stable bloom filter forgets elements that stop being inserted, at a small size and
 * at a large size.
 */
package crawler.cache.bloomfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import crawler.util.hash.Hash32;
import crawler.util.hash.MurmurHash2;

import org.junit.Test;

public class StableBloomFilterTest {

	/**
	 * Builds k functions that differ only in their seed, which is XORed into the first byte of a
	 * copy of the data, so the caller's array is not changed and empty data would fail. The mask
	 * keeps each value non-negative.
	 */
	private static Hash32[] functions(int k) {
		Hash32[] ret = new Hash32[k];
		for (int i = 0; i < k; i++) {
			final byte seed = (byte) i;
			ret[i] = data -> {
				byte[] seeded = data.clone();
				seeded[0] ^= seed;
				return new MurmurHash2().getValue32(seeded) & Integer.MAX_VALUE;
			};
		}
		return ret;
	}

	/** An element that is not inserted again decays out of the filter, whatever cells it was hashed to. */
	@Test(timeout = 60000)
	public void oldElementsDecay() {
		for (int size : new int[] { 100, 10000 }) {
			StableBloomFilter filter = new StableBloomFilter(size, functions(3), 0.01);
			for (int i = 0; i < 50; i++) {
				filter.set(("http://old.example/" + i).getBytes());
			}
			// 15000 inserts of one other URL give the filter's decay many rounds to clear the 50
			// old elements.
			for (int i = 0; i < 15000; i++) {
				filter.set("http://new.example/".getBytes());
			}
			for (int i = 0; i < 50; i++) {
				assertFalse(filter.exist(("http://old.example/" + i).getBytes()));
			}
			assertTrue(filter.exist("http://new.example/".getBytes()));
		}
	}
}
