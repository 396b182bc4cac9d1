/*
 * LargeBitSetNBF guarded by a read-write lock: set marks all hash positions under the write lock,
 * and exist reads each bit under its own short read-lock hold.
 */
package crawler.cache.bloomfilter.concurrent;

import crawler.cache.bloomfilter.LargeBitSetNBF;
import crawler.util.hash.Hash64;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReentrantlockNBF extends LargeBitSetNBF {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public ReentrantlockNBF(int predictDataSize, Hash64[] functions, double fpr) {
		super(predictDataSize, functions, fpr);
	}

	@Override
	public void set(byte[] data) {
		lock.writeLock().lock();
		for (Hash64 h : functions)
			counter.set(h.getValue64(data) % counterWidth);
		lock.writeLock().unlock();
	}

	@Override
	public boolean exist(byte[] data) {
		for (Hash64 h : functions) {
			lock.readLock().lock();
			boolean b = counter.get(h.getValue64(data) % counterWidth);
			lock.readLock().unlock();
			// Testing after release keeps the lock held only for the bit read itself.
			if (!b) return false;
		}
		return true;
	}

}
