/*
 * Computes FNV-1 over unsigned bytes, multiplying before each XOR, in 64-bit arithmetic.
 */
package crawler.util.hash;

/**
 * FNV-1 hash function.
 *
 */
public class FNV_1 extends FNV
{
    @Override
    public int getValue32(byte[] data)
    {
        // The low 32 bits match the same loop run in int arithmetic.
        return (int)getValue64(data);
    }

    @Override
    public long getValue64(byte[] data)
    {
        long hash = FNV_OFFSET_BASIS;

        for (byte d : data) {
            hash = (hash * FNV_PRIME) ^ (d & 0xFF);
        }

        return hash;
    }

    @Override
    public String toString()
    {
        return "FNV-1";
    }
}
