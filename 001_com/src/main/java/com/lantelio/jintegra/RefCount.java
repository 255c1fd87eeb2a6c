package com.lantelio.jintegra;

/**
 * A count of references held on a remote object, or on one of its interfaces.
 */
final class RefCount
{
    int count;

    RefCount(int count)
    {
        this.count = count;
    }

    void addRefs(int n)
    {
        count += n;
    }

    void releaseRefs(int n)
    {
        count -= n;
    }

    public String toString()
    {
        return Integer.toString(count);
    }
}
