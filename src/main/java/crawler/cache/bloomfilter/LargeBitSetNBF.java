package crawler.cache.bloomfilter;

import crawler.util.LargeBitSet;
import crawler.util.hash.Hash64;

/**
 * Naive bloom filter using {@link LargeBitSet} as data structure of the
 * counter.
 */
public class LargeBitSetNBF implements IBloomFilter {

	protected Hash64[] functions;

	protected LargeBitSet counter;

	protected final long counterWidth;

	protected final long predictDataSize;

	protected final double fpr;

	/**
	 * Initialized a {@link LargeBitSetNBF}.
	 * @param predictDataSize approximate number of element count
	 * @param functions       hash functions
	 * @param maxFPR          maximum false positive rate
	 */
	public LargeBitSetNBF(long predictDataSize, Hash64[] functions, double maxFPR) {
		this.predictDataSize = predictDataSize;
		this.functions = functions;
		long k = functions.length;
		this.fpr = maxFPR;
		// Same width formula in long arithmetic with 10% headroom and no +1; k=3, n=1000, p=0.01
		// gives 13600 bits. Widths beyond the int range are allowed.
		this.counterWidth = (long) (-k * predictDataSize / Math.log(1.0 - Math.pow(maxFPR, 1.0 / k)) * 1.1);

		this.counter = new LargeBitSet(counterWidth);
	}

	@Override
	public void set(byte[] data) {
		// Each hash sets one bit; two hashes landing on the same bit simply set it twice.
		for (Hash64 h : functions)
			counter.set(h.getValue64(data) % counterWidth);
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash64 h : functions) {
			// Returns on the first clear bit; true only means the data may be present.
			if (!counter.get(h.getValue64(data) % counterWidth))
				return false;
		}
		return true;
	}

	@Override
	public void clear() {
		this.counter.clear();
	}

	@Override
	public long getPredictDataSize() {
		return predictDataSize;
	}

	@Override
	public int getNumOfHashes() {
		return functions.length;
	}

	@Override
	public double getMaxFalsePositive() {
		return fpr;
	}

	@Override
	public long getCounterWidth() {
		return counterWidth;
	}

}
