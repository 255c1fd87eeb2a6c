/*
 * Builds the client's three NTLM messages for a bind. sendNegotiate writes a fixed 32 byte
 * NEGOTIATE, and readChallenge stores the CHALLENGE bytes unparsed. sendAuthenticate parses that
 * stored message, derives the responses and writes the AUTHENTICATE. The stored message is the
 * only state between calls, so readChallenge must run before sendAuthenticate, which throws
 * without it; release drops it. Every integer field is little-endian, through putInt, getInt and
 * getShort.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * The client side of NTLM ([MS-NLMP]) with the domain, user and password of an AuthInfo:
 * NEGOTIATE with the bind, the server's CHALLENGE from the bind_ack, and an AUTHENTICATE
 * message with the NTLMv2 and LMv2 responses with auth3.
 */
final class NTLMClientAuth extends AuthBase {

    /**
     * The "NTLMSSP" text plus a zero byte, which opens every NTLM message.
     */
    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
    // UNICODE, OEM, REQUEST_TARGET, NTLM, ALWAYS_SIGN, EXTENDED_SESSIONSECURITY
    private static final int NEGOTIATE_FLAGS = 0x00000001 | 0x00000002 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00080000;
    /**
     * The version flag; it is cleared from the flags echoed in the AUTHENTICATE, whose header
     * built below carries no version field.
     */
    private static final int NEGOTIATE_VERSION = 0x02000000;
    private static final SecureRandom random = new SecureRandom();

    private final AuthInfo authInfo;
    /**
     * The whole CHALLENGE as read; null before readChallenge and after release.
     */
    private byte[] challengeMessage;

    NTLMClientAuth(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    void sendNegotiate(PacketWriter writer) throws IOException {
        byte[] message = new byte[32];
        System.arraycopy(SIGNATURE, 0, message, 0, 8);
        // MessageType 1 (NEGOTIATE); sendAuthenticate writes 3.
        putInt(message, 8, 1);
        putInt(message, 12, NEGOTIATE_FLAGS);
        // empty domain and workstation fields, their offsets at the end of the message
        putInt(message, 20, 32);
        putInt(message, 28, 32);
        writer.writeBytes(message, 0, message.length, "NEGOTIATE");
    }

    void readChallenge(PacketReader reader) throws IOException {
        // Takes the rest of the reader's bytes as the message; its fields are parsed only later,
        // in sendAuthenticate.
        challengeMessage = new byte[reader.bytesAvailable()];
        reader.readBytes(challengeMessage, "CHALLENGE");
    }

    void sendAuthenticate(PacketWriter writer) throws IOException {
        // At least 32 bytes are needed to reach the flags at 20 and the server challenge at
        // 24..31.
        if (challengeMessage == null || challengeMessage.length < 32) {
            throw new IOException("No NTLM challenge from the server");
        }
        byte[] serverChallenge = new byte[8];
        System.arraycopy(challengeMessage, 24, serverChallenge, 0, 8);
        // Echoes the server's flags with UNICODE forced on, since every string below is UTF-16LE,
        // and the version bit cleared.
        int flags = (getInt(challengeMessage, 20) | 0x00000001) & ~NEGOTIATE_VERSION;
        byte[] targetInfo = new byte[0];
        // TargetInfoFields hold the length at 40 and the offset at 44; the block is used only if
        // it lies past the 48 byte header and inside the message, else an empty block goes into
        // temp.
        if (challengeMessage.length >= 48) {
            int length = getShort(challengeMessage, 40);
            int offset = getInt(challengeMessage, 44);
            if (length > 0 && offset >= 48 && offset + length <= challengeMessage.length) {
                targetInfo = new byte[length];
                System.arraycopy(challengeMessage, offset, targetInfo, 0, length);
            }
        }

        byte[] domain = NTLMAuthenticate.unicode(authInfo.getDomain() == null ? "" : authInfo.getDomain());
        byte[] user = NTLMAuthenticate.unicode(authInfo.getUser());
        byte[] clientChallenge = new byte[8];
        random.nextBytes(clientChallenge);
        // temp: versions 1 and 1, 6 zero bytes, the time in 100 ns units since 1601, the client challenge, 4 zero bytes, the target info, 4 zero bytes
        byte[] temp = new byte[28 + targetInfo.length + 4];
        temp[0] = 1;
        temp[1] = 1;
        // Adds the 11644473600000 ms from 1601 to 1970, then scales ms to 100 ns ticks; at the
        // 1970 epoch this gives 116444736000000000, stored low word at 8 and high word at 12.
        long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
        putInt(temp, 8, (int) time);
        putInt(temp, 12, (int) (time >>> 32));
        System.arraycopy(clientChallenge, 0, temp, 16, 8);
        System.arraycopy(targetInfo, 0, temp, 28, targetInfo.length);

        byte[] ntResponse, lmResponse;
        try {
            // The NTLMv2 key is HMAC-MD5 over the upper-case user plus the domain as given, keyed
            // with the MD4 of the password. NTLMAuthenticate.authenticate derives the same key, so
            // its server check accepts these responses.
            byte[] responseKey = NTLMAuthenticate.hmacMd5(NTLMAuthenticate.md4(NTLMAuthenticate.unicode(authInfo.getPassword())),
                NTLMAuthenticate.unicode(authInfo.getUser().toUpperCase() + (authInfo.getDomain() == null ? "" : authInfo.getDomain())));
            // NT response: a 16 byte proof over the server challenge plus temp, then temp itself;
            // authenticate splits it at 16 to rebuild the blob. LM response: 16 bytes over both
            // challenges, then the 8 byte client challenge, 24 bytes in all.
            ntResponse = concat(NTLMAuthenticate.hmacMd5(responseKey, concat(serverChallenge, temp)), temp);
            lmResponse = concat(NTLMAuthenticate.hmacMd5(responseKey, concat(serverChallenge, clientChallenge)), clientChallenge);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }

        // fields, then the payload in the order domain, user, workstation (empty), LM, NT
        byte[] message = new byte[64 + domain.length + user.length + lmResponse.length + ntResponse.length];
        System.arraycopy(SIGNATURE, 0, message, 0, 8);
        putInt(message, 8, 3);
        // Each payload follows the previous one. With a 2 byte domain and a 2 byte user, the user
        // sits at 66, the empty workstation at 68, LM at 68..91 and NT from 92.
        int offset = 64;
        offset = putField(message, 28, domain, offset);
        offset = putField(message, 36, user, offset);
        offset = putField(message, 44, new byte[0], offset);
        offset = putField(message, 12, lmResponse, offset);
        offset = putField(message, 20, ntResponse, offset);
        // The session key field at 52 stays empty, its offset at the end of the payload.
        putField(message, 52, new byte[0], offset);
        putInt(message, 60, flags);
        writer.writeBytes(message, 0, message.length, "AUTHENTICATE");
    }

    void release() {
        challengeMessage = null;
    }

    /** Writes the length, maximum length and offset of a payload field and the payload itself. */
    private static int putField(byte[] message, int field, byte[] value, int offset) {
        // Length and maximum length as two equal 16 bit values; only the low 16 bits of the length
        // are kept.
        message[field] = message[field + 2] = (byte) value.length;
        message[field + 1] = message[field + 3] = (byte) (value.length >>> 8);
        putInt(message, field + 4, offset);
        System.arraycopy(value, 0, message, offset, value.length);
        return offset + value.length;
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    private static int getInt(byte[] b, int off) {
        // Two little-endian shorts make the 32 bit value.
        return getShort(b, off) | getShort(b, off + 2) << 16;
    }

    private static int getShort(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
