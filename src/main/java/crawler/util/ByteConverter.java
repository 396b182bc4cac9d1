package crawler.util;

/**
 * Converts an int to its 4 bytes and back, most significant byte first: the length prefix of the record files
 * and IPv4 addresses as ints.
 */
public class ByteConverter
{
    public static byte[] getByteArrayOfInt(int value)
    {
        return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
    }

    public static int getIntValue(byte[] bytes)
    {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
}
