/*
 * Implements a concurrent HAT-trie map from byte-array keys to byte-array values of one fixed
 * length. Trie nodes and buckets are packed into large byte arrays, and key-value data lives in
 * CompressedAsciiArray objects; all three are addressed by integer ids. putget turns key bytes
 * into codes through the coder and walks trie nodes from root 1 until the key runs out, a child
 * slot is empty, or the slot names a bucket (stored negated). The rest of the key is then hashed
 * into one of the bucket's 1024 slots. Once a bucket's count reaches the burst threshold, burst
 * either splits its code range or hangs it under new trie nodes. Every operation holds the read
 * side of one map-wide lock, whose write side is taken only to grow storage; striped locks,
 * per-node serial numbers and monitors coordinate the rest.
 */
package crawler.cache.hattrie;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keys are matched by content, byte by byte through the trie, not by array identity. So a fresh
 * array with equal bytes finds the same entry.
 */
public class HatTrieArrayMap implements Map<byte[], byte[]>, Serializable
{
    private static final long serialVersionUID = -4483328241825302357L;
    
    /**
     * Selects the branch taken inside putget. GET never allocates or bursts, while PUT may create
     * trie nodes, buckets and arrays.
     */
    private enum SEARCHMODE
    {
        PUT, GET, REMOVE
    }

    private final int           TRIE_NODE_HEADER_LENGTH = 12;       // 12Byte = 8Byte Serial Num + 4Byte Ascii Array Id
    private final int           TRIE_NODE_SERIAL_LENGTH = 8;        // 8Byte Serial Num
    private final int           TRIE_NODE_INDEX_LENGTH  = 4;        // 4Byte Bucket Id or Trie Id
    /**
     * Bytes per trie node: the 12-byte header, then one 4-byte big-endian child slot per code. A
     * slot holds a positive child node id, a negated bucket id, or 0 when the code has nothing.
     * Header bytes 8 to 11 hold the node's internal key-value array id, or 0 if it has none.
     */
    private final int           TRIE_NODE_BYTE_LENGTH;
    private final int           TRIE_ARRAY_BYTE_SIZE    = 0x1000000;
    /**
     * Nodes per 16 MiB array, rounded down to a multiple of 128 so every allocator group and lock
     * stripe lies inside one array. For a 64-code alphabet a node takes 268 bytes, 16777216 / 268
     * gives 62601, and dropping 62601 % 128 = 9 leaves 62592.
     */
    private final int           TRIE_NODE_PER_ARRAY;
    /**
     * The allocator tracks ids in runs of this many. Allocation scans a run's ids one by one for a
     * free one.
     */
    private final int           TRIE_NODE_BITMAP_GRANULARITY = 128;
    /**
     * One ReentrantReadWriteLock guards each run of 128 consecutive node ids, so unrelated nodes
     * in the same run share a lock.
     */
    private final int           TRIE_NODE_LOCK_GRANULARITY = 128;
                                
    /**
     * Each slot of a bucket holds a 4Byte key-value array id (0 means an empty slot).
     */
    private final int           BUCKET_INDEX_LENGTH     = 4;
    /**
     * The first data of bucket is a flags word.
     * bit 0: 1 --> Used Bucket, 0 --> Unused Bucket
     * bit 1: 1 --> Pure Bucket, 0 --> Hybrid Bucket
     */
    private final int           BUCKET_HEADER_LENGTH    = 4;
    /**
     * 1024 slots of 4 bytes plus the 4-byte flags word, which is 4100 bytes per bucket.
     */
    private final int           BUCKET_BYTE_LENGTH;
    private final int           BUCKET_ARRAY_BYTE_SIZE  = 0x1000000;
    /**
     * 16777216 / 4100 = 4092 buckets fit in one array. Dropping 4092 % 128 = 124 leaves 3968, a
     * multiple of the group and lock sizes.
     */
    private final int           BUCKET_PER_ARRAY;
    private final int           BUCKET_BITMAP_GRANULARITY = 128;
    private final int           BUCKET_LOCK_GRANULARITY = 128;

    private final int           KV_BITMAP_GRANULARITY   = 128;
    /**
     * Each key-value array of references holds 1,048,576 ids, which is 8192 allocator groups of
     * 128.
     */
    private final int           KV_PER_ARRAY            = 0x100000;
                                                            
    /**
     * Must stay a power of two, because getHashedSlotNumber masks the hash with NUM_HASH_SLOT_MASK
     * rather than taking a remainder.
     */
    private final int           NUM_HASH_SLOT           = 1024;
    private final int           NUM_HASH_SLOT_MASK      = NUM_HASH_SLOT - 1;

    /**
     * An insert that brings a bucket's count to this value or above triggers a burst attempt.
     */
    private final int           BURST_THRESHOLD         = 16384;
    private final double        SPLIT_POIT              = 0.75;

    /**
     * Trie storage in 16 MiB chunks. The outer array is replaced, never resized in place, and only
     * under the write side of bigLock, so readers holding the read side always index a stable
     * outer array.
     */
    private byte[][]                            trieNode;
    private BitmapMemoryAllocator               trieAllocator;
    /**
     * Starts at 1, so every allocated node has a non-zero serial while a zeroed free node reads 0.
     * Each change to a node's slots stores a new value, which lets a thread detect a change made
     * between dropping a read lock and taking a write lock.
     */
    private AtomicLong                          trieNodeNextSerial = new AtomicLong(1);
    /**
     * Lock stripes indexed by [chunk][offset within chunk / 128], grown alongside trieNode.
     */
    private ReentrantReadWriteLock [][]         trieLock;
    
    /**
     * Bucket storage: a flags word, then 1024 slot ids of key-value arrays, where 0 means an empty
     * slot.
     */
    private byte[][]                            bucketNode;
    private BitmapMemoryAllocator               bucketAllocator;
    private ReentrantReadWriteLock [][]         bucketLock;
    /**
     * Per-bucket entry counts, indexed by chunk and id % BUCKET_PER_ARRAY. They are kept apart
     * from the bucket bytes so puts can bump them atomically while holding only a read lock.
     */
    private AtomicIntegerArray []               bucketCounter;

    /**
     * CompressedAsciiArray objects addressed by key-value id. A null reference marks a free id,
     * and the allocators look for exactly that.
     */
    private CompressedAsciiArray[][]            keyvalues;
    private BitmapMemoryAllocator               kvAllocator;

    /**
     * Number of codes the coder maps key bytes onto, which is also the number of child slots per
     * trie node.
     */
    private final int           CODE_COUNT;
    /**
     * Every stored value must have exactly this many bytes. put and putAll reject other lengths,
     * and reads ask the arrays for this many bytes.
     */
    private final int           VALUE_LENGTH;
    private final IHatTrieCoder encoding;

    /**
     * A fair lock. Every get or put holds its read side throughout, and its write side is held
     * only while a storage array is grown.
     */
    private final ReentrantReadWriteLock bigLock = new ReentrantReadWriteLock(true);
    /**
     * Counts keys inserted without a previous value; size returns it.
     */
    private AtomicInteger       numElements = new AtomicInteger();
    /**
     * Number of puts in progress, used to scale the free capacity preAllocateFreeNode insists on
     * before a put proceeds.
     */
    private AtomicInteger       puttingThreads = new AtomicInteger();
    
    public HatTrieArrayMap(int valueLength)
    {
        this(new UrlCompressCoding(), valueLength);
    }

