/*
 * Sorts three reflected methods of Sample with a MemberComparator built from null. Names are
 * compared first, so a() leads. The two b overloads are then ordered by their parameters, so
 * b(int) comes before b(String).
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class MemberComparatorTest
{
    public static class Sample
    {
        public void b(String s) {}
        public void a() {}
        public void b(int i) {}
    }

    @Test
    public void ordersByNameThenSignature() throws Exception
    {
        Method[] m = {
            Sample.class.getMethod("b", String.class),
            Sample.class.getMethod("a"),
            Sample.class.getMethod("b", int.class) };
        // The input is deliberately out of order: one b overload comes before a(), and the other
        // comes after it.
        Arrays.sort(m, new MemberComparator(null));
        assertEquals(Sample.class.getMethod("a"), m[0]);
        assertEquals(Sample.class.getMethod("b", int.class), m[1]);
        assertEquals(Sample.class.getMethod("b", String.class), m[2]);
    }
}
