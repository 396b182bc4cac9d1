package crawler.util.hash;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * CRC32 hash function.
 *
 */
public class CRC32 implements Hash64
{
    private static final long serialVersionUID = 8008314179311604598L;

    /**
     * One instance's checksum state is shared by all calls, so it must not be used by several
     * threads at once.
     */
    private transient java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();

    @Override
    public long getValue64(byte[] data)
    {
        crc32.update(data);
        long val = crc32.getValue();
        // Resetting after each call keeps earlier inputs out of the next value.
        crc32.reset();

        return val;
    }

    @Override
    public String toString()
    {
        return "CRC32";
    }

    /**
     * The transient crc32 field is not restored by deserialization, so it is recreated here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        crc32 = new java.util.zip.CRC32();
    }
}
