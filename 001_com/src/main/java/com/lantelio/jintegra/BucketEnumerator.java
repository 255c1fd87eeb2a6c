/*
 * Walks the entries of a chained hash table, bucket array from last index down to 0, yielding each
 * entry's key or value depending on the keys flag. Inside one bucket it follows each entry's next
 * link until the chain ends, then resumes scanning lower buckets. The index and next fields are
 * shared by both methods: hasMoreElements may move index and preload next, and nextElement then
 * consumes that entry without scanning again.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class BucketEnumerator implements Enumeration {

    boolean keys;
    int index;
    HashEntry[] buckets;
    HashEntry next;

    BucketEnumerator(HashEntry[] buckets, boolean keys) {
        this.buckets = buckets;
        this.keys = keys;
        // Starting at the array length means the first index-- > 0 test reads buckets[length - 1];
        // an empty array ends at once.
        index = buckets.length;
    }

    /**
     * Tests if there are more elements to be returned.
     */

    public boolean hasMoreElements() {
        if (next != null) {
            return true;
        } else {
            while (index-- > 0) {
                if ((next = buckets[index]) != null) {
                    return true;
                }
            }

            return false;
        }
    }

    public Object nextElement() {
        if (next == null) {
            while (index-- > 0) {
                if ((next = buckets[index]) != null) {
                    break;
                }
            }
        }

        if (next != null) {
            HashEntry entry = next;

            // A null link ends the chain, so the next call goes back to scanning buckets.
            next = entry.next;

            return keys ? entry.key : entry.value;
        } else {
            // Reached once every bucket below the index has been scanned empty.
            throw new NoSuchElementException(decodeString(""));
        }
    }

    /**
     * XORs each character with one of five keys picked by position mod 5, so applying it twice
     * returns the input.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 84;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
