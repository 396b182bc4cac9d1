/*
 * Stable Bloom filter that decays cells in order from a persistent cursor rather than at random.
 */
package crawler.cache.bloomfilter;

import crawler.util.hash.Hash32;

public class StableBloomFilterLight extends StableBloomFilter {

	private int globalCounter = 0;

	public StableBloomFilterLight(int size, Hash32[] hashFunctions, double fpr) {
		super(size, hashFunctions, fpr);
	}

	@Override
	protected void declementCounter() {
		// With width 10, cursor 8 and deleteCounter 3, cells 8, 9 and 0 decay and the cursor ends
		// at 1.
		for (int i = 0; i < deleteCounter; i++) {
			if (counter[globalCounter % counterWidth] != 0)
				counter[globalCounter % counterWidth]--;
			globalCounter = (globalCounter + 1) % counterWidth;
		}
	}

	@Override
	public String toString() {
		return "Stable Bloom Filter Light";
	}
}