    /**
     * The sizes must be computed before the allocators, which get one group per 128 ids of a chunk
     * (31 for buckets, 8192 for key-value ids). arrayInitialize runs last because it allocates
     * through them.
     */
    HatTrieArrayMap(IHatTrieCoder encoding, int valueLength)
    {
        this.encoding = encoding;
        this.CODE_COUNT = encoding.getAlphabetCount();
        this.TRIE_NODE_BYTE_LENGTH = TRIE_NODE_HEADER_LENGTH + encoding.getAlphabetCount() * TRIE_NODE_INDEX_LENGTH;
        this.TRIE_NODE_PER_ARRAY = TRIE_ARRAY_BYTE_SIZE/TRIE_NODE_BYTE_LENGTH - TRIE_ARRAY_BYTE_SIZE/TRIE_NODE_BYTE_LENGTH%TRIE_NODE_BITMAP_GRANULARITY;

        this.BUCKET_BYTE_LENGTH = (NUM_HASH_SLOT) * (BUCKET_INDEX_LENGTH) + BUCKET_HEADER_LENGTH;
        this.BUCKET_PER_ARRAY = BUCKET_ARRAY_BYTE_SIZE / BUCKET_BYTE_LENGTH - (BUCKET_ARRAY_BYTE_SIZE / BUCKET_BYTE_LENGTH) % BUCKET_BITMAP_GRANULARITY;

        trieAllocator = new BitmapMemoryAllocator((int)Math.ceil(TRIE_NODE_PER_ARRAY / (double) TRIE_NODE_BITMAP_GRANULARITY));
        bucketAllocator = new BitmapMemoryAllocator((int)Math.ceil((BUCKET_PER_ARRAY) / (double) BUCKET_BITMAP_GRANULARITY));
        kvAllocator = new BitmapMemoryAllocator((int)Math.ceil(KV_PER_ARRAY / (double) KV_BITMAP_GRANULARITY));

        this.VALUE_LENGTH = valueLength;

        arrayInitialize();
    }

    /**
     * Reserves id 0 in all three id spaces, since 0 means empty in child slots, bucket slots and
     * the internal array field, and a bucket id 0 negated would read as empty. The root node and
     * its hybrid bucket covering every code therefore come out as id 1, which the asserts check.
     */
    private void arrayInitialize()
    {
        this.trieNode = new byte[1][TRIE_ARRAY_BYTE_SIZE];
        this.trieLock = new ReentrantReadWriteLock[1][TRIE_NODE_PER_ARRAY/TRIE_NODE_LOCK_GRANULARITY];
        for(int i=0;i<trieLock[0].length;i++)
        {
            trieLock[0][i] = new ReentrantReadWriteLock();
        }

        this.bucketNode = new byte[1][BUCKET_ARRAY_BYTE_SIZE];
        this.bucketLock = new ReentrantReadWriteLock[1][BUCKET_PER_ARRAY/BUCKET_LOCK_GRANULARITY];
        for(int i=0;i<bucketLock[0].length;i++)
        {
            bucketLock[0][i] = new ReentrantReadWriteLock();
        }
        this.bucketCounter = new AtomicIntegerArray[1];
        this.bucketCounter[0] = new AtomicIntegerArray(BUCKET_PER_ARRAY);
        
        this.keyvalues = new CompressedAsciiArray[1][KV_PER_ARRAY];

        // Serial -1 makes node 0 look allocated, so allocateNewTrie never hands it out.
        assignLongValue(trieNode[0], 0, -1);
        // The first bucket is reserved
        assignIntValue(bucketNode[0], 0, 1);
        // The first Ascii Array is reserved
        keyvalues[0][0] = new CompressedAsciiArray();

        int rootTrieId = allocateNewTrie();
        assert rootTrieId == 1;
        int rootBucketId = allocateBucket(rootTrieId, 0, CODE_COUNT - 1, true);
        assert rootBucketId == 1;
    }

    @Override
    public void clear()
    {
        throw new RuntimeException("This method is not implemented.");
    }

    /**
     * Runs a GET lookup and reports whether a value came back. A key that is not a byte[] fails
     * with ClassCastException from the cast.
     */
    @Override
    public boolean containsKey(Object key)
    {
        if (putget((byte[]) key, null, SEARCHMODE.GET) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean containsValue(Object value)
    {
        throw new RuntimeException("This method is not implemented.");
    }

    @Override
    public Set<Entry<byte[], byte[]>> entrySet()
    {
        throw new RuntimeException("This method is not implemented.");
    }

    @Override
    public byte[] get(Object key)
    {
        // Returns the stored value or null. Null and empty keys are rejected with
        // IllegalArgumentException inside putget.
        return putget((byte[]) key, null, SEARCHMODE.GET);
    }

    @Override
    public boolean isEmpty()
    {
        if(size() == 0)
            return true;
        else
            return false;
    }

    @Override
    public Set<byte[]> keySet()
    {
        throw new RuntimeException("This method is not implemented.");
    }

    /**
     * The length is checked before any lock is taken. The previous value is returned, or null when
     * the key was new.
     */
    @Override
    public byte[] put(byte[] key, byte[] value)
    {
        if(value.length != VALUE_LENGTH)
            throw new IllegalArgumentException("The value length is " + value.length + ". It must be " + VALUE_LENGTH + " as you specified.");

        return putget(key, value, SEARCHMODE.PUT);
    }

    /**
     * Each entry is checked just before it is stored, so an entry with a bad value length throws
     * after the earlier entries are already in the map.
     */
    @Override
    public void putAll(Map<? extends byte[], ? extends byte[]> m)
    {
        Iterator<?> iter = m.entrySet().iterator();
        
        while(iter.hasNext())
        {
            Entry<?, ?> entry = (Entry<?,?>)iter.next();
            byte[] value = (byte[])entry.getValue();
            if(value.length != VALUE_LENGTH)
                throw new IllegalArgumentException("The value length is " + value.length + ". It must be " + VALUE_LENGTH + " as you specified.");
    
            putget((byte[]) entry.getKey(), value, SEARCHMODE.PUT);
        }
    }

    @Override
    public byte[] remove(Object key)
    {
        throw new RuntimeException("This method is not implemented.");
    }

    @Override
    public int size()
    {
        // Counts only inserts that found no previous value; replacing a value leaves it unchanged.
        return numElements.get();
    }

    @Override
    public Collection<byte[]> values()
    {
        throw new RuntimeException("This method is not implemented.");
    }

    /**
     * Picks the stripe for a node. The lock getters below follow the same pattern; for example,
     * bucket id 5000 with 3968 buckets per array maps to chunk 1, offset 1032, stripe 1032 / 128 =
     * 8.
     */
    private ReentrantReadWriteLock.ReadLock getTrieNodeReadLock(int trieNodeId)
    {
        return trieLock[trieNodeId/TRIE_NODE_PER_ARRAY][trieNodeId%TRIE_NODE_PER_ARRAY/TRIE_NODE_LOCK_GRANULARITY].readLock();
    }

    private ReentrantReadWriteLock.WriteLock getTrieNodeWriteLock(int trieNodeId)
    {
        return trieLock[trieNodeId/TRIE_NODE_PER_ARRAY][trieNodeId%TRIE_NODE_PER_ARRAY/TRIE_NODE_LOCK_GRANULARITY].writeLock();
    }

    private ReentrantReadWriteLock.ReadLock getBucketReadLock(int bucketNodeId)
    {
        return bucketLock[bucketNodeId/BUCKET_PER_ARRAY][bucketNodeId%BUCKET_PER_ARRAY/BUCKET_LOCK_GRANULARITY].readLock();
    }

    private ReentrantReadWriteLock.WriteLock getBucketWriteLock(int bucketNodeId)
    {
        return bucketLock[bucketNodeId/BUCKET_PER_ARRAY][bucketNodeId%BUCKET_PER_ARRAY/BUCKET_LOCK_GRANULARITY].writeLock();
    }

    private int getTrieArrayNumber(int trieNodeId)
    {
        return trieNodeId / TRIE_NODE_PER_ARRAY;
    }

    /**
     * Byte offset of a node inside its chunk. The bucket and key-value helpers below split ids the
     * same way; key-value id 1048577 is chunk 1, index 1.
     */
    private int getTrieArrayOffset(int trieNodeId)
    {
        return (trieNodeId % TRIE_NODE_PER_ARRAY) * TRIE_NODE_BYTE_LENGTH;
    }

    private int getBucketArrayNumber(int bucketNodeId)
    {
        return bucketNodeId / BUCKET_PER_ARRAY;
    }

    private int getBucketArrayOffset(int bucketNodeId)
    {
        return (bucketNodeId % BUCKET_PER_ARRAY) * BUCKET_BYTE_LENGTH;
    }

    private int getAsciiArrayNumber(int arrayNodeId)
    {
        return arrayNodeId / KV_PER_ARRAY;
    }

    private int getAsciiArrayOffset(int arrayNodeId)
    {
        return arrayNodeId % KV_PER_ARRAY;
    }

    /**
     * A djb2-style hash, h = h * 33 + b over signed bytes from offset to the end, keeping the low
     * 10 bits. For one byte 97 at offset 0: 5381 * 33 + 97 = 177670, and 177670 & 1023 = 518.
     * Callers must hash from the same offset the suffix is stored from, or a lookup lands in the
     * wrong slot.
     */
    private int getHashedSlotNumber(byte[] key, int offset)
    {
        int hash = 5381;
        for (int i = offset; i < key.length; i++)
        {
            hash = (hash << 5) + hash + key[i];
        }
        return hash & NUM_HASH_SLOT_MASK;
    }

    private long getTrieNodeSerial(int trieNodeId)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);
        return getLongValue(trieNode[arrayNumber], arrayOffset);
    }

