package com.lantelio.jintegra;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of NTLM ([MS-NLMP]) for one connection: makes the server challenge that
 * the bind_ack carries and checks the NTLMv1 or NTLMv2 response of the client's AUTHENTICATE
 * message against the one account that may call in.
 */
final class NTLMAuthenticate {

    private static final SecureRandom random = new SecureRandom();

    private final String domain;
    private final String user;
    private final String password;
    private byte[] challenge;

    /**
     * @param credentials the account that may call in, as <code>[domain\]user:password</code>
     */
    NTLMAuthenticate(String credentials) {
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException();
        }
        String account = credentials.substring(0, colon);
        int slash = account.indexOf('\\');
        domain = slash < 0 ? null : account.substring(0, slash);
        user = account.substring(slash + 1);
        password = credentials.substring(colon + 1);
    }

    /** Makes and returns the 8 byte server challenge. */
    byte[] negotiate() {
        challenge = new byte[8];
        random.nextBytes(challenge);
        return (byte[]) challenge.clone();
    }

    /** The target name of the CHALLENGE message: the account's domain, else this host's name. */
    String getServerName() throws java.io.IOException {
        if (domain != null) {
            return domain.toUpperCase();
        }
        String host = InetAddress.getLocalHost().getHostName();
        int dot = host.indexOf('.');
        return (dot < 0 ? host : host.substring(0, dot)).toUpperCase();
    }

    /**
     * Checks the client's responses to the challenge.
     * @param clientDomain the DomainName field of the AUTHENTICATE message
     * @param clientUser the UserName field
     * @param ntResponse the NtChallengeResponse field: 24 bytes for NTLMv1, more for NTLMv2
     * @param lmResponse the LmChallengeResponse field, which holds the client challenge of NTLMv1 with ESS
     */
    boolean authenticate(String clientDomain, String clientUser, byte[] ntResponse, byte[] lmResponse) {
        if (challenge == null || clientUser == null || !clientUser.equalsIgnoreCase(user)
            || (domain != null && clientDomain != null && clientDomain.length() != 0 && !clientDomain.equalsIgnoreCase(domain))) {
            return false;
        }
        try {
            byte[] ntHash = md4(unicode(password));
            if (ntResponse.length == 24) {
                if (MessageDigest.isEqual(ntResponse, desl(ntHash, challenge))) {
                    return true;
                }
                if (lmResponse == null || lmResponse.length != 24) {
                    return false;
                }
                // NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY: the LM field starts with the client challenge
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(challenge);
                md5.update(lmResponse, 0, 8);
                byte[] sessionNonce = new byte[8];
                System.arraycopy(md5.digest(), 0, sessionNonce, 0, 8);
                return MessageDigest.isEqual(ntResponse, desl(ntHash, sessionNonce));
            }
            if (ntResponse.length > 24) {
                byte[] responseKey = hmacMd5(ntHash, unicode(clientUser.toUpperCase() + (clientDomain == null ? "" : clientDomain)));
                byte[] blob = new byte[8 + ntResponse.length - 16];
                System.arraycopy(challenge, 0, blob, 0, 8);
                System.arraycopy(ntResponse, 16, blob, 8, ntResponse.length - 16);
                byte[] proof = new byte[16];
                System.arraycopy(ntResponse, 0, proof, 0, 16);
                return MessageDigest.isEqual(proof, hmacMd5(responseKey, blob));
            }
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /** Forgets the challenge; a later AUTHENTICATE fails. */
    void close() {
        challenge = null;
    }

    static byte[] unicode(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-16LE");
    }

    static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /** DESL: the 16 byte key padded to 21 bytes, each 7 byte third encrypting the 8 byte data. */
    static byte[] desl(byte[] key16, byte[] data) throws GeneralSecurityException {
        byte[] key = new byte[21];
        System.arraycopy(key16, 0, key, 0, 16);
        byte[] result = new byte[24];
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        for (int i = 0; i < 3; i++) {
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(key, i * 7), "DES"));
            System.arraycopy(des.doFinal(data, 0, 8), 0, result, i * 8, 8);
        }
        return result;
    }

    /** Spreads 56 key bits over 8 bytes, leaving the low bit of each for parity. */
    private static byte[] desKey(byte[] k, int off) {
        byte[] key = new byte[8];
        key[0] = k[off];
        for (int i = 1; i < 7; i++) {
            key[i] = (byte) ((k[off + i - 1] & 0xFF) << (8 - i) | (k[off + i] & 0xFF) >>> i);
        }
        key[7] = (byte) (k[off + 6] << 1);
        return key;
    }

    /** MD4 of RFC 1320, which the JCA does not provide. */
    static byte[] md4(byte[] message) {
        int bitLength = message.length * 8;
        int padded = (message.length + 8) / 64 * 64 + 64;
        byte[] data = new byte[padded];
        System.arraycopy(message, 0, data, 0, message.length);
        data[message.length] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            data[padded - 8 + i] = (byte) ((long) bitLength >>> (8 * i));
        }
        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        int[] x = new int[16];
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) {
                int p = block + i * 4;
                x[i] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16 | (data[p + 3] & 0xFF) << 24;
            }
            int aa = a, bb = b, cc = c, dd = d;
            int[] s1 = {3, 7, 11, 19};
            for (int i = 0; i < 16; i++) {
                int t = a + ((b & c) | (~b & d)) + x[i];
                a = d; d = c; c = b; b = Integer.rotateLeft(t, s1[i % 4]);
            }
            int[] s2 = {3, 5, 9, 13};
            for (int i = 0; i < 16; i++) {
                int k = (i % 4) * 4 + i / 4;
                int t = a + ((b & c) | (b & d) | (c & d)) + x[k] + 0x5a827999;
                a = d; d = c; c = b; b = Integer.rotateLeft(t, s2[i % 4]);
            }
            int[] s3 = {3, 9, 11, 15};
            int[] order = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
            for (int i = 0; i < 16; i++) {
                int t = a + (b ^ c ^ d) + x[order[i]] + 0x6ed9eba1;
                a = d; d = c; c = b; b = Integer.rotateLeft(t, s3[i % 4]);
            }
            a += aa; b += bb; c += cc; d += dd;
        }
        byte[] digest = new byte[16];
        int[] state = {a, b, c, d};
        for (int i = 0; i < 16; i++) {
            digest[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
        }
        return digest;
    }
}
