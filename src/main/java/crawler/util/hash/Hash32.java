package crawler.util.hash;

/**
 * Interface for 32 bit hash function.
 *
 */
public interface Hash32
{
    /**
     * Get the 32 bit hash value of the byte array. 
     * The hash value might be negative.
     *
     * @param data byte array
     * @return hash of the byte array
     */
    public abstract int getValue32(byte[] data);
}
