/*
 * Computes DJB2 in 64-bit arithmetic, and the 32-bit form keeps the low bits.
 */
package crawler.util.hash;

/**
 * DJB2 hash function.
 *
 */
public class DJB2 implements Hash32, Hash64
{
    @Override
    public int getValue32(byte[] data)
    {
        return (int)getValue64(data);
    }

    @Override
    public long getValue64(byte[] data)
    {
        long hash = 5381;

        for (byte d : data) {
            // This multiplies by 33 and adds the byte, e.g. byte 0x61 gives 5381*33+97 = 177670.
            hash = ((hash << 5) + hash) + (d & 0xFF);
        }

        return hash;
    }

    @Override
    public String toString()
    {
        return "DJB2";
    }
}
