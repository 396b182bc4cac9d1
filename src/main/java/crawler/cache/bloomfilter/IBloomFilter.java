package crawler.cache.bloomfilter;

import java.io.Serializable;

/**
 * Interface of bloom filters.
 */
public interface IBloomFilter extends Serializable {

	/**
	 * Adds the data to the filter.
	 */
	void set(byte[] data);

	/**
	 * Returns whether the data may have been added to the filter.
	 */
	boolean exist(byte[] data);

	/**
	 * Clear the filter, removing all members.
	 */
	void clear();

	/**
	 * Returns the predicted size of data.
	 *
	 * @return number of data
	 */
	long getPredictDataSize();

	/**
	 * Returns the width of the counter array.
	 *
	 * @return width of the counter array
	 */
	long getCounterWidth();

	/**
	 * Returns the number of hash functions used.
	 *
	 * @return number of hash functions
	 */
	int getNumOfHashes();

	/**
	 * Returns the maximum false positive rate.
	 *
	 * @return maximum false positive rate
	 */
	double getMaxFalsePositive();

}
