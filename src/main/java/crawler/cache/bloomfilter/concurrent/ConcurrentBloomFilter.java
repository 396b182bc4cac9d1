/*
 * Bloom filter of long length indexed by 64-bit hashes, storing its bits in a
 * ConcurrentLargeBitSet; set marks each hash position modulo counterWidth and exist checks them,
 * and neither adds locking of its own.
 */
package crawler.cache.bloomfilter.concurrent;

import crawler.cache.bloomfilter.IBloomFilter;
import crawler.util.ConcurrentLargeBitSet;
import crawler.util.LargeBitSet;
import crawler.util.hash.Hash64;

public class ConcurrentBloomFilter implements IBloomFilter {

	/**
	 * Fixed stream identifier, since the filter is Serializable through IBloomFilter.
	 */
	private static final long serialVersionUID = -3218821190089513383L;

	private Hash64[] functions;

	private LargeBitSet counter;

	private final long counterWidth;

	private final long predictDataSize;

	private final double fpr;

	public ConcurrentBloomFilter(long predictDataSize, Hash64[] functions, double maxFPR) {
		this.predictDataSize = predictDataSize;
		this.functions = functions;
		long k = functions.length;
		this.fpr = maxFPR;
		// Same sizing as AbstractBloomFilter but in long and without the extra cell: k=3, n=1000,
		// p=0.01 gives 12364.
		this.counterWidth = (long) (-k * predictDataSize/Math.log(1.0 - Math.pow(maxFPR, 1.0/k)));

		this.counter = new ConcurrentLargeBitSet(counterWidth);
	}

	@Override
	public void set(byte[] data) {
		for (Hash64 h : functions)
			counter.set(h.getValue64(data) % counterWidth);
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash64 h : functions) {
			// One unmarked bit proves absence, so the loop returns early.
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
