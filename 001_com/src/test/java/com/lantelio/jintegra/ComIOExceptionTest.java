/*
 * Round-trips a COM fault body: the code is written into a 16-byte body at offset 8 and read back.
 * A little-endian body captured from Windows must decode to the status stored in bytes 8 to 11.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ComIOExceptionTest {

    /** C706 12.6.4.7: alloc_hint, p_cont_id, cancel_count, reserved, status, reserved. */
    @Test
    public void faultBodyCarriesTheStatusAtOffsetEight() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        new ComIOException(0x80070005L).write(w);
        byte[] body = w.toByteArray();
        assertEquals(16, body.length);
        assertEquals(0x80070005L, PacketReader.decodeUnsignedInt(true, body, 8));

        byte[] windowsFault = {16, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0x1c, 0, 0, 0, 0};
        // The bytes 5, 0, 1, 0x1c at offset 8, read little-endian, give 0x1c010005.
        assertEquals(0x1c010005L,
            new ComIOException(new PacketReader(true, new ByteArrayInputStream(windowsFault), null)).getCode());
    }
}
