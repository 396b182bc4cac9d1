/*
 * Hashes bytes to 32 bits from a fixed seed. It reads four bytes at a time as a little-endian int
 * and mixes each into h, then folds in the one to three leftover bytes, then runs a final
 * shift-and-multiply pass.
 */
package crawler.util.hash;

/**
 * MurmurHash2 (32 bit) hash function.
 *
 */
public class MurmurHash2 implements Hash32
{
    private static final int M = 0x5bd1e995;

    private static final int SEED = 0x9747b28c;

    @Override
    public int getValue32(byte[] data)
    {
        int length = data.length;
        int h = SEED ^ length;
        int i = 0;

        for (; i + 4 <= length; i += 4) {
            int k = (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF) << 16 | (data[i + 3] & 0xFF) << 24;
            k *= M;
            k ^= k >>> 24;
            k *= M;
            h = h * M ^ k;
        }

        // The cases fall through: seven bytes leave three, so bytes 6, 5 and 4 are all folded in
        // before a single multiply.
        switch (length - i) {
        case 3:
            h ^= (data[i + 2] & 0xFF) << 16;
        case 2:
            h ^= (data[i + 1] & 0xFF) << 8;
        case 1:
            h ^= data[i] & 0xFF;
            h *= M;
        }

        h ^= h >>> 13;
        h *= M;
        h ^= h >>> 15;
        return h;
    }

    @Override
    public String toString()
    {
        return "MurmurHash2";
    }
}