    private CompressedAsciiArray getKeyValueData(int kvId)
    {
        int arrayNumber = getAsciiArrayNumber(kvId);
        int arrayOffset = getAsciiArrayOffset(kvId);
        return keyvalues[arrayNumber][arrayOffset];
    }

    /**
     * Marks the group available and clears the reference inside one kvAllocator monitor.
     * Allocation scans under that same monitor, so it sees both changes together.
     */
    private void freeKeyValue(int kvId)
    {
        int arrayNumber = getAsciiArrayNumber(kvId);
        int arrayOffset = getAsciiArrayOffset(kvId);
        
        final int groupId = kvId/KV_BITMAP_GRANULARITY;

        synchronized(kvAllocator)
        {
            kvAllocator.setGroupAvailable(groupId);
            keyvalues[arrayNumber][arrayOffset] = null;
        }
    }

    /**
     * Returns the key-value id in a slot, where 0 means the slot is empty.
     */
    private int getKeyValueId(int bucketNodeId, int slotNumber)
    {
        int arrayNumber = getBucketArrayNumber(bucketNodeId);
        int arrayOffset = getBucketArrayOffset(bucketNodeId);
        return getIntValue(bucketNode[arrayNumber], arrayOffset + BUCKET_HEADER_LENGTH + BUCKET_INDEX_LENGTH * slotNumber);
    }

    /**
     * Runs under bigLock's write side and grows only if the length still equals what the caller
     * saw. When two threads both saw a shortage, the second to get the write lock finds the array
     * already grown and does nothing. Only the outer reference array is copied; existing chunks
     * are kept.
     */
    private void expandTrieArrays(int oldLength)
    {
        if(trieNode.length == oldLength)
        {
            trieNode = Arrays.copyOf(trieNode, trieNode.length + 1);
            trieNode[trieNode.length - 1] = new byte[TRIE_ARRAY_BYTE_SIZE];
    
            trieAllocator.expandArray();
    
            trieLock = Arrays.copyOf(trieLock, trieLock.length+1);
            trieLock[trieLock.length-1] = new ReentrantReadWriteLock[TRIE_NODE_PER_ARRAY/TRIE_NODE_LOCK_GRANULARITY];
            for(int i=0;i<trieLock[trieLock.length-1].length;i++)
            {
                trieLock[trieLock.length-1][i] = new ReentrantReadWriteLock();
            }
        }
    }
    
    /**
     * Same pattern as expandTrieArrays, and a counter array is added too, so counter chunks and
     * bucket chunks stay in step.
     */
    private void expandBucketArrays(int oldLength)
    {
        if(bucketNode.length == oldLength)
        {
            bucketNode = Arrays.copyOf(bucketNode, bucketNode.length + 1);
            bucketNode[bucketNode.length - 1] = new byte[BUCKET_ARRAY_BYTE_SIZE];
    
            bucketAllocator.expandArray();
    
            bucketLock = Arrays.copyOf(bucketLock, bucketLock.length+1);
            bucketLock[bucketLock.length-1] = new ReentrantReadWriteLock[BUCKET_PER_ARRAY/BUCKET_LOCK_GRANULARITY];
            for(int i=0;i<bucketLock[bucketLock.length-1].length;i++)
            {
                bucketLock[bucketLock.length-1][i] = new ReentrantReadWriteLock();
            }

            bucketCounter = Arrays.copyOf(bucketCounter, bucketCounter.length+1);
            bucketCounter[bucketCounter.length-1] = new AtomicIntegerArray(BUCKET_PER_ARRAY);
        }
    }
    
    /**
     * Same length check as the other expand methods. The new chunk starts all null, which means
     * all free.
     */
    private void expandKVArrays(int oldLength)
    {
        if(keyvalues.length == oldLength)
        {
            keyvalues = Arrays.copyOf(keyvalues, keyvalues.length+1);
            keyvalues[keyvalues.length-1] = new CompressedAsciiArray[KV_PER_ARRAY];

            kvAllocator.expandArray();
        }
    }
    

