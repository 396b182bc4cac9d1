/*
 * Bloom filter over a java.util.BitSet: set marks the bit at each hash value modulo counterWidth,
 * and exist reports true only when every such bit is marked.
 */
package crawler.cache.bloomfilter;

import crawler.util.hash.Hash32;

import java.util.BitSet;

/**
 * Quick and dirty implementation of bloom filter using Java native BitSet.
 */
public class BitSetNaiveBF extends AbstractBloomFilter {

	private BitSet counter;

	public BitSetNaiveBF(int size, Hash32[] functions, double fpr) {
		super(size, functions, fpr);
		this.counter = new BitSet(size);
	}

	@Override
	public void set(byte[] data) {
		for (Hash32 h : functions)
			counter.set(h.getValue32(data) % counterWidth);
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash32 h : functions) {
			// Stops at the first unmarked bit, since then the data was surely never added.
			if (!counter.get(h.getValue32(data) % counterWidth))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Naive Bloom Filter";
	}

	@Override
	public void clear() {
		counter.clear();
	}

}
