/*
 * Encodes a session message as a PDU header followed by a short body, and decodes the body part of
 * such a message. write builds the header itself from the bind request's call id. The reading
 * constructor starts at the message type, so the reader must already be past the PDU header.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class SessionHeader
    implements PduCodec
{
    int messageType;
    long expiry;
    long timestamp;

    SessionHeader(BindRequest request, int messageType)
    {
        timestamp = request.getCallId();
        this.messageType = messageType;
    }

    SessionHeader(PacketReader preader)
        throws IOException
    {
        preader.beginGroup(decryptString(""));
        messageType = preader.readUnsignedShort(decryptString(""), decryptString(""));
        try
        {
            preader.readUnsignedByte(decryptString(""), decryptString(""));
            preader.readUnsignedByte(decryptString(""), decryptString(""));
            // A body that ends after the message type raises EOFException, which is swallowed, so
            // expiry stays 0 and the group is still closed.
            expiry = preader.readUnsignedInt(decryptString(""), decryptString(""));
        }
        catch (EOFException e)
        {
        }
        preader.endGroup();
    }

    void write(PacketWriter pwriter)
        throws IOException
    {
        pwriter.beginGroup(decryptString(""));

        IRpcCommonHeader constants =
            (IRpcCommonHeader)InternalInstanciator.getObj(this);

        // Type and flags come from constants 5 and 26, the fragment length is a fixed 20, and the
        // call id is the value held in timestamp.
        PduHeader header = new PduHeader(constants.getValue(5),
                                         constants.getValue(26),
                                         timestamp,
                                         20);
        header.write(pwriter);

        pwriter.writeShortAligned(messageType, decryptString(""), decryptString(""));
        pwriter.writeByteAligned(constants.getValue(22), decryptString(""), decryptString(""));
        pwriter.writeByteAligned(constants.getValue(23), decryptString(""), decryptString(""));
        // Writes a constant 5 in the slot that the reader takes as expiry.
        pwriter.writeUnsignedInt(5L, decryptString(""), decryptString(""));

        pwriter.endGroup();
    }

	private static String decryptString(String s)
	{
		int nl;
		char[] ac = s.toCharArray();
		char xr = 0;
		for (int n = 0; n < (nl = ac.length); n++) {
			switch (n % 5) {
				case 0:
					xr = 35;
					break;
				case 1:
					xr = 71;
					break;
				case 2:
					xr = 57;
					break;
				case 3:
					xr = 38;
					break;
				default:
					xr = 71;
					break;
			}
			ac[n] = (char)(ac[n] ^ xr);
		}
		return(new String(ac));
	}
}
