package crawler.util;

import crawler.util.hash.Hash32;
import crawler.util.hash.MurmurHash2;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This is a simple wrapper class of generic {@code byte[]} that implements the hashCode() and equals(Object) methods.
 * Generally speaking, treating {@code byte[]} as key of maps(e.g. HashMap) is not realistic, so this class is for that purpose.
 *
 */
public class ByteArray implements Serializable
{
    private static final long serialVersionUID = 6357344272929560263L;

    /**
     * The array is not copied. Changing its contents while it is a map key changes hashCode() and
     * leaves the entry unreachable.
     */
    public byte[] array;

    private static Hash32 hash = new MurmurHash2();

    /**
     * Create a {@code ByteArray} object from a byte[]. 
     * @param array a byte[]
     */
    public ByteArray(byte[] array)
    {
        this.array = array;
    }

    /**
     * Create a {@code ByteArray} object of length {@code length}.
     * @param length the length of the array
     */
    public ByteArray(int length)
    {
        this(new byte[length]);
    }

    /**
     * Get the length of the array.
     * @return the length of the array
     */
    public int length()
    {
        return array.length;
    }

    /**
     * Get the hash code of the array.
     *
     * @return hash code
     */
    @Override
    public int hashCode()
    {
        // The hash is computed from the contents and agrees with equals(), so equal contents
        // always give equal hash codes.
        return hash.getValue32(this.array);
    }

    /**
     * Return true if {@code obj} is a {@code ByteArray} and holds the same {@code byte[]} as {@code this}.
     * @param obj an object being checked equality
     * @return whether {@code obj} is equal to {@code this}.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Also returns false for null, since null is never an instance of ByteArray.
        if (obj instanceof ByteArray == false) {
            return false;
        }

        ByteArray b = (ByteArray)obj;

        return Arrays.equals(array, b.array);
    }
}
