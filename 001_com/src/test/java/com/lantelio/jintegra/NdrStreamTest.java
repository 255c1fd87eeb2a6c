/*
 * Covers NDR marshalling in PacketWriter and PacketReader. It checks little-endian byte order and
 * natural alignment measured from the stream position, including reserved header bytes. Trace and
 * label calls must add no bytes. It also checks COM DATE and DECIMAL conversions and C-string and
 * skip reads that move the position used by later aligned reads.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Test;

public class NdrStreamTest {

    @Test
    public void alignedValuesRoundTripAndTraceCallsAddNoBytes() throws IOException {
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // A non-null PrintStream switches on tracing, which must fill the trace without changing
        // the packet bytes.
        PacketWriter w = new PacketWriter(true, new PrintStream(trace));
        w.setAlignmentEnabled(true);
        w.begin("struct");
        w.writeUnsignedByte(7, "u8", "a");
        w.writeUnsignedLong(0xFFFFFFFEL, "u32", "b");
        w.begin("label");
        w.writeUnsignedShort(0x1234, "u16", "c");
        w.writeHyper(0x0102030405060708L, "hyper", "d");
        w.logPacket(new byte[] {9, 9, 9});
        w.end();
        byte[] bytes = w.toByteArray();
        // The byte 7 is padded to offset 4, the 32-bit value takes 4 to 7, the short takes 8 and
        // 9, and six bytes of padding bring the hyper to 16.
        assertArrayEquals(new byte[] {7, 0, 0, 0, (byte) 0xFE, -1, -1, -1, 0x34, 0x12, 0, 0, 0, 0, 0, 0,
            8, 7, 6, 5, 4, 3, 2, 1}, bytes);
        assertTrue(trace.size() > 0);

        PacketReader r = new PacketReader(true, new ByteArrayInputStream(bytes), null);
        r.setAlignmentEnabled(true);
        r.beginStruct("struct");
        assertEquals(7, r.readUnsignedByte(null, null));
        assertEquals(0xFFFFFFFEL, r.readUnsignedLong(null, null));
        // Logging on the reader must not consume input either.
        r.logPacket(bytes);
        assertEquals(0x1234, r.readUnsignedShort(null, null));
        assertEquals(0x0102030405060708L, r.readHyper(null, null));
        r.endStruct();
        assertEquals(24, r.getPosition());
    }

    @Test
    public void paddingCountsFromTheReservedHeaderAndAlignPadsWithAlignmentOff() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        // Reserved bytes are left out of toByteArray but counted in the position.
        w.reserve(24);
        w.writeUnsignedByte(1, null, null);
        w.writeUnsignedInt(2, null, null);
        w.align(8);
        // With alignment off, the int follows the byte directly at offset 25. align(8) still pads
        // from 29 to 32.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0, 0, 0}, w.toByteArray());
        w.setAlignmentEnabled(true);
        w.writeUnsignedByte(3, null, null);
        w.writeUnsignedInt(4, null, null);
        // With alignment on, 3 goes at 32 and the int is padded to 36, ending at 40.
        assertEquals(24 + 16, w.getPosition());
    }

    @Test
    public void comDatesCountDaysFrom1899AndNegativeFractionsCountForward() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1900, Calendar.JANUARY, 1, 12, 0, 0);
        // Day 0 is 30 December 1899, so 2.5 means 1 January 1900 at noon.
        assertEquals(c.getTime(), NDRStream.comDateToJavaDate(2.5));
        assertEquals(2.5, NDRStream.javaDateToComDate(c.getTime()), 0);
        c.set(1899, Calendar.DECEMBER, 29, 6, 0, 0);
        // For -1.25 the whole part counts back one day, to 29 December, while the fraction counts
        // forward to 06:00, not back to 18:00 of the 28th.
        assertEquals(c.getTime(), NDRStream.comDateToJavaDate(-1.25));
        assertEquals(-1.25, NDRStream.javaDateToComDate(c.getTime()), 0);
    }

    @Test
    public void comDecimalIsSignedNinetySixBitMagnitudeWithScale() {
        // The arguments are scale 2, sign byte 0x80 for negative, high word 1 and low word all
        // ones. The magnitude is then 2^64 + (2^64 - 1) = 36893488147419103231, shown with 2
        // decimals.
        assertEquals(new BigDecimal("-368934881474191032.31"), NDRStream.toBigDecimal(2, (byte) 0x80, 1L, -1L));
        assertEquals(new BigDecimal("1.5"), NDRStream.toBigDecimal(1, 0, 0L, 15L));
    }

    @Test
    public void decimalWithNegativeScaleIsWrittenWithScaleZero() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        w.writeDecimal(new BigDecimal("1E+2"), "d");
        // 1E+2 is stored as 100 with scale 0. The 14 in the first two bytes is VT_DECIMAL,
        // followed by scale, sign, a zero high word and the low 64 bits.
        assertArrayEquals(new byte[] {14, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0}, w.toByteArray());
    }

    @Test
    public void charFollowsTheStreamByteOrder() throws IOException {
        // The bytes 0x41, 0 read little-endian give 'A'.
        assertEquals('A', reader(0x41, 0).readChar());
    }

    @Test
    public void cStringCountsItsBytesBeforeAnAlignedRead() throws IOException {
        PacketReader r = reader('a', 'b', 0, 0, 7, 0, 0, 0);
        r.setAlignmentEnabled(true);
        // The three bytes of "ab" and its terminator count toward the position, so one padding
        // byte precedes the int.
        assertEquals("ab", r.readCString(null));
        assertEquals(7, r.readUnsignedInt(null, null));
    }

    @Test(timeout = 5000, expected = EOFException.class)
    public void cStringWithoutTerminatorEndsAtEndOfStream() throws IOException {
        // A missing terminator must end with EOFException rather than looping, which the timeout
        // guards.
        reader('a', 'b').readCString(null);
    }

    @Test
    public void skippedBytesCountBeforeAnAlignedRead() throws IOException {
        PacketReader r = reader(1, 2, 0, 0, 7, 0, 0, 0);
        r.setAlignmentEnabled(true);
        // The two skipped bytes move the position, so the aligned read skips two more bytes of
        // padding and finds 7.
        r.skipBytes(2);
        assertEquals(7, r.readUnsignedInt(null, null));
    }

    @Test(timeout = 5000, expected = EOFException.class)
    public void skippingPastTheEndOfStreamFails() throws IOException {
        reader(1, 2).skipBytes(4);
    }

    private static PacketReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        return new PacketReader(true, new ByteArrayInputStream(b), null);
    }
}
