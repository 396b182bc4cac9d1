package crawler.util.hash;

/**
 * Abstract class of FNV hash functions.
 *
 */
public abstract class FNV implements Hash32, Hash64
{
    /**
     * The 32-bit FNV offset basis and prime are shared by FNV-1 and FNV-1a.
     */
    protected static final int FNV_OFFSET_BASIS = 0x811c9dc5;

    protected static final int FNV_PRIME = 0x1000193;
}
