/*
 * Checks the 16-byte RPC PDU header. PduHeader is written to exact bytes and parsed back, and its
 * fragment length is read straight from a byte array in the byte order that its
 * data-representation bytes name. An SpduMessage is checked for its size and its last eight bytes.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class PduHeaderTest {

    @Test
    public void requestHeaderCarriesTheDrepAndDecodes() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        new PduHeader(0, 0x83, 5, 40, 16).write(w);
        byte[] bytes = w.toByteArray();
        assertArrayEquals(new byte[] {5, 0, 0, (byte) 0x83, 0x10, 0, 0, 0, 40, 0, 16, 0, 5, 0, 0, 0}, bytes);
        assertEquals(40, PduHeader.getFragmentLength(bytes, PduHeader.getPosition(bytes)));

        PduHeader h = new PduHeader(new PacketReader(true, new ByteArrayInputStream(bytes), null));
        assertEquals(0, h.getPType());
        assertEquals(5, h.getCallId());
        assertEquals(16, h.getAuthLength());
        assertTrue(h.hasObjectUuid());
    }

    @Test
    public void fragmentLengthFollowsTheDrepByteOrder() {
        // Data-representation byte 0 at offset 4 selects big-endian, so the length bytes 1, 2 at
        // offsets 8 and 9 read as 0x0102 = 258.
        byte[] bigEndian = {5, 0, 2, 3, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0};
        assertEquals(0x0102, PduHeader.getFragmentLength(bigEndian, PduHeader.getPosition(bigEndian)));
    }

    @Test
    public void auth3HasCallIdAndPadBeforeTheSecurityTrailer() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        new SpduMessage(new NullAuth(), 9).write(w);
        byte[] bytes = w.toByteArray();
        // The 28 bytes are the 16-byte header, 4 more bytes, then the 8-byte trailer from offset
        // 20, which ends with the 9 given to the constructor.
        assertEquals(28, bytes.length);
        assertEquals(16, bytes[2]);
        assertArrayEquals(new byte[] {10, 2, 0, 0, 9, 0, 0, 0},
            java.util.Arrays.copyOfRange(bytes, 20, 28));
    }
}
