/*
 * Holds the fixed header at the start of each protocol data unit and converts it to and from bytes
 * with PacketWriter and PacketReader. The layout is two bytes taken from constants, the message
 * type at byte 2, the flags at byte 3, a four-byte data representation at 4, the fragment and auth
 * lengths at 8 and 10, and a call id at 12. Static helpers read or patch these positions directly
 * in a raw buffer. Protocol constants come from an IRpcCommonHeader object looked up through
 * InternalInstanciator.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class PduHeader
    implements PduCodec
{
    private static final int FLAGS_INDEX = 3;
    private static final int EXTENDED_FLAGS_INDEX = 4;
    private static final int LENGTH_OFFSET = 8;
    private static final int SECOND_LENGTH_OFFSET = 10;
    private static final int SEQUENCE_OFFSET = 12;

    private int messageType;
    private int flags;
    /**
     * write sends this value as it is, and the read constructor overwrites it with the incoming
     * four bytes.
     */
    private byte[] dataRepresentation = {0x10, 0, 0, 0};
    private int fragLength = 72;
    private int authLength;
    private long callId;

    int getFragLength()
    {
        return fragLength;
    }

    int getMessageType()
    {
        return messageType;
    }

    long getCallId()
    {
        return callId;
    }

    int getPType()
    {
        return messageType;
    }

    int getAuthLength()
    {
        return authLength;
    }

    /**
     * Returns offset 8, where the fragment length begins, without looking at the buffer.
     */
    static int getPosition(byte[] buf)
    {
        return LENGTH_OFFSET;
    }

    static int getFragmentLength(byte[] buf, int pos)
    {
        int lo = buf[pos] & 0xFF, hi = buf[pos + 1] & 0xFF;
        // Bit 0x10 of byte 4 selects the byte order. For example, the bytes 0x48 0x00 give 72 when
        // the bit is set and 0x4800 (18432) when it is clear.
        return (buf[4] & 0x10) != 0 ? hi << 8 | lo : lo << 8 | hi;
    }

    boolean hasObjectUuid()
    {
        IRpcCommonHeader constants =
            (IRpcCommonHeader)InternalInstanciator.getObj(this);
        return (flags & constants.getValue(27)) == constants.getValue(27);
    }

    static boolean hasObjectUuid(byte[] buf)
        throws IOException
    {
        IRpcCommonHeader constants =
            (IRpcCommonHeader)InternalInstanciator.getObj(new CommonHeaderA());
        // Unlike the instance method, this counts any overlap with the flag mask as a match, not
        // only a full match.
        return (buf[FLAGS_INDEX] & constants.getValue(27)) != 0;
    }

    static boolean isExtended(byte[] buf)
    {
        // True when any of the upper four bits of the first data representation byte is set, as
        // with the default 0x10.
        return (buf[EXTENDED_FLAGS_INDEX] & 0xF0) != 0;
    }

    static byte getMessageCode(byte[] buf)
        throws IOException
    {
        return buf[2];
    }

    static int readLength(byte[] buf, boolean bigEndian)
        throws IOException
    {
        // Reads only the two bytes at offset 8, as an unsigned short in the requested byte order.
        ByteArrayInputStream bis =
            new ByteArrayInputStream(buf, LENGTH_OFFSET, 2);
        PacketReader preader = new PacketReader(bigEndian, bis, null);
        return preader.readUnsignedShort(null, null);
    }

    static long readSequence(byte[] buf, boolean bigEndian)
        throws IOException
    {
        return PacketReader.decodeUnsignedInt(bigEndian, buf, SEQUENCE_OFFSET);
    }

    static boolean isFinal(byte[] buf)
        throws IOException
    {
        IRpcCommonHeader constants =
            (IRpcCommonHeader)InternalInstanciator.getObj(new CommonHeaderB());
        return (buf[FLAGS_INDEX] & constants.getValue(25)) != 0;
    }

    static void writeLengths(byte[] buf, int length1, int length2,
                             boolean bigEndian)
        throws IOException
    {
        PacketWriter pwriter = new PacketWriter(bigEndian, null);
        // Both lengths are encoded in the requested byte order into a scratch writer. The first
        // two bytes are then copied to offset 8 and the next two to offset 10, overwriting those
        // positions in buf.
        pwriter.writeShortAligned(length1, null, null);
        pwriter.writeShortAligned(length2, null, null);
        byte[] header = pwriter.getBytes();

        System.arraycopy(header, 0, buf, LENGTH_OFFSET, 2);
        System.arraycopy(header, 2, buf, SECOND_LENGTH_OFFSET, 2);
    }

    PduHeader(int messageType, int flags, long callId)
        throws IOException
    {
        this(messageType, flags, callId, 0, 0);
    }

    PduHeader(int messageType, int flags, long callId, int fragLength)
        throws IOException
    {
        this(messageType, flags, callId, fragLength, 0);
    }

    PduHeader(int messageType, int flags, long callId, int fragLength,
              int authLength)
        throws IOException
    {
        this.messageType    = messageType;
        this.flags          = flags;
        this.fragLength     = fragLength;
        this.authLength     = authLength;
        this.callId         = callId;
    }

    final void write(PacketWriter pwriter)
        throws IOException
    {
        pwriter.beginGroup(decryptString(""));

        IRpcCommonHeader constants =
            (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // The field order here must match the read constructor and the static offsets above.
        pwriter.writeByteAligned(constants.getValue(22), decryptString(""), decryptString(""));
        pwriter.writeByteAligned(constants.getValue(23), decryptString(""), decryptString(""));
        pwriter.writeByteAligned(messageType, decryptString(""), decryptString(""));
        pwriter.writeByteAligned(flags, decryptString(""), decryptString(""));
        pwriter.writeBytes(dataRepresentation, 0, 4, decryptString(""));
        pwriter.writeShortAligned(fragLength, decryptString(""), decryptString(""));
        pwriter.writeShortAligned(authLength, decryptString(""), decryptString(""));
        // The call id is left out for the message type given by constant 8, so such headers are
        // four bytes shorter. The read constructor always reads a call id.
        if (messageType != constants.getValue(8))
        {
            pwriter.writeUnsignedInt(callId, decryptString(""), decryptString(""));
        }

        pwriter.endGroup();
    }

    PduHeader(PacketReader preader)
        throws IOException
    {
        preader.beginGroup(decryptString(""));

        // The two leading bytes are read and dropped without being checked against the constants
        // that write uses.
        preader.readUnsignedByte(decryptString(""), decryptString(""));
        preader.readUnsignedByte(decryptString(""), decryptString(""));

        messageType = preader.readUnsignedByte(decryptString(""), decryptString(""));
        flags = preader.readUnsignedByte(decryptString(""), decryptString(""));
        preader.readBytes(dataRepresentation, decryptString(""));
        fragLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
        authLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
        callId = preader.readUnsignedInt(decryptString(""), decryptString(""));

        preader.endGroup();
    }

	/**
	 * XORs each character with one of five fixed values chosen by its index modulo 5, so applying
	 * it twice returns the input.
	 */
	private static String decryptString(String s)
	{
		int nl;
		char[] ac = s.toCharArray();
		char xr = 0;
		for (int n = 0; n < (nl = ac.length); n++) {
			switch (n % 5) {
				case 0:
					xr = 94;
					break;
				case 1:
					xr = 127;
					break;
				case 2:
					xr = 62;
					break;
				case 3:
					xr = 29;
					break;
				default:
					xr = 6;
					break;
			}
			ac[n] = (char)(ac[n] ^ xr);
		}
		return(new String(ac));
	}
}
