/*
 * Guards LargeBitSet with one read-write lock per instance: the overridden set calls take the
 * exclusive write lock, while get calls take the shared read lock, so reads can run together but
 * never during a write.
 */
package crawler.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is the thread safe version of {@link LargeBitSet}.
 *
 */
public class ConcurrentLargeBitSet extends LargeBitSet
{
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock rLock = lock.readLock();
    private ReentrantReadWriteLock.WriteLock wLock = lock.writeLock();

    /**
     * See {@link LargeBitSet}.
     */
    public ConcurrentLargeBitSet(long size)
    {
        super(size);
    }

    /**
     * See {@link LargeBitSet}.
     */
    @Override
    public void set(long index, boolean value)
    {
        wLock.lock();
        try {
            super.set(index, value);
        } finally {
            wLock.unlock();
        }
    }

    /**
     * See {@link LargeBitSet}.
     */
    @Override
    public void set(long begin, long end, boolean value)
    {
        wLock.lock();
        try {
            // The inherited range loop calls the overridden single-bit set for each index,
            // entering the write lock again each time; this works because the write lock is
            // reentrant.
            super.set(begin, end, value);
        } finally {
            wLock.unlock();
        }
    }

    /**
     * See {@link LargeBitSet}.
     */
    @Override
    public boolean get(long index)
    {
        rLock.lock();
        boolean ret;
        try {
            ret = super.get(index);
        } finally {
            rLock.unlock();
        }
        return ret;
    }
}