    /**
     * A bucket occupies a contiguous run of codes in its node. Scanning upward for the slot equal
     * to -bucketId therefore finds the first code of the run, and a missing bucket throws
     * AssertionError.
     */
    private int getBucketLeftCode(int trieNodeId, int bucketId)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);

        for (int i = 0; i < CODE_COUNT; i++)
        {
            if (getIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH + i * TRIE_NODE_INDEX_LENGTH) == -bucketId)
            {
                return i;
            }
        }

        throw new AssertionError("This trie does not have the bucket. This is a bug.");
    }

    /**
     * Mirror of getBucketLeftCode: scanning downward finds the last code of the bucket's run.
     */
    private int getBucketRightCode(int trieNodeId, int bucketId)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);

        for (int i = CODE_COUNT - 1; i >= 0; i--)
        {
            if (getIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH + i * TRIE_NODE_INDEX_LENGTH) == -bucketId)
            {
                return i;
            }
        }

        throw new AssertionError("This trie does not have the bucket. This is a bug.");

    }

    /**
     * Writes -bucketId into codes startCode through endCode inclusive. It then gives the node a
     * new serial so a put holding a stale serial retries.
     */
    private void assignBucket(int trieNodeId, int startCode, int endCode, int bucketId)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);

        for (int i = startCode; i <= endCode; i++)
        {
            assignIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH + i * TRIE_NODE_INDEX_LENGTH, -bucketId);
        }

        assignLongValue(trieNode[arrayNumber], arrayOffset, trieNodeNextSerial.getAndIncrement());
    }

    /**
     * Zeros the child slots and internal array id. The non-zero serial written last also marks the
     * node as taken for allocateNewTrie.
     */
    private void initializeTrie(int newTrieId)
    {
        final int arrayNumber = getTrieArrayNumber(newTrieId);
        final int arrayOffset = getTrieArrayOffset(newTrieId);

        Arrays.fill(trieNode[arrayNumber], arrayOffset, arrayOffset + TRIE_NODE_BYTE_LENGTH, (byte) 0);
        assignLongValue(trieNode[arrayNumber], arrayOffset, trieNodeNextSerial.getAndIncrement());
    }

    /**
     * @return new Trie's TrieNodeId
     */
    private int allocateNewTrie()
    {
        // Asks for a group and takes the first node in it whose serial is 0. If none is found, the
        // group is marked full and another is requested. A -1 group throws AssertionError, because
        // storage only grows in preAllocateFreeNode before the put begins.
        synchronized(trieAllocator)
        {
            while (true)
            {
                final int newTrieGroup = trieAllocator.nextFreeObjectGroup();
                if (newTrieGroup == -1)
                {
                    throw new AssertionError("There is no free trie. This is a bug");
                }
                else
                {
                    for (int i = 0; i < TRIE_NODE_BITMAP_GRANULARITY; i++)
                    {
                        final int candidateTrieId = newTrieGroup * TRIE_NODE_BITMAP_GRANULARITY + i;
                        final long serial = getTrieNodeSerial(candidateTrieId);
                        if(serial == 0L)
                        {
                            initializeTrie(candidateTrieId);
                            return candidateTrieId;
                        }
                    }
                    // New Trie Node Id is not found in the selected Group. (It means a false positive.)
                    // Set the full flag for selected group.
                    trieAllocator.setCurrentGroupFull();
                }
            }
        }
    }

    /**
     * Overwrites whatever the slot held, such as a bucket pointer during burstPureBucket, with the
     * new child. The parent then gets a fresh serial.
     */
    private int assignNewTrie(int trieNodeId, int code)
    {
        int newTrieId = allocateNewTrie();
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);

        assignIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH + code * TRIE_NODE_INDEX_LENGTH, newTrieId);
        assignLongValue(trieNode[arrayNumber], arrayOffset, trieNodeNextSerial.getAndIncrement());

        return newTrieId;
    }

    private int getNextNodeId(int trieNodeId, int code)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);
        return getIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH + TRIE_NODE_INDEX_LENGTH * code);
    }

    /**
     * Finds the first bucket in a free group whose used bit is clear. Its count is reset to 0
     * because counters are not cleared when a bucket is freed.
     */
    private int allocateBucket(boolean hybrid)
    {
        int candidateBucketId = 0;
        synchronized(bucketAllocator)
        {
            while (true)
            {
                final int newBucketGroup = bucketAllocator.nextFreeObjectGroup();
                if (newBucketGroup == -1)
                {
                    throw new AssertionError("There is no free bucket. This is a bug");
                }
        
                for (int i = 0; i < BUCKET_BITMAP_GRANULARITY; i++)
                {
                    candidateBucketId = newBucketGroup * BUCKET_BITMAP_GRANULARITY + i;
                    if (!isUsedBucket(candidateBucketId))
                    {
                        initializeBucket(candidateBucketId, hybrid);
                        setBucketSize(candidateBucketId, 0);
                        return candidateBucketId;
                    }
                }
                // New Bucket Node Id is not found in the selected Group. (It means a false positive.)
                // Set the full flag for selected group.
                bucketAllocator.setCurrentGroupFull();
            }
        }
    }

    /**
     * Bit 1 of the flags is clear for hybrid buckets (flags 1) and set for pure ones (flags 3).
     */
    private boolean isHybridBucket(int bucketNodeId)
    {
        int arrayNumber = getBucketArrayNumber(bucketNodeId);
        int arrayOffset = getBucketArrayOffset(bucketNodeId);
        
        if((getIntValue(bucketNode[arrayNumber], arrayOffset) & (1<<1)) == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Bit 0 of the flags is the used flag that allocateBucket tests.
     */
    private boolean isUsedBucket(int bucketId)
    {
        int arrayNumber = getBucketArrayNumber(bucketId);
        int arrayOffset = getBucketArrayOffset(bucketId);
        
        if((getIntValue(bucketNode[arrayNumber], arrayOffset) & 1) == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A zero flags word clears both the used and pure bits.
     */
    private void setBucketUnused(int bucketId)
    {
        int arrayNumber = getBucketArrayNumber(bucketId);
        int arrayOffset = getBucketArrayOffset(bucketId);
        
        assignIntValue(bucketNode[arrayNumber], arrayOffset, 0);
    }

    /**
     * Zeros the flags and all 1024 slots, then sets flags to 1 for a hybrid bucket or 3 for a pure
     * one.
     */
    private void initializeBucket(int newBucketId, boolean hybrid)
    {
        int arrayNumber = getBucketArrayNumber(newBucketId);
        int arrayOffset = getBucketArrayOffset(newBucketId);

        Arrays.fill(bucketNode[arrayNumber], arrayOffset, arrayOffset + BUCKET_BYTE_LENGTH, (byte) 0);
        if (hybrid)
        {
            assignIntValue(bucketNode[arrayNumber], arrayOffset, 1);
        }
        else
        {
            assignIntValue(bucketNode[arrayNumber], arrayOffset, 3);
        }
    }

    /**
     * Allocates a bucket and points the node's codes leftCode to rightCode at it, which also bumps
     * the node's serial.
     */
    private int allocateBucket(int trieNodeId, int leftCode, int rightCode, boolean hybrid)
    {
        final int newBucketId = allocateBucket(hybrid);

        assignBucket(trieNodeId, leftCode, rightCode, newBucketId);

        return newBucketId;
    }

    /**
     * Clears the flags first, then zeroes every non-empty slot and releases its key-value array.
     * Finally the bucket's group is marked available again under the allocator monitor.
     */
    private void freeBucket(int bucketId)
    {
        setBucketUnused(bucketId);

        for (int i = 0; i < NUM_HASH_SLOT; i++)
        {
            int kvId = getKeyValueId(bucketId, i);
            if(kvId != 0)
            {
                assignSlotForBucket(bucketId, i, 0);
                freeKeyValue(kvId);
            }
        }

        final int groupId = bucketId/BUCKET_BITMAP_GRANULARITY;
        
        synchronized(bucketAllocator)
        {
            bucketAllocator.setGroupAvailable(groupId);
        }
    }

    /**
     * Zeros the child slots for codes leftCode to rightCode, so those codes have no child. The
     * node's serial is not changed here.
     */
    private void removeBucket(int trieNodeId, int leftCode, int rightCode)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);

        Arrays.fill(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH + leftCode * TRIE_NODE_INDEX_LENGTH, arrayOffset + TRIE_NODE_HEADER_LENGTH + (rightCode + 1)
                * TRIE_NODE_INDEX_LENGTH, (byte) 0);
    }

    private int getBucketSize(int bucketNodeId)
    {
        int arrayNumber = getBucketArrayNumber(bucketNodeId);
        return bucketCounter[arrayNumber].get(bucketNodeId%BUCKET_PER_ARRAY);
    }

    private void setBucketSize(int bucketNodeId, int newSize)
    {
        int arrayNumber = getBucketArrayNumber(bucketNodeId);
        bucketCounter[arrayNumber].set(bucketNodeId%BUCKET_PER_ARRAY, newSize);
    }

    /**
     * Returns true when the new count is 16384 or more. Every later insert into a bucket that was
     * not burst also returns true.
     */
    private boolean incrementBucketSize(int bucketNodeId)
    {
        int arrayNumber = getBucketArrayNumber(bucketNodeId);
        final int currentSize = bucketCounter[arrayNumber].incrementAndGet(bucketNodeId%BUCKET_PER_ARRAY);
        if(currentSize >= BURST_THRESHOLD)
        {
            return true;
        }
        else
        {
            return false;
        }
            
    }

    /**
     * Reads the internal array id from header bytes 8 to 11. That array holds keys that end at
     * this node, keyed by their last character.
     */
    private CompressedAsciiArray getTrieInternalArray(int trieNodeId)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);
        int id = getIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH - TRIE_NODE_INDEX_LENGTH);
        if(id == 0)
        {
            // This trie does not have the internal array. (We might be able to skip this test.)
            return null;
        }
        else
        {
            return keyvalues[getAsciiArrayNumber(id)][getAsciiArrayOffset(id)];
        }
    }

    /**
     * A pure bucket belongs to exactly one code of its node, and its stored suffixes start after
     * that code. New nodes are chained under that code for as long as every suffix shares the same
     * next code. Then a hybrid bucket holding the shortened suffixes is hung under the deepest new
     * node.
     */
    private void burstPureBucket(int trieNodeId, int bucketId)
    {
        assert !isHybridBucket(bucketId);

        final int code = getBucketLeftCode(trieNodeId, bucketId);
        assert code == getBucketRightCode(trieNodeId, bucketId);
        final int total = getBucketSize(bucketId);

        // Number of shared leading characters already turned into trie nodes.
        int depth = 0;
        int currentTrieNodeId = trieNodeId;
        int currentLeadingCode = code;
        int parentTrieNodeId;
        
        while (true)
        {
            int existing = 0;
            parentTrieNodeId = currentTrieNodeId;
            // On the first pass this replaces the node's pointer to the bucket; later passes chain
            // one new node per shared character.
            currentTrieNodeId = assignNewTrie(currentTrieNodeId, currentLeadingCode);

            final int[] leadingCharCounter = new int[CODE_COUNT];
            for(int i = 0; i < NUM_HASH_SLOT;i++)
            {
                int kvId = getKeyValueId(bucketId, i);
                if(kvId != 0)
                {
                    // Counts, for every entry, the code at position depth of its stored suffix.
                    getKeyValueData(kvId).countLeadingCharactor(leadingCharCounter, depth);
                }
            }

            int currentSum = 0;
            for (int i = 0; i < leadingCharCounter.length; i++)
            {
                if (leadingCharCounter[i] != 0)
                {
                    existing++;
                    currentLeadingCode = i;
                    currentSum += leadingCharCounter[i];
                }
            }

            assert (existing != 0);

            // A single code accounts for every entry, so one more node is needed; the next pass
            // creates it under that code.
            if (existing == 1 && currentSum == total)
            {
                // This trie node doesn't reduce the size of the bucket.
                // Add a trie node for a leading code of bucket.
                depth++;
            }
            else
            {
                // Builds a hybrid bucket from the suffixes with depth characters dropped.
                // parentTrieNodeId looked up the last of those characters, so a suffix that is
                // used up lands in that node's internal array.
                int newBucketId = consumeLeadingChar(currentTrieNodeId, parentTrieNodeId, bucketId, depth, true);
                freeBucket(bucketId);
                // The new bucket covers every code of the deepest node. The old bucket was freed
                // after its entries were copied out.
                assignBucket(currentTrieNodeId, 0, CODE_COUNT - 1, newBucketId);
                break;
            }
        }
    }

    /**
     * 3/7 of the bucket's entries; the left part of a split takes codes until its share first
     * exceeds this.
     */
    private final double REDUCE_RATE = 0.42857142857142855;
    /**
     * Splits a hybrid bucket's code range into two parts at the code where the running count
     * passes 3/7 of the total. Any part left with a single code becomes a pure bucket with that
     * code consumed. If one code holds every entry, the bucket becomes pure at once and is burst
     * again. Callers hold the node's write lock and the bucket's write lock.
     */
    private void burst(int trieNodeId, int bucketId)
    {
        assert bucketId > 0;

        if (!isHybridBucket(bucketId))
        {
            burstPureBucket(trieNodeId, bucketId);
            return;
        }

        final int leftCode = getBucketLeftCode(trieNodeId, bucketId);
        final int rightCode = getBucketRightCode(trieNodeId, bucketId);
        final int total = getBucketSize(bucketId);
        
        // Counts each entry's first code, which hybrid buckets keep in the stored suffix.
        final int[] leadingCharCounter = new int[CODE_COUNT];
        for(int i = 0; i < NUM_HASH_SLOT;i++)
        {
            int kvId = getKeyValueId(bucketId, i);
            if(kvId != 0)
            {
                getKeyValueData(kvId).countLeadingCharactor(leadingCharCounter);
            }
        }

        int newBucketSize = 0;
        int existing = 0;
        int splitPoint;
        // With 16384 entries, 3/7 of the total is about 7021.7, so the loop stops at the first
        // code where the running sum reaches 7022.
        for (splitPoint = leftCode; splitPoint <= rightCode; splitPoint++)
        {
            newBucketSize += leadingCharCounter[splitPoint];

            if (leadingCharCounter[splitPoint] != 0)
            {
                existing++;
            }

            if (newBucketSize > REDUCE_RATE * total)
            {
                break;
            }
        }
        // Holds because the whole range sums to the total, which exceeds 3/7 of itself for any
        // positive total.
        assert splitPoint <= rightCode;

        // Finishes counting the distinct codes that appear in the range.
        for (int i = splitPoint + 1; i <= rightCode; i++)
        {
            if (leadingCharCounter[i] != 0)
            {
                existing++;
            }
        }

        // Every entry falls at or before splitPoint, which would leave the right part empty.
        if (newBucketSize == total)
        {
            if (existing == 1)
            {
                // A count of 1 strips the shared first code. Passing this node as
                // lastConsumedNodeId sends one-character keys to its own internal array.
                int newBucketId = consumeLeadingChar(trieNodeId, trieNodeId, bucketId, 1, false);
                assignBucket(trieNodeId, splitPoint, splitPoint, newBucketId);
                if (splitPoint - 1 >= leftCode)
                {
                    removeBucket(trieNodeId, leftCode, splitPoint - 1);
                }
                if (splitPoint + 1 <= rightCode)
                {
                    removeBucket(trieNodeId, splitPoint + 1, rightCode);
                }
                freeBucket(bucketId);
                burstPureBucket(trieNodeId, newBucketId);
                return;
            }
            else
            {
                // Moves splitPoint's code into the right part. splitPoint stays at or above
                // leftCode here, since reaching the total at leftCode would mean only one code
                // appears.
                newBucketSize -= leadingCharCounter[splitPoint--];
            }
        }

        // Codes leftCode to splitPoint now point at the new bucket, while splitPoint + 1 to
        // rightCode still point at the old one.
        int newBucketId = allocateBucket(trieNodeId, leftCode, splitPoint, true);
        
        for (int i = 0; i < NUM_HASH_SLOT; i++)
        {
            int kvId = getKeyValueId(bucketId, i);
            if(kvId != 0)
            {
                // Both buckets are hybrid and hash the same suffix from the same offset, so an
                // entry keeps its slot number.
                CompressedAsciiArray newSlot = allocateNewSlot(newBucketId, i);
                CompressedAsciiArray kvData = getKeyValueData(kvId);
                // Entries whose first code lies in leftCode..splitPoint go to the new slot array.
                // The old bucket's count is reduced by the same total further down.
                kvData.transferTo(newSlot, leftCode, splitPoint, VALUE_LENGTH, encoding);
            }
        }

        setBucketSize(newBucketId, newBucketSize);

        // A one-code left part is converted to a pure bucket, and the hybrid one just built is
        // freed.
        if (leftCode == splitPoint)
        {
            int newPureBucketId = consumeLeadingChar(trieNodeId, trieNodeId, newBucketId, 1, false);
            freeBucket(newBucketId);
            assignBucket(trieNodeId, leftCode, leftCode, newPureBucketId);
        }

        setBucketSize(bucketId, total - newBucketSize);
        // splitPoint is below rightCode at this point, so the right part keeps at least one code.
        // With exactly one left, it too becomes pure.
        if (splitPoint + 1 == rightCode)
        {
            int newPureBucketId = consumeLeadingChar(trieNodeId, trieNodeId, bucketId, 1, false);
            freeBucket(bucketId);
            assignBucket(trieNodeId, rightCode, rightCode, newPureBucketId);
        }
    }

    /**
     * @param lastConsumedNodeId the trie node that looks up the last of the count consumed characters
     */
    private int consumeLeadingChar(int trieNodeId, int lastConsumedNodeId, int bucketId, int count, boolean willBeHybrid)
    {
        // Builds a new bucket from every entry of bucketId with count leading characters dropped,
        // and returns its id. bucketId itself is left for the caller to free.
        int newBucketId = allocateBucket(willBeHybrid);
        int counter = 0;
        
        for (int i = 0; i < NUM_HASH_SLOT; i++)
        {
            int kvId = getKeyValueId(bucketId, i);
            if(kvId != 0)
            {
                CompressedAsciiArray array = getKeyValueData(kvId);
                CompressedAsciiArray.AsciiArrayIterator iter = array.iterator();
                while (!iter.end())
                {
                    byte[] key = iter.currentKey(encoding);
                    byte[] value = iter.currentValue(VALUE_LENGTH);
                    iter.forward();

                    // A hybrid bucket keeps a suffix's next character, so a one-character
                    // remainder would be looked up directly in the trie node; a pure bucket
                    // consumes it, so only an empty remainder ends there. For example, with count
                    // 1 and a hybrid target, a two-character suffix ends at trieNodeId.
                    if ((willBeHybrid && key.length - count <= 1) || (!willBeHybrid && key.length - count == 0))
                    {
                        // This trie has become an end node of HAT-trie. So put the value into the internal array of the trie node,
                        // or of the node that looks up the key's last character when the consumed characters are the whole key.
                        final int endNodeId = key.length == count ? lastConsumedNodeId : trieNodeId;
                        CompressedAsciiArray innerArray = getTrieInternalArray(endNodeId);
                        if(innerArray == null)
                        {
                            int innerKVId = allocateNewKeyValueInternalArray(endNodeId);
                            innerArray = getKeyValueData(innerKVId);
                        }
                        // Internal arrays key an entry only by its final character. This matches
                        // the one-byte lookup putget makes when a key is used up at a node.
                        byte[] oldArray = innerArray.put(key, key.length - 1, 1, value, encoding);
                        assert oldArray == null;
                        continue;
                    }

                    // The hash starts at the same offset the suffix is stored from, matching the
                    // slot putget will compute for that key.
                    int newSlotNumber = getHashedSlotNumber(key, count);
                    final int newKVId = getKeyValueId(newBucketId, newSlotNumber);
                    CompressedAsciiArray targetArray;
                    if(newKVId == 0)
                    {
                        targetArray = allocateNewSlot(newBucketId, newSlotNumber);
                    }
                    else
                    {
                        targetArray = getKeyValueData(newKVId);
                    }
                    targetArray.put(key, count, key.length - count, value, encoding);
                    // Only entries placed in the bucket are counted; those moved to internal
                    // arrays are not.
                    counter++;
                }
            }
        }
        setBucketSize(newBucketId, counter);
        
        return newBucketId;
    }

    /**
     * Links a freshly allocated key-value array as the node's internal array via header bytes 8 to
     * 11.
     */
    private int allocateNewKeyValueInternalArray(int trieNodeId)
    {
        int arrayNumber = getTrieArrayNumber(trieNodeId);
        int arrayOffset = getTrieArrayOffset(trieNodeId);

        int newArrayId = allocateNewKeyValueArray();
        assignIntValue(trieNode[arrayNumber], arrayOffset + TRIE_NODE_HEADER_LENGTH - TRIE_NODE_INDEX_LENGTH, newArrayId);

        return newArrayId;
    }

    /**
     * Creates the object outside the monitor, then claims the first null id in a free group. If
     * the group has none, it marks the group full and tries another.
     */
    private int allocateNewKeyValueArray()
    {
        CompressedAsciiArray newArray = new CompressedAsciiArray();

        synchronized(kvAllocator)
        {
            while(true)
            {
                final int newGroupId = kvAllocator.nextFreeObjectGroup();
                if(newGroupId == -1)
                    throw new AssertionError("There is no free ascii array. This is a bug.");
        
                final int startId = newGroupId * KV_BITMAP_GRANULARITY;
                final int arrayNumber = getAsciiArrayNumber(startId); 
                final int arrayOffset = getAsciiArrayOffset(startId);
        
                for(int i=0;i<KV_BITMAP_GRANULARITY;i++)
                {
                    if(keyvalues[arrayNumber][arrayOffset+i] == null)
                    {
                        keyvalues[arrayNumber][arrayOffset+i] = newArray;
                        return startId+i;
                    }
                }
                // Arrays[arrayNumber][arrayOffset]... doesn't have a free CompressedAsciiArray object.
                // Set Full Flag for the kvArray
                kvAllocator.setCurrentGroupFull();
            }
        }
    }

    /**
     * Same id search as allocateNewKeyValueArray, but the bucket slot is written before the
     * monitor is released.
     */
    private CompressedAsciiArray allocateNewSlot(int bucketId, int slotNumber)
    {
        CompressedAsciiArray newArray = new CompressedAsciiArray();
        
        synchronized(kvAllocator)
        {
            while(true)
            {
                final int newGroupId = kvAllocator.nextFreeObjectGroup();
                if(newGroupId == -1)
                    throw new AssertionError("There is no free ascii array. This is a bug.");
        
                final int startId = newGroupId * KV_BITMAP_GRANULARITY;
                final int arrayNumber = getAsciiArrayNumber(startId); 
                final int arrayOffset = getAsciiArrayOffset(startId);
        
                for(int i=0;i<KV_BITMAP_GRANULARITY;i++)
                {
                    if(keyvalues[arrayNumber][arrayOffset+i] == null)
                    {
                        keyvalues[arrayNumber][arrayOffset+i] = newArray;
                        assignSlotForBucket(bucketId, slotNumber, startId+i);
                        return newArray;
                    }
                }
                // Arrays[arrayNumber][arrayOffset]... doesn't have a free CompressedAsciiArray object.
                // Set Full Flag for the kvArray
                kvAllocator.setCurrentGroupFull();
            }
        }
    }

    /**
     * Creates the slot's array and stores the key from keyPos onward.
     */
    private void putAndAddNewSlot(int bucketId, int slotNumber, byte[] key, int keyPos, byte[] value)
    {
        final CompressedAsciiArray newArray = allocateNewSlot(bucketId, slotNumber);
        newArray.put(key, keyPos, key.length-keyPos, value, encoding);
    }

    /**
     * Writes a key-value id into a slot; 0 empties the slot.
     */
    private void assignSlotForBucket(int bucketNodeId, int slotNumber, int kvArrayId)
    {
        int arrayNumber = getBucketArrayNumber(bucketNodeId);
        int arrayOffset = getBucketArrayOffset(bucketNodeId);
        assert slotNumber >= 0 && kvArrayId >= 0;
        assignIntValue(bucketNode[arrayNumber], arrayOffset + BUCKET_HEADER_LENGTH + slotNumber * BUCKET_INDEX_LENGTH, kvArrayId);
    }

    /**
     * Hangs a new bucket on the empty slot at code. The caller holds the node's write lock and has
     * checked the slot is still 0. Only this node's slots are read.
     */
    private void _put(int trieNodeId, byte[] key, int keyOffset, int code, byte[] value)
    {
        assert encoding.getCompressedCode(key[keyOffset]) == code;
        assert getNextNodeId(trieNodeId, code) == 0;

        int leftCode = code;
        int rightCode = code;

        // Widens the range over empty neighbouring codes, so one hybrid bucket can serve the whole
        // gap.
        while (leftCode - 1 >= 0 && getNextNodeId(trieNodeId, leftCode - 1) == 0)
        {
            leftCode--;
        }

        while (rightCode + 1 < CODE_COUNT && getNextNodeId(trieNodeId, rightCode + 1) == 0)
        {
            rightCode++;
        }

        // If both neighbours of code are taken, the range is one code and a pure bucket is used,
        // with the key stored from keyOffset + 1. Otherwise the bucket is hybrid and keeps the
        // selecting character.
        if (leftCode != rightCode)
        {
            int newBucketId = allocateBucket(trieNodeId, leftCode, rightCode, true);
            int slotId = getHashedSlotNumber(key, keyOffset);
            putAndAddNewSlot(newBucketId, slotId, key, keyOffset, value);
            incrementBucketSize(newBucketId);
        }
        else
        {
            // Holds because putget only gets here with characters left after the one at keyOffset.
            assert key.length > keyOffset + 1;

            int newBucketId = allocateBucket(trieNodeId, leftCode, rightCode, false);
            int slotId = getHashedSlotNumber(key, keyOffset + 1);
            putAndAddNewSlot(newBucketId, slotId, key, keyOffset + 1, value);
            incrementBucketSize(newBucketId);
        }

    }
    
    /**
     * Does the walk for get and put. Each exit path releases exactly the locks still held: the
     * last trie read lock, any bucket lock, and the bigLock read side via leaveCriticalRegion.
     */
    private byte[] putget(byte[] key, byte[] value, final SEARCHMODE mode)
    {
        if(key == null || key.length == 0)
            throw new IllegalArgumentException("The key is null or zero length array.");
        
        // The walk starts at root node 1, set up by arrayInitialize.
        int currentNodeId = 1;

        int lastNodeId = 0;
        
        int keyPos = 0;
        
        int code = 0;
        ReentrantReadWriteLock.ReadLock lastReadLock = null;

        // Must come before the walk, because a PUT may grow storage, which needs the bigLock write
        // side.
        enterCriticalRegion(mode);

        // The loop stops when the key is used up, or when the slot read is 0 (no child) or
        // negative (a bucket).
        for (keyPos = 0; keyPos < key.length && currentNodeId > 0 ; keyPos++)
        {
            code = encoding.getCompressedCode(key[keyPos]);
            ReentrantReadWriteLock.ReadLock readLock = getTrieNodeReadLock(currentNodeId);
            readLock.lock();
            lastNodeId = currentNodeId;
            currentNodeId = getNextNodeId(currentNodeId, code);
            // The previous stripe is released only after the next is taken, so the chain of nodes
            // cannot change under the walk. Taking the same stripe twice is fine because read
            // locks are reentrant.
            if(lastReadLock != null)
                lastReadLock.unlock();
            lastReadLock = readLock;
        }
        
        // The key was used up, even if its last character led to a bucket or to nothing. The key
        // then belongs in lastNodeId's internal array, keyed by that character.
        if(keyPos == key.length)
        {
            // Reach the end of HAT Trie (The key is in the trie.)
            // Consume no key.

            CompressedAsciiArray array = getTrieInternalArray(lastNodeId);
            byte[] oldValue = null;
            if(array == null)
            {
                if(mode != SEARCHMODE.PUT)
                {
                    lastReadLock.unlock();
                    leaveCriticalRegion(mode);
                    return null;
                }
                else
                {
                    // Other threads may put at this node under its read lock too: only one of them creates the array.
                    synchronized(kvAllocator)
                    {
                        // Read again under the monitor, so a thread that lost the race uses the
                        // array the winner created.
                        array = getTrieInternalArray(lastNodeId);
                        if(array == null)
                        {
                            final int arrayId = allocateNewKeyValueInternalArray(lastNodeId);
                            array = getKeyValueData(arrayId);
                        }
                    }
                }
            }
            
            // Only a read lock is held on the node, so the array's monitor orders concurrent gets
            // and puts on it.
            synchronized(array)
            {
                if(mode == SEARCHMODE.GET)
                {
                    oldValue = array.get(key, key.length-1, 1, VALUE_LENGTH, encoding);
                }
                else if(mode == SEARCHMODE.PUT)
                {
                    oldValue = array.put(key, key.length-1, 1, value, encoding);
                    if(oldValue == null)
                    {
                        numElements.incrementAndGet();
                    }
                }
            }
            
            lastReadLock.unlock();
            leaveCriticalRegion(mode);
            return oldValue;
        }

        // A character led to an empty slot with more key left, so the key is absent.
        if (currentNodeId == 0)
        {
            if(mode == SEARCHMODE.PUT)
            {
                // Reach the end of trie node tree (The key is not in the trie)

                final long nodeSerial = getTrieNodeSerial(lastNodeId);
                // The serial was read while still holding the read lock. Read locks cannot be
                // upgraded, so it is released before taking the write lock, and the serial and
                // slot are checked again afterwards.
                lastReadLock.unlock();
                ReentrantReadWriteLock.WriteLock writeLock = getTrieNodeWriteLock(lastNodeId);
                writeLock.lock();
                if(nodeSerial != getTrieNodeSerial(lastNodeId) || getNextNodeId(lastNodeId, code) != 0)
                {
                    // The TrieNode for the bucket was updated. Redo the get/put (This state is assumed to be rare.)
                    writeLock.unlock();
                    leaveCriticalRegion(mode);
                    // The retry starts over through put, which checks the value length again and
                    // re-enters the critical region.
                    return put(key, value);
                }
                // keyPos - 1 is the index of the character that hit the empty slot, because the
                // loop increments keyPos after each lookup.
                _put(lastNodeId, key, keyPos - 1, code, value);
                numElements.incrementAndGet();
                writeLock.unlock();
            }
            else if(mode == SEARCHMODE.GET)
            {
                lastReadLock.unlock();
            }
            leaveCriticalRegion(mode);
            return null;
        }

        // The slot held a negated bucket id.
        int bucketId = -currentNodeId;
        final boolean hybrid = isHybridBucket(bucketId);
        if (hybrid)
        {
            // A hybrid bucket stores the character that selected it. For key bytes {x, y, z} whose
            // x led to a hybrid bucket, the suffix {x, y, z} is stored and hashed from position 0,
            // not 1.
            keyPos--;
        }
        int slotNumber = getHashedSlotNumber(key, keyPos);
        
        final ReentrantReadWriteLock.ReadLock bucketReadLock = getBucketReadLock(bucketId);
        bucketReadLock.lock();
        CompressedAsciiArray array = null;
        int kvId = getKeyValueId(bucketId, slotNumber); 
        if(kvId == 0)
        {
            if(mode == SEARCHMODE.PUT)
            {
                // Hash slot entry for the array is empty.
                // Therefore key and value must be put into a new array.
                
                bucketReadLock.unlock();
                // The write lock makes only one thread fill the empty slot, and the re-read sees
                // an array another thread may have added first.
                final ReentrantReadWriteLock.WriteLock bucketWriteLock = getBucketWriteLock(bucketId);
                bucketWriteLock.lock();
                kvId = getKeyValueId(bucketId, slotNumber);
                if(kvId != 0)
                {
                    // Taking the read lock before dropping the write lock downgrades without a
                    // gap, so the slot cannot be changed in between.
                    bucketReadLock.lock();
                    bucketWriteLock.unlock();
                    // The array was created by another thread.
                    array = getKeyValueData(kvId);
                }
                else
                {
                    array = allocateNewSlot(bucketId, slotNumber);
                    bucketReadLock.lock();
                    bucketWriteLock.unlock();
                }
            }
            else if(mode == SEARCHMODE.GET)
            {
                bucketReadLock.unlock();
                lastReadLock.unlock();
                leaveCriticalRegion(mode);
                return null;
            }
        }
        else
        {
            array = getKeyValueData(kvId);
        }

        
        byte[] oldValue = null;
        // Several puts may share this array under the bucket read lock, so its monitor orders
        // them.
        synchronized(array)
        {
            if(mode == SEARCHMODE.PUT)
            {
                oldValue = array.put(key, keyPos, key.length - keyPos, value, encoding);
            }
            else if(mode == SEARCHMODE.GET)
            {
                oldValue = array.get(key, keyPos, key.length - keyPos, VALUE_LENGTH, encoding);
                bucketReadLock.unlock();
                lastReadLock.unlock();
                leaveCriticalRegion(mode);
                return oldValue;
            }
        }

        // A new key was added, so both the bucket's count and the map's count go up.
        if(oldValue == null)
        {
            boolean burstMayBeRequired = incrementBucketSize(bucketId);
            numElements.incrementAndGet();
            // Sampled under the read lock, so a change to the node made before the write lock is
            // taken shows up as a different serial.
            long nodeSerial = getTrieNodeSerial(lastNodeId);
            bucketReadLock.unlock();
            lastReadLock.unlock();

            if(burstMayBeRequired)
            {
                final ReentrantReadWriteLock.WriteLock nodeWriteLock = getTrieNodeWriteLock(lastNodeId);
                nodeWriteLock.lock();
                // The node changed, for example through another burst. This insert skips the
                // burst, and a later insert that reaches the threshold tries again.
                if(nodeSerial != getTrieNodeSerial(lastNodeId))
                {
                    // The TrieNode for the bucket was updated. (This state is rare.)
                    // Burst the bucket by the next put operation.
                    nodeWriteLock.unlock();
                    leaveCriticalRegion(mode);
                    return oldValue;
                }
                // Locks are always taken node first, then bucket, matching the order used on the
                // put path for empty slots.
                final ReentrantReadWriteLock.WriteLock leafWriteLock = getBucketWriteLock(bucketId);
                leafWriteLock.lock();
                burst(lastNodeId, bucketId);
                leafWriteLock.unlock();
                nodeWriteLock.unlock();
            }
        }
        else
        {
            bucketReadLock.unlock();
            lastReadLock.unlock();
        }
        
        leaveCriticalRegion(mode);
        return oldValue;
    }

    /**
     * Every operation enters here. A put also registers itself and makes sure enough free nodes,
     * buckets and arrays exist for the number of puts now running.
     */
    private void enterCriticalRegion(final SEARCHMODE mode)
    {
        bigLock.readLock().lock();
        if(mode == SEARCHMODE.PUT)
        {
            final int thread = puttingThreads.incrementAndGet();
            preAllocateFreeNode(thread);
        }
    }

    private void leaveCriticalRegion(final SEARCHMODE mode)
    {
        // The put is deregistered after the lock is released; the count only affects how much
        // headroom later puts demand.
        bigLock.readLock().unlock();
        
        if(mode == SEARCHMODE.PUT)
        {
            puttingThreads.decrementAndGet();
        }
    }

    /**
     * Loops until free capacity exceeds a per-put margin: 4096 trie nodes, 3000 buckets and 5120
     * key-value ids per running put. With two puts, trie growth stops once more than 8192 nodes,
     * that is more than 64 free groups, are available.
     */
    private void preAllocateFreeNode(final int thread)
    {
        while(true)
        {
            final int oldLength;
            synchronized(trieAllocator)
            {
                if (trieAllocator.getFreeGroupCount() * TRIE_NODE_BITMAP_GRANULARITY > 4096 * thread)
                    break;
                
                // The length is read under the allocator monitor, and expandTrieArrays grows only
                // if it still matches. A thread that queued behind another's growth then adds
                // nothing extra.
                oldLength = trieNode.length;
            }
            
            // The read side cannot be upgraded, so it is released before the write side is taken.
            // Afterwards the thread takes the read side again before dropping the write side, so
            // it is never left without bigLock.
            bigLock.readLock().unlock();
            bigLock.writeLock().lock();
            
            expandTrieArrays(oldLength);
            
            bigLock.readLock().lock();
            bigLock.writeLock().unlock();
        }

        while(true)
        {
            final int oldLength;
            synchronized(bucketAllocator)
            {
                if (bucketAllocator.getFreeGroupCount() * BUCKET_BITMAP_GRANULARITY > 3000 * thread)
                    break;
                
                oldLength = bucketNode.length;
            }
            
            bigLock.readLock().unlock();
            bigLock.writeLock().lock();
            
            expandBucketArrays(oldLength);
            
            bigLock.readLock().lock();
            bigLock.writeLock().unlock();
        }

        while(true)
        {
            final int oldLength;
            synchronized(kvAllocator)
            {
                if (kvAllocator.getFreeGroupCount() * KV_BITMAP_GRANULARITY > 5120 * thread)
                    break;

                oldLength = keyvalues.length;
            }
            
            bigLock.readLock().unlock();
            bigLock.writeLock().lock();
            
            expandKVArrays(oldLength);
            
            bigLock.readLock().lock();
            bigLock.writeLock().unlock();
        }
    }

    /**
     * Stores an int big-endian in four bytes. Child slots and bucket slots rely on this layout
     * when read back by getIntValue.
     */
    private void assignIntValue(byte[] array, int offset, int val)
    {
        array[offset] = (byte) (val >>> 24);
        array[offset + 1] = (byte) (val >>> 16);
        array[offset + 2] = (byte) (val >>> 8);
        array[offset + 3] = (byte) val;
    }

    private int getIntValue(byte[] array, int offset)
    {
        // Masks each byte with 0xff before shifting, so sign extension of the byte does not spill
        // into the higher bytes.
        return (((int) array[offset] & 0xff) << 24) | (((int) array[offset + 1] & 0xff) << 16) | (((int) array[offset + 2] & 0xff) << 8) | ((int) array[offset + 3] & 0xff);
    }

    /**
     * Stores a long big-endian in eight bytes; this is how node serials occupy the first eight
     * header bytes.
     */
    private void assignLongValue(byte[] array, int offset, long val)
    {
        array[offset] = (byte) (val >>> 56);
        array[offset + 1] = (byte) (val >>> 48);
        array[offset + 2] = (byte) (val >>> 40);
        array[offset + 3] = (byte) (val >>> 32);
        array[offset + 4] = (byte) (val >>> 24);
        array[offset + 5] = (byte) (val >>> 16);
        array[offset + 6] = (byte) (val >>> 8);
        array[offset + 7] = (byte) (val);
    }

    private long getLongValue(byte[] array, int offset)
    {
        // Reassembles the big-endian long with each byte masked to 0..255, so a serial of -1
        // written by arrayInitialize reads back as -1.
        return (((long) array[offset] & 0xff) << 56) | (((long) array[offset + 1] & 0xff) << 48) | (((long) array[offset + 2] & 0xff) << 40) | (((long) array[offset + 3] & 0xff) << 32)
                | (((long) array[offset + 4] & 0xff) << 24) | (((long) array[offset + 5] & 0xff) << 16) | (((long) array[offset + 6] & 0xff) << 8) | ((long) array[offset + 7] & 0xff);

    }
}
