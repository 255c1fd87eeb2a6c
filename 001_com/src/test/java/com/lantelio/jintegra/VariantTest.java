/*
 * Checks Variant's marshalling against exact wire bytes and by round trips: each value is written
 * with alignment on, read into a fresh Variant, and the reader must have no bytes left. It covers
 * scalar types, explicit VT codes, error and empty values, by-reference forms, safe arrays of one
 * and two dimensions with their column-major layout, and the element conversion done by
 * coerceArray.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class VariantTest {

    private static byte[] write(Variant v) throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        w.setAlignmentEnabled(true);
        v.writeTo(w);
        return w.toByteArray();
    }

    private static Variant read(byte[] bytes) throws IOException {
        PacketReader r = new PacketReader(true, new ByteArrayInputStream(bytes), null);
        r.setAlignmentEnabled(true);
        Variant v = new Variant("v");
        v.readFrom(r);
        // Requiring zero remaining bytes makes every round trip also prove that readFrom consumes
        // exactly what writeTo produced, padding included.
        assertEquals("all bytes read", 0, r.bytesAvailable());
        return v;
    }

    private static Variant roundTrip(Variant v) throws IOException {
        return read(write(v));
    }

    @Test
    public void wireVariantLayoutAndClSize() throws IOException {
        // [MS-OAUT] 2.2.29: clSize, rpcReserved, vt, 3 reserved words, discriminant, value
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 4, 3, 2, 1},
            write(new Variant("i4", 0x01020304)));
        // a double is aligned to 8 after the 20 byte header: 32 bytes, clSize 4
        byte[] r8 = write(new Variant("r8", new Double(1.5)));
        // clSize counts the wire form in 8-byte units: the i4 case is 24 bytes with clSize 3, and
        // here 20 header bytes, 4 of padding and 8 for the double make 32, so clSize is 4.
        assertEquals(32, r8.length);
        assertEquals(4, r8[0]);
        // a BSTR: referent id, then max count, byte length, actual count and the characters
        byte[] bstr = write(new Variant("s", "ab"));
        // The 40 bytes are 20 header bytes, a 4-byte referent id, three 4-byte counts and two
        // 2-byte characters, and 40 / 8 gives clSize 5.
        assertEquals(40, bstr.length);
        assertEquals(5, bstr[0]);
        assertArrayEquals(new byte[] {2, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 'a', 0, 'b', 0},
            java.util.Arrays.copyOfRange(bstr, 24, 40));
    }

    @Test
    public void valuesOfEachTypeRoundTrip() throws IOException {
        Date date = new Date(1234567890000L);
        Object[] values = {new Short((short) -2), new Integer(-3), new Float(2.5f), new Double(-1e300),
            date, "text", Boolean.TRUE, Boolean.FALSE, new Byte((byte) -7), new Long(Long.MIN_VALUE)};
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], roundTrip(new Variant("v", values[i])).getVARIANT());
        // Each code gets the same Integer 100; the read keeps the code, and whatever Number type
        // comes back must still hold 100.
        int[] vts = {18, 19, 22, 23, 16, 21, 6};
        for (int i = 0; i < vts.length; i++) {
            Variant v = roundTrip(new Variant("v", vts[i], new Integer(100)));
            assertEquals(vts[i], v.getVT());
            assertEquals(100, ((Number) v.getVARIANT()).intValue());
        }
        Variant error = roundTrip(new Variant("e", 10, new Long(0x80004005L)));
        assertEquals(new Long(0x80004005L), error.getVARIANT());
        // a missing argument: VT_ERROR DISP_E_PARAMNOTFOUND
        Variant missing = roundTrip(new Variant("m", 10, null));
        assertEquals(10, missing.getVT());
        assertNull(missing.getVARIANT());
        Variant empty = roundTrip(new Variant("n", null));
        assertEquals(0, empty.getVT());
        assertNull(empty.getVARIANT());
        // Under VT 8 a null value comes back null rather than as a string.
        assertNull(roundTrip(new Variant("s", 8, null)).getVARIANT());
    }

    @Test
    public void byRefValuesRoundTrip() throws IOException {
        // The 0x4000 bit stays in the VT read back, while getVARIANT returns the plain value
        // itself.
        Variant i4 = roundTrip(new Variant("r", 3 | 0x4000, new Integer(42)));
        assertEquals(0x4003, i4.getVT());
        assertEquals(new Integer(42), i4.getVARIANT());
        assertEquals("x", roundTrip(new Variant("r", 8 | 0x4000, "x")).getVARIANT());
        // VT_VARIANT | VT_BYREF holds a whole VARIANT of its own
        assertEquals(new Double(0.25), roundTrip(new Variant("r", 12 | 0x4000, new Double(0.25))).getVARIANT());
        // 0x2003 | 0x4000 = 0x6003, and the int[] comes back with its element type kept.
        Variant array = roundTrip(new Variant("r", 0x2003 | 0x4000, new int[] {1, 2}));
        assertArrayEquals(new int[] {1, 2}, (int[]) array.getVARIANT());
    }

    @Test
    public void safeArraysRoundTrip() throws IOException {
        assertArrayEquals(new String[] {"a", null, "ccc"},
            (String[]) roundTrip(new Variant("a", new String[] {"a", null, "ccc"})).getVARIANT());
        assertArrayEquals(new double[] {1.5, -2}, (double[]) roundTrip(new Variant("a", new double[] {1.5, -2})).getVARIANT(), 0);
        Object[] mixed = (Object[]) roundTrip(new Variant("a", new Object[] {new Integer(1), "two", null})).getVARIANT();
        assertArrayEquals(new Object[] {new Integer(1), "two", null}, mixed);
        short[][] matrix = (short[][]) roundTrip(new Variant("a", new short[][] {{1, 2, 3}, {4, 5, 6}})).getVARIANT();
        assertArrayEquals(new short[] {1, 2, 3}, matrix[0]);
        assertArrayEquals(new short[] {4, 5, 6}, matrix[1]);
    }

    @Test
    public void twoDimensionalSafeArrayIsColumnMajorWithRightmostBoundFirst() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        w.setAlignmentEnabled(true);
        // writeBody writes only the array part, without the 20-byte VARIANT header, so the offsets
        // below start at the conformance count.
        new Variant("a", new byte[][] {{1, 2, 3}, {4, 5, 6}}).writeBody(w, "a");
        byte[] b = w.toByteArray();
        // conformance 2, cDims 2, fFeatures, cbElements 1, cLocks (vt UI1 << 16), SF_I1, 6 elements, referent
        assertEquals(2, b[0]);
        assertEquals(2, b[4]);
        assertEquals(1, b[8]);
        // cLocks is a little-endian 32-bit word, so 17 shifted left by 16 shows up in its third
        // byte, offset 14.
        assertEquals(17, b[14]);
        assertEquals(16, b[16]);
        assertEquals(6, b[20]);
        // bounds: 3 columns first, then 2 rows; then the count and the elements
        assertEquals(3, b[28]);
        assertEquals(2, b[36]);
        assertEquals(6, b[44]);
        // Element (row r, column c) is stored at c * 2 + r, so (0,1) = 2 goes to index 2 and (1,0)
        // = 4 goes to index 1.
        assertArrayEquals(new byte[] {1, 4, 2, 5, 3, 6}, java.util.Arrays.copyOfRange(b, 48, 54));
    }

    @Test
    public void coerceArrayConvertsElementsAndDimensions() {
        // The class names the element type of the result: Object[][] with int[].class gives
        // int[][], and the Double 2.7 is cut to 2. With String.class an Integer becomes "1" and
        // null stays null.
        int[][] ints = (int[][]) Variant.coerceArray(new Object[][] {{new Short((short) 1), new Double(2.7)}}, int[].class);
        assertArrayEquals(new int[] {1, 2}, ints[0]);
        assertArrayEquals(new String[] {"1", null}, (String[]) Variant.coerceArray(new Object[] {new Integer(1), null}, String.class));
    }
}
