package com.lantelio.java2com;

import java.lang.reflect.Member;
import java.util.Comparator;

/**
 * Orders the methods or fields of a class tree node by name, overloads by
 * their full signature.
 */
class MemberComparator implements Comparator
{
    MemberComparator(ClassTreeNode node)
    {
    }

    public int compare(Object o1, Object o2)
    {
        Member m1 = (Member) o1, m2 = (Member) o2;
        int c = m1.getName().compareTo(m2.getName());
        if (c != 0)
            return c;
        return m1.toString().compareTo(m2.toString());
    }
}
