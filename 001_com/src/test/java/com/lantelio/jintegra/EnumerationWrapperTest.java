/*
 * Covers the IEnumVARIANT bridge over a Java Enumeration, and the VB-style collection handlers for
 * Vector and for general Collections. EnumerationWrapper keeps a position that Next, Skip, Reset
 * and Clone share. The handlers must be bound to their target through canHandle before Add,
 * Remove, Item, Count or _NewEnum will act on it.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class EnumerationWrapperTest {

    // Next answers S_OK when it fetched celt elements, else S_FALSE ([MS-OAUT] 3.3.4.1)
    private static Object[] next(EnumerationWrapper e, int celt, int expected) {
        // Next stores the fetched elements as an Object[] in rgVar[0] and their count in
        // fetched[0].
        Object[] rgVar = new Object[1];
        int[] fetched = new int[1];
        assertEquals(expected == celt ? 0 : 1, e.Next(celt, rgVar, fetched));
        assertEquals(expected, fetched[0]);
        return (Object[]) rgVar[0];
    }

    @Test
    public void nextSkipResetAndCloneServeIEnumVariant() {
        EnumerationWrapper e = new EnumerationWrapper(Collections.enumeration(Arrays.asList("a", "b", "c", "d")));
        // Fetching 2 of 4 elements returns "a" and "b" and leaves the position at "c".
        assertArrayEquals(new Object[] {"a", "b"}, next(e, 2, 2));
        Object[] clone = new Object[1];
        // The clone starts from the current position, "c", and then moves independently of the
        // original.
        e.Clone(clone);
        assertEquals(0, e.Skip(1));
        // Skip(1) passed over "c", so asking for 3 returns only "d" and S_FALSE.
        assertArrayEquals(new Object[] {"d"}, next(e, 3, 1));
        // At the end, Next returns an empty array rather than null.
        assertArrayEquals(new Object[0], next(e, 1, 0));
        EnumerationWrapper c = (EnumerationWrapper) clone[0];
        assertArrayEquals(new Object[] {"c", "d"}, next(c, 3, 2));
        // Skipping past the end returns S_FALSE, which is 1.
        assertEquals(1, c.Skip(1));
        e.Reset();
        assertArrayEquals(new Object[] {"a", "b", "c", "d"}, next(e, 4, 4));
    }

    @Test
    public void vectorIsAVbCollectionFromIndexOne() {
        // Indexes are 1-based. Add's third argument is Before and its fourth is After, matching
        // VB's Collection.Add.
        Collectionable h = new VectorHandler();
        Vector v = new Vector(Arrays.asList("a", "c"));
        assertFalse(h.canHandle(new ArrayList()));
        // A fresh handler is bound to the Vector after the rejected ArrayList.
        h = new VectorHandler();
        assertTrue(h.canHandle(v));
        // Inserting before position 2 puts "b" between "a" and "c".
        h.Add(new Object[] {"b"}, new Object[] {null}, new Object[] {new Short((short) 2)}, new Object[] {null});
        // With no Before or After given, "d" is appended at the end.
        h.Add(new Object[] {"d"}, new Object[] {null}, new Object[] {null}, new Object[] {null});
        assertEquals(4, h.Count());
        // A numeric string is accepted as an index.
        assertEquals("b", h.Item(new Object[] {"2"}));
        // A Double index works too: removing 1 drops "a", so the Vector itself is changed.
        h.Remove(new Object[] {new Double(1)});
        assertEquals(Arrays.asList("b", "c", "d"), v);
        assertEquals("b", h._NewEnum().nextElement());
    }

    @Test
    public void collectionIsAVbCollectionInIterationOrder() {
        Collectionable h = new CollectionHandler();
        List list = new ArrayList(Arrays.asList("a", "c"));
        assertTrue(h.canHandle(list));
        // After=1 inserts "b" behind the first element, "a".
        h.Add(new Object[] {"b"}, new Object[] {null}, new Object[] {null}, new Object[] {new Integer(1)});
        assertEquals(Arrays.asList("a", "b", "c"), list);

        LinkedHashSet set = new LinkedHashSet(list);
        h = new CollectionHandler();
        h.canHandle(set);
        // On a set, indexes follow iteration order, so 2 removes "b" and Item(2) then yields "c".
        h.Remove(new Object[] {new Integer(2)});
        assertEquals(2, h.Count());
        assertEquals("c", h.Item(new Object[] {new Integer(2)}));
        Enumeration en = h._NewEnum();
        assertEquals("a", en.nextElement());
        assertEquals("c", en.nextElement());
        assertFalse(en.hasMoreElements());
    }
}
