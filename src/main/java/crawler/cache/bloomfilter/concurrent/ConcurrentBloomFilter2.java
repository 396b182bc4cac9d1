/*
 * LargeBitSetNBF guarded by a read-write lock: set marks all hash positions under one hold of the
 * write lock.
 */
package crawler.cache.bloomfilter.concurrent;

import crawler.cache.bloomfilter.LargeBitSetNBF;
import crawler.util.hash.Hash64;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConcurrentBloomFilter2 extends LargeBitSetNBF {

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rLock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wLock = lock.writeLock();

	public ConcurrentBloomFilter2(int predictDataSize, Hash64[] functions, double maxFPR) {
		super(predictDataSize, functions, maxFPR);
	}

	@Override
	public void set(byte[] data) {
		wLock.lock();
		try {
			for (Hash64 h : functions)
				counter.set(h.getValue64(data) % counterWidth);
		} finally {
			wLock.unlock();
		}
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash64 h : functions) {
			// The read lock is taken per probe, so a writer can run between two probes of one
			// query; returning inside try still releases it through finally.
			rLock.lock();
			try {
				if (!counter.get(h.getValue64(data) % counterWidth))
					return false;
			} finally {
				rLock.unlock();
			}
		}
		return true;
	}

}
