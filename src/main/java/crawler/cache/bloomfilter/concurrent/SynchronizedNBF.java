/*
 * LargeBitSetNBF that serializes access by synchronizing on the counter object: set holds the
 * monitor for all positions, exist for one bit at a time.
 */
package crawler.cache.bloomfilter.concurrent;

import crawler.cache.bloomfilter.LargeBitSetNBF;
import crawler.util.hash.Hash64;

public class SynchronizedNBF extends LargeBitSetNBF {

	public SynchronizedNBF(int predictDataSize, Hash64[] functions, double maxFPR) {
		super(predictDataSize, functions, maxFPR);
	}

	@Override
	public void set(byte[] data) {
		synchronized (counter) {
			for (Hash64 h : functions)
				counter.set(h.getValue64(data) % counterWidth);
		}
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash64 h : functions) {
			boolean isSet = false;
			synchronized (counter) {
				isSet = counter.get(h.getValue64(data) % counterWidth);
			}
			// An unset bit ends the query as absent.
			if (!isSet) return false;
		}
		return true;
	}
}
