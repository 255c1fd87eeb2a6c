package com.lantelio.java2com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteCipherTest
{
    // A licence code is checked against the first 16 bytes, fed in one or more parts.

    @Test
    public void partsGiveTheSameSixteenBytesAsTheWhole()
    {
        byte[] buf = "company e-mail".getBytes();
        ByteCipher c = new ByteCipher();
        c.reset();
        c.process(buf, buf.length);
        byte[] whole = c.result();
        assertEquals(16, whole.length);

        c.process(new byte[] { 1, 2, 3 }, 3);
        c.reset();
        c.process(buf, 7);
        c.process(new String(buf).substring(7).getBytes(), buf.length - 7);
        assertArrayEquals(whole, c.result());
    }
}
