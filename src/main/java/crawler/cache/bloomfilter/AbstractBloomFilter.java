/*
 * Stores the settings shared by the 32-bit-hash filters and derives from them the cell count that
 * subclasses size and index their storage with.
 */
package crawler.cache.bloomfilter;

import crawler.util.hash.Hash32;

public abstract class AbstractBloomFilter implements IBloomFilter {

	protected final int predictDataSize;

	protected final int counterWidth;

	protected final double fpr;

	protected Hash32[] functions;

	protected AbstractBloomFilter(int predictDataSize, Hash32[] functions, double maxFPR) {
		this.predictDataSize = predictDataSize;
		this.functions = functions;
		int k = functions.length;
		this.fpr = maxFPR;
		// m = -k·n / ln(1 - p^(1/k)), truncated, plus one; k=3, n=1000, p=0.01 gives 3000 /
		// 0.2426, so 12365 cells.
		this.counterWidth = (int) (-k * predictDataSize/ Math.log(1.0 - Math.pow(maxFPR, 1.0 / k))) + 1;
	}

	@Override
	public long getPredictDataSize() {
		return predictDataSize;
	}

	@Override
	public long getCounterWidth() {
		return counterWidth;
	}

	@Override
	public int getNumOfHashes() {
		return functions.length;
	}

	@Override
	public double getMaxFalsePositive() {
		return fpr;
	}

}
