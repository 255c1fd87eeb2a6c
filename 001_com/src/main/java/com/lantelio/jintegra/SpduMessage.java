/*
 * Builds an outgoing message that wraps an AuthBase body behind a PDU header, and records in
 * encodedLength how many bytes the body produced. Also parses an incoming authentication message
 * to extract the domain, user and host names plus two response byte arrays. Parsing walks a fixed
 * series of length descriptors and decides between narrow and wide strings. It then reads the
 * variable payloads one after another.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class SpduMessage
    implements PduCodec
{
    AuthBase body;
    /**
     * Set only by write: the writer position after body.write minus the position before it.
     */
    int encodedLength;

    int getEncodedLength()
    {
        return encodedLength;
    }

    long messageId;
    String domainName;
    String userName;
    String hostName;
    byte[] lmResponse;
    byte[] ntResponse;

    SpduMessage(AuthBase body, long messageId)
    {
        this.body = body;
        this.messageId = messageId;
    }

    SpduMessage(PacketReader preader, PduHeader ph)
        throws IOException
    {
        preader.beginGroup(decryptString(""));
        preader.readBytes(new byte[4], decryptString(""));

        preader.beginGroup(decryptString(""));

        preader.readUnsignedByte(decryptString(""), decryptString(""));
        preader.readUnsignedByte(decryptString(""), decryptString(""));
        preader.readUnsignedByte(decryptString(""), decryptString(""));
        preader.readUnsignedByte(decryptString(""), decryptString(""));
        preader.readUnsignedInt(decryptString(""), decryptString(""));

        preader.beginGroup(decryptString(""));

        // 8 bytes followed by the message type

        preader.readBytes(new byte[8], decryptString(""));
        // Any message type other than 3 is logged and the constructor returns early, before
        // closing the groups it opened. All name and response fields stay null.
        long type;
        if ((type = preader.readUnsignedInt(decryptString(""), decryptString(""))) != 3L)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(type)));
            return;
        }

        int lmResponseLength;

        // Each descriptor is a length, then a short that is ignored, then a 32-bit value that is
        // ignored except in the domain name's descriptor.
        lmResponseLength      = preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedInt(decryptString(""), decryptString(""));

        int ntResponseLength;

        ntResponseLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedInt(decryptString(""), decryptString(""));

        int domainNameLength;

        domainNameLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedShort(decryptString(""), decryptString(""));
        type = preader.readUnsignedInt(decryptString(""), decryptString(""));

        // A domain name offset of 52 marks the legacy layout

        type = (type == 52L) ? 1L : 0L;
        // legacy keeps the layout decision, because type is reused below for the string width.
        boolean legacy = (type == 1);

        int userNameLength;

        userNameLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedInt(decryptString(""), decryptString(""));

        // Host name info

        int hostNameLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedShort(decryptString(""), decryptString(""));
        preader.readUnsignedInt(decryptString(""), decryptString(""));

        if (type == 1)
        {
            Log.log(3, decryptString(""));
        }

        int sessionKeyLength = 0;
        long ntlmFlags = 0;

        // Only the non-legacy layout has a session key descriptor and a flags word. In the legacy
        // layout type stays 1, so strings are read narrow.
        if (type != 1)
        {
            sessionKeyLength = preader.readUnsignedShort(decryptString(""), decryptString(""));
            preader.readUnsignedShort(decryptString(""), decryptString(""));
            preader.readUnsignedInt(decryptString(""), decryptString(""));

            // Flags word

            ntlmFlags = preader.readUnsignedInt(decryptString(""), decryptString(""));

            // Reflects the UNICODE flag setting

            type = (((ntlmFlags & 1L) != 0) ? 0L : 1L);

            // Skip 8 bytes

            if ((ntlmFlags & 0x2000000L) != 0)
            {
                preader.readString(8, decryptString(""));
            }
        }

        // Type 1 means narrow strings, otherwise wide strings of half the byte length

        domainName = (type == 1)
                   ? preader.readString(domainNameLength, decryptString(""))
                   : preader.readFixedWideString(decryptString(""), domainNameLength / 2);
        // Wide lengths are byte counts, so a userNameLength of 12 reads 6 wide characters, while
        // the narrow path reads 12 bytes.
        userName = (type == 1)
                     ? preader.readString(userNameLength, decryptString(""))
                     : preader.readFixedWideString(decryptString(""), userNameLength / 2);
        hostName = (type == 1)
                   ? preader.readString(hostNameLength, decryptString(""))
                   : preader.readFixedWideString(decryptString(""), hostNameLength / 2);
        // Payloads are read back to back in the order domain, user, host, lmResponse, ntResponse,
        // session key, not at the offsets stored in the descriptors.
        lmResponse = new byte[lmResponseLength];
        preader.readBytes(lmResponse, decryptString(""));

        ntResponse = new byte[ntResponseLength];
        preader.readBytes(ntResponse, decryptString(""));

        if (!legacy)
        {
            // The session key is read only to move past it and is not kept.
            byte[] data = new byte[sessionKeyLength];
            preader.readBytes(data, decryptString(""));
        }

        preader.endGroup();
        preader.endGroup();
        preader.endGroup();
    }

    final void write(PacketWriter pwriter)
        throws IOException
    {
        pwriter.beginGroup(decryptString(""));

        IRpcCommonHeader constants =
            (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // Type constant 8 makes PduHeader.write leave out the call id, and the flags and call id
        // are 0.
        PduHeader ph = new PduHeader(constants.getValue(8), 0, 0);
        ph.write(pwriter);

        pwriter.writeBytes(new byte[8], 0, 8, decryptString(""));

        pwriter.beginGroup(decryptString(""));

        // Four single bytes, 0x0A, 2, 0 and 0, come before the message id inside the inner group.
        pwriter.writeByteAligned(0x0A, decryptString(""), decryptString(""));

        pwriter.writeByteAligned(2, decryptString(""), decryptString(""));

        pwriter.writeByteAligned(0, decryptString(""), decryptString(""));

        pwriter.writeByteAligned(0, decryptString(""), decryptString(""));

        // Message id

        pwriter.writeUnsignedInt(messageId, decryptString(""), decryptString(""));

        // The position is taken before and after body.write, so encodedLength counts only the
        // body's bytes and not the headers written before it.
        int start = pwriter.getPosition();
        body.write(pwriter);
        encodedLength = pwriter.getPosition() - start;

        pwriter.endGroup();
        pwriter.endGroup();
    }

	/**
	 * Uses the same per-index XOR as the other classes, with this class's own five values.
	 */
	private static String decryptString(String s)
	{
		int nl;
		char[] ac = s.toCharArray();
		char xr = 0;
		for (int n = 0; n < (nl = ac.length); n++) {
			switch (n % 5) {
				case 0:
					xr = 4;
					break;
				case 1:
					xr = 121;
					break;
				case 2:
					xr = 94;
					break;
				case 3:
					xr = 72;
					break;
				default:
					xr = 89;
					break;
			}
			ac[n] = (char)(ac[n] ^ xr);
		}
		return(new String(ac));
	}
}
