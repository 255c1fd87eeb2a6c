/*
 * Exercises JHashtable as an identity-keyed table. Two equal but distinct strings keep separate
 * entries, and an equal literal finds neither. put and remove return the previous value.
 * Enumerating values must yield each live value exactly once, even when values are removed during
 * the enumeration.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JHashtableTest {

    @Test
    public void equalObjectsStayApartAndAllValuesAreEnumerated() {
        JHashtable table = new JHashtable();
        String a = new String("x");
        String b = new String("x");
        table.put(a, "A");
        table.put(b, "B");
        assertEquals("A", table.get(a));
        assertEquals("B", table.get(b));
        // An equal string that is a different object finds nothing, so keys are matched by
        // identity, not by equals.
        assertNull(table.get("x"));

        // Adding 500 more distinct keys makes enumeration cover many entries, not just the first
        // two.
        Object[] keys = new Object[500];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Object();
            table.put(keys[i], new Integer(i));
        }
        assertEquals("B", table.put(b, "B2"));
        assertEquals("A", table.remove(a));
        // A second remove of the same key returns null because the entry is already gone.
        assertNull(table.remove(a));

        Set seen = new HashSet();
        for (Enumeration e = table.elements(); e.hasMoreElements();)
            assertTrue(seen.add(e.nextElement()));
        // The count is 500 keyed values plus "B2". "A" was removed and the old "B" was replaced.
        assertEquals(keys.length + 1, seen.size());
        assertTrue(seen.contains("B2"));
        assertFalse(seen.contains("A"));
    }

    @Test
    public void removingWhileEnumeratingMissesNoValue() {
        JHashtable table = new JHashtable();
        Object[] keys = new Object[50];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Object();
            table.put(keys[i], keys[i]);
        }
        int n = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements(); n++) {
            Object v = e.nextElement();
            // Each value here is also its own key, so removing the current value must not make the
            // enumeration skip or repeat any remaining value.
            assertSame(v, table.remove(v));
        }
        assertEquals(keys.length, n);
        assertFalse(table.elements().hasMoreElements());
    }
}
