package com.lantelio.jintegra;

import java.io.IOException;

/**
 * An <code>IOException</code> that carries a numeric error code and can be
 * written to and read from a packet.
 */
final class ComIOException
    extends IOException {
	
	long getCode() {
		return this.code;
	}

    ComIOException(long code) {
        this.code = code;
    }

    void write(PacketWriter out)
        throws IOException {

        out.begin(decode(""));

        out.writeLong(0L, decode(""), decode(""));
        out.writeUnsignedInt(code, decode(""), decode(""));

        out.writeShort(0, decode(""), decode(""));

        out.writeShort(0, decode(""), decode(""));

        out.end();
    }

    ComIOException(PacketReader in)
        throws IOException {
        in.begin(decode(""));

        in.readLong(decode(""), decode(""));
        code = in.readUnsignedInt(decode(""), decode(""));

        in.readShort(decode(""), decode(""));

        in.readShort(decode(""), decode(""));

        in.end();
    }

    private long code;
    
    private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int count = 0, n = chars.length; count < n; count++) {
			char ch = chars[count];
			chars[count] = (char) (ch ^ ( (count % 5 == 0) ? 'g' :
										 (count%5 == 1) ? 'K' :
										 (count %5 == 2) ? '^' :
										 (count % 5 == 3) ? '.' : '\u0007'));
		}
		return new String(chars);
	}    
}
