/*
 * Bloom filter keeping a byte counter per cell: set increments the counter at each hash position,
 * and exist answers true when all those counters are nonzero. StableBloomFilter extends it and
 * reuses the counter array.
 */
package crawler.cache.bloomfilter;

import crawler.util.hash.Hash32;

/**
 * Implementation of counting bloom filter.
 */
public class CountingBloomFilter extends AbstractBloomFilter {

	protected byte[] counter;

	private int size;

	public CountingBloomFilter(int size, Hash32[] functions, double fpr) {
		super(size, functions, fpr);
		this.counter = new byte[counterWidth];
		this.size = size;
	}

	@Override
	public void set(byte[] data) {
		for (Hash32 h : functions) {
			int index = h.getValue32(data) % counterWidth;

			// Counters stick at 127 rather than wrapping to negative.
			if (counter[index] != Byte.MAX_VALUE) {// in case of overflow
				counter[index]++;
			}
		}
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash32 h : functions)
			if (counter[h.getValue32(data) % counterWidth] == 0)
				return false;
		return true;
	}

	@Override
	public String toString() {
		return "Counting Bloom Filter";
	}

	@Override
	public void clear() {
		this.counter = new byte[counterWidth];
	}

}
