package crawler.cache.bloomfilter;

import crawler.util.hash.Hash32;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Implementation of stable bloom filter: every insertion first decrements
 * randomly chosen cells, then sets the hashed cells to the maximum value.
 */
public class StableBloomFilter extends CountingBloomFilter {

	protected final int deleteCounter;

	private Random rand = new Random();

	public StableBloomFilter(int size, Hash32[] functions, double fpr) {
		super(size, functions, fpr);

		// Decrement count from the target rate, k hashes, width m and the maximum cell value 127,
		// which is Byte.MAX_VALUE as written by set.
		double p = Math.pow(1.0 - Math.pow(fpr, 1.0 / functions.length), -1.0 / 127.0);
		p = 1.0 / (p - 1);
		p /= 1.0/functions.length - 1.0/counterWidth;

		// Truncated, then plus one.
		deleteCounter = (int) p + 1;
	}

	protected void declementCounter() {
		int idx;
		Set<Integer> set = new HashSet<>();

		// decay randomly chosen cells, every cell when there are fewer than deleteCounter
		for (int i = 0; i < deleteCounter && i < counterWidth; i++) {
			// Bounded by counterWidth, so a distinct unused index always remains and the retry
			// loop ends.
			idx = rand.nextInt(counterWidth);

			// avoid duplicate
			while (set.contains(idx)) { idx = rand.nextInt(counterWidth); }
			set.add(idx);

			if (counter[idx] != 0)
				counter[idx]--;
		}
	}

	@Override
	public void set(byte[] data) {
		// Decay runs before marking, so the cells of the data just added always end at 127.
		declementCounter();

		for (Hash32 h : functions) {
			int index = h.getValue32(data) % counterWidth;
			counter[index] = Byte.MAX_VALUE;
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
		return "Stable Bloom Filter";
	}

}
