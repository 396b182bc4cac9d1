package crawler.util.hash;

import java.io.Serializable;

/**
 * Interface for 64 bit hash function.
 *
 */
public interface Hash64 extends Serializable
{
    /**
     * Get the 64 bit hash value of the byte array. 
     * The hash value might be negative.
     *
     * @param data byte array
     * @return hash of the byte array
     */
    public abstract long getValue64(byte[] data);
}
