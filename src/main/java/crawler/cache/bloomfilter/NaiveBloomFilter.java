/*
 * Classic Bloom filter with one boolean per cell, sized to counterWidth from the shared settings;
 * set marks each hashed cell and exist requires all of them marked.
 */
package crawler.cache.bloomfilter;

import crawler.util.hash.Hash32;

public class NaiveBloomFilter extends AbstractBloomFilter {

	protected boolean[] counter;

	public NaiveBloomFilter(int predictDataSize, Hash32[] functions, double fpr) {
		super(predictDataSize, functions, fpr);
		this.counter = new boolean[counterWidth];
	}

	@Override
	public void set(byte[] data) {
		for (Hash32 h : functions)
			counter[h.getValue32(data) % counterWidth] = true;
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash32 h : functions)
			if (!counter[h.getValue32(data) % counterWidth])
				return false;
		return true;
	}

	@Override
	public String toString() {
		return "Naive Bloom Filter";
	}

	@Override
	public void clear() {
		// Clears by allocating a fresh all-false array instead of resetting cells.
		this.counter = new boolean[counterWidth];
	}

}
