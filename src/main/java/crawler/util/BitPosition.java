package crawler.util;

/**
 * Generate position of one-bit in the longword.
 * Longword must have only one-bit.
 * 
 *
 */
public class BitPosition
{
    private static final int[] hashTable;

    private static final long magicNumber = 0x03f566ed27179461L;

    static {
        // Filled so that the top 6 bits of magicNumber << i map back to i for every i in 0..63.
        hashTable = new int[64];

        for (long hash = magicNumber, i = 0; i < 64; i++, hash <<= 1) {
            hashTable[(int)(hash >>> 58)] = (int)i;
        }
    }

    /**
     * Generate position of one-bit in the longword.
     *
     * @param n must have only one-bit
     * @return position of one-bit
     */
    public static int onePosition(int n)
    {
        long num = n;
        if (num != 0) {
            // num & -num keeps only the lowest one-bit, so any other set bits are ignored.
            return hashTable[(int)(((num & -num) * magicNumber) >>> 58)];
        }
        else {
            // Zero has no one-bit, so 64 is returned, which is outside 0..63.
            return 64;
        }
    }
}
