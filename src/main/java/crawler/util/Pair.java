/*
 * Holds two final fields, set by the constructor or by makePair, which infers the type arguments;
 * toString prints them as "(a, 1)".
 */
package crawler.util;

import java.io.Serializable;

/**
 * An immutable pair of values.
 */
public final class Pair<F, S> implements Serializable
{
    private static final long serialVersionUID = 2186326441617467431L;

    public final F first;

    public final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> makePair(F first, S second)
    {
        return new Pair<F, S>(first, second);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
