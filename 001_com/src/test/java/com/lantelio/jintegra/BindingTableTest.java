/*
 * Checks that BindingTable.equals returns false for a non-table, and for a pair where either side
 * lacks a string binding. Also checks that a table without any binding can still be hashed into a
 * HashSet and found there again.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

public class BindingTableTest {

    @Test
    public void equalsIsFalseForOtherObjectsAndTablesWithoutAddress() {
        BindingTable withAddress = new BindingTable();
        withAddress.addStringBinding(BindingTable.TAG_STRING_BINDING, "host");
        BindingTable without = new BindingTable();
        assertFalse(withAddress.equals("host"));
        assertFalse(without.equals(withAddress));
        assertFalse(withAddress.equals(without));
    }

    @Test
    public void tableWithoutAddressGoesIntoHashSet() {
        HashSet set = new HashSet();
        BindingTable table = new BindingTable();
        assertTrue(set.add(table));
        assertTrue(set.contains(table));
    }
}
