/*
 * Computes FNV-1a over unsigned bytes, XORing each before multiplying by FNV_PRIME, in 64-bit
 * arithmetic.
 */
package crawler.util.hash;

/**
 * FNV-1a hash function.
 *
 */
public class FNV_1a extends FNV
{
    @Override
    public int getValue32(byte[] data)
    {
        return (int)getValue64(data);
    }

    @Override
    public long getValue64(byte[] data)
    {
        // Widening sign-extends the negative int basis.
        long hash = FNV_OFFSET_BASIS;

        for (byte d : data) {
            hash = (hash ^ (d & 0xFF)) * FNV_PRIME;
        }

        return hash;
    }

    @Override
    public String toString()
    {
        return "FNV-1a";
    }
}
