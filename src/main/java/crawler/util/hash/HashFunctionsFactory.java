package crawler.util.hash;

/**
 * Creates families of hash functions for the bloom filters.
 *
 */
public class HashFunctionsFactory
{
    /**
     * Create k different 64 bit hash functions whose values are never negative.
     *
     * @param k number of functions
     * @return the functions
     */
    public static Hash64[] get64bitPositiveFunctions(int k)
    {
        Hash64[] ret = new Hash64[k];
        for (int i = 0; i < k; i++) {
            ret[i] = new SeededHash(0xcbf29ce484222325L + 0x9e3779b97f4a7c15L * i);
        }
        return ret;
    }

    /**
     * FNV-1a (64 bit) from a seed of its own, finished by the mixing step of MurmurHash3.
     */
    private static final class SeededHash implements Hash64
    {
        private static final long serialVersionUID = -6526367211413541426L;

        private final long seed;

        SeededHash(long seed)
        {
            this.seed = seed;
        }

        @Override
        public long getValue64(byte[] data)
        {
            long h = seed;
            for (byte d : data) {
                h = (h ^ (d & 0xFF)) * 0x100000001b3L;
            }
            h ^= h >>> 33;
            h *= 0xff51afd7ed558ccdL;
            h ^= h >>> 33;
            h *= 0xc4ceb9fe1a85ec53L;
            h ^= h >>> 33;
            return h & Long.MAX_VALUE;
        }
    }
}
