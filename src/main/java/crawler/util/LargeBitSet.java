package crawler.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class is similar to BitSet, but it accepts sizes larger than Integer.MAX_VALUE.
 *
 */
public class LargeBitSet implements Serializable
{
    private static final long serialVersionUID = -6964386477471706937L;

    private static final int OFFSET = 1 << 30; // bits per row: an array of Integer.MAX_VALUE elements is past the VM's limit

    private final boolean[][] bits;

    private final long size;

    private final int row;

    public LargeBitSet(long size)
    {
        if (size < 0) {
            throw new IllegalArgumentException("size must be non negative");
        }

        // For example, size = 2^30 + 5 gives 2 rows, and the last row has 5 bits. size = 2^30 also
        // gives 2 rows, with an empty last row.
        row = (int)(size / OFFSET) + 1;
        bits = new boolean[row][];
        for (int i = 0; i < row - 1; i++) {
            bits[i] = new boolean[OFFSET];
        }

        // Every row before the last is full, so this holds the remaining bits, from 0 up to OFFSET
        // - 1.
        bits[row - 1] = new boolean[(int)(size - (long)OFFSET * (row - 1))];

        this.size = size;
    }

    /**
     * Returns the number of bits of space actually in use by this {@code LargeBitSet} to represent bit values. 
     *
     * @return the number of bits currently in this bit set.
     */
    public long length()
    {
        return size;
    }

    /**
     * Set the bit specified by the index to true.
     *
     * @param index bit index
     */
    public void set(long index)
    {
        set(index, true);
    }

    /**
     * Set the bit specified by the index to value.
     *
     * @param index bit index
     * @param value new bit value
     */
    public void set(long index, boolean value)
    {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non negative.");
        }

        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(Long.toString(index));
        }

        // The row and column mapping must match get(), so that index i always addresses the same
        // element.
        int row = (int)(index / OFFSET);
        int column = (int)(index % OFFSET);

        bits[row][column] = value;
    }

    /**
     * Sets the bits from the specified {@code begin} (inclusive) to the specified {@code end} (exclusive) to true.
     *
     * @param begin the begin index (inclusive).
     * @param end the end index (exclusive).
     */
    public void set(long begin, long end)
    {
        set(begin, end, true);
    }

    /**
     * Sets the bits from the specified {@code begin} (inclusive) to the specified {@code end} (exclusive) to {@code value}.
     *
     * @param begin the begin index (inclusive).
     * @param end the end index (exclusive).
     * @param value new bit value
     */
    public void set(long begin, long end, boolean value)
    {
        // An empty range, where begin equals end, is rejected as well, not ignored.
        if (begin >= end) {
            throw new IllegalArgumentException("begin must be less than end.");
        }

        for (long i = begin; i < end; i++) {
            set(i, value);
        }
    }

    /**
     * Returns a bit at the specified index.
     * 
     * @param index the index of a bit to be returned
     * @return a bit at the specified index.
     */
    public boolean get(long index)
    {
        // Only the upper bound is checked here.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(Long.toString(index));
        }

        int row = (int)(index / OFFSET);
        int column = (int)(index % OFFSET);

        return bits[row][column];
    }

    /**
     * Set all the bits to false.
     */
    public void clear()
    {
        // Row arrays are kept and reused. Only their contents are reset.
        for (int i = 0; i < row; i++) {
            Arrays.fill(bits[i], false);
        }
    }
}
