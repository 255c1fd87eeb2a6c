/*
 * Checks the server-side NTLM verifier against the [MS-NLMP] vectors and against responses built
 * by NTLMClientAuth. negotiate issues a challenge, and authenticate then accepts NTLMv1, NTLMv1
 * with extended session security, or an NTLMv2 proof. The result depends on the configured account
 * and stops being accepted after close. The last case sends a client AUTHENTICATE through an AUTH3
 * PDU and parses it back, so the writer and the server agree on the field layout.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Values of the test vectors in [MS-NLMP] section 4.2: user "User", domain "Domain", password "Password". */
public class NTLMAuthenticateTest {

    /**
     * These are the fixed server and client challenges used by the specification's vectors.
     */
    private static final byte[] SERVER_CHALLENGE = hex("0123456789abcdef");
    private static final byte[] CLIENT_CHALLENGE = hex("aaaaaaaaaaaaaaaa");

    @Test
    public void ntlmV1ResponsesMatchTheSpecificationVectors() throws Exception {
        // The NT hash is MD4 of the password encoded in UTF-16LE.
        byte[] ntHash = NTLMAuthenticate.md4("Password".getBytes("UTF-16LE"));
        assertArrayEquals(hex("a4f49c406510bdcab6824ee7c30fd852"), ntHash);
        // desl spreads the 16-byte hash over three DES keys and encrypts the 8-byte challenge with
        // each, giving the 24-byte NTLMv1 response.
        assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"),
            NTLMAuthenticate.desl(ntHash, SERVER_CHALLENGE));
        // With extended session security, the challenge is replaced by a nonce derived from both
        // challenges (see essNonce).
        assertArrayEquals(hex("7537f803ae367128ca458204bde7caf81e97ed2683267232"),
            NTLMAuthenticate.desl(ntHash, essNonce(SERVER_CHALLENGE)));
    }

    @Test
    public void acceptsNtlmV1AndV1WithEssForTheAccountOnly() throws Exception {
        // The account string has the form domain backslash user, then a colon and the password.
        NTLMAuthenticate auth = new NTLMAuthenticate("Domain\\User:Password");
        byte[] challenge = auth.negotiate();
        byte[] ntHash = NTLMAuthenticate.md4("Password".getBytes("UTF-16LE"));
        byte[] v1 = NTLMAuthenticate.desl(ntHash, challenge);
        // The user name matches regardless of case ("user" against "User"). Another user or
        // another domain is refused.
        assertTrue(auth.authenticate("Domain", "user", v1, new byte[24]));
        assertFalse(auth.authenticate("Domain", "Other", v1, new byte[24]));
        assertFalse(auth.authenticate("Elsewhere", "User", v1, new byte[24]));

        byte[] lm = new byte[24];
        // An LM response holding the client challenge followed by zeros tells the verifier to
        // check against the ESS nonce.
        System.arraycopy(CLIENT_CHALLENGE, 0, lm, 0, 8);
        assertTrue(auth.authenticate("Domain", "User", NTLMAuthenticate.desl(ntHash, essNonce(challenge)), lm));

        // Only the case of the password differs, which yields a different NT hash.
        byte[] wrong = NTLMAuthenticate.desl(NTLMAuthenticate.md4("password".getBytes("UTF-16LE")), challenge);
        assertFalse(auth.authenticate("Domain", "User", wrong, new byte[24]));
        // Once closed, the verifier refuses even the response it accepted earlier.
        auth.close();
        assertFalse(auth.authenticate("Domain", "User", v1, new byte[24]));
    }

    @Test
    public void acceptsNtlmV2ProofOverChallengeAndBlob() throws Exception {
        byte[] ntHash = NTLMAuthenticate.md4("Password".getBytes("UTF-16LE"));
        // The NTLMv2 response key is HMAC-MD5 over the NT hash, keyed on the upper-cased user name
        // followed by the domain in UTF-16LE.
        byte[] responseKey = hmac(ntHash, "USERDomain".getBytes("UTF-16LE"));
        assertArrayEquals(hex("0c868a403bfd7a93a3001ef22ef02e3f"), responseKey);
        byte[] blob = hex("0101000000000000" + "0000000000000000" + "aaaaaaaaaaaaaaaa" + "00000000"
            + "02000c0044006f006d00610069006e00" + "01000c005300650072007600650072000000000000000000");
        // The proof is HMAC-MD5 under the response key over the server challenge followed by the
        // blob.
        assertArrayEquals(hex("68cd0ab851e51c96aabc927bebef6a1c"), hmac(responseKey, concat(SERVER_CHALLENGE, blob)));

        // Here the account names no domain. The domain still counts, because it is part of the
        // response key.
        NTLMAuthenticate auth = new NTLMAuthenticate("User:Password");
        byte[] challenge = auth.negotiate();
        // The NTLMv2 response is the 16-byte proof followed by the blob it covers.
        byte[] response = concat(hmac(responseKey, concat(challenge, blob)), blob);
        assertTrue(auth.authenticate("Domain", "User", response, new byte[24]));
        assertFalse(auth.authenticate("Other", "User", response, new byte[24]));
    }

    @Test
    public void clientAuthenticateOverAuth3IsReadAndAcceptedByTheServer() throws Exception {
        NTLMAuthenticate server = new NTLMAuthenticate("Domain\\User:Password");
        NTLMClientAuth client = new NTLMClientAuth(new AuthInfo("Domain", "User", "Password"));
        client.write(new PacketWriter(true, null));
        // This is a CHALLENGE message with an empty target name and flags. The server's challenge,
        // reserved bytes and a four-byte target-info block are appended next.
        byte[] challenge = hex("4e544c4d53535000" + "02000000" + "0000000030000000" + "05028a00");
        challenge = concat(concat(challenge, server.negotiate()), hex("0000000000000000" + "0400040030000000" + "00000000"));
        client.read(new PacketReader(true, new java.io.ByteArrayInputStream(challenge), null));

        PacketWriter w = new PacketWriter(true, null);
        // The client's AUTHENTICATE is wrapped in an AUTH3 PDU, then read back through PduHeader
        // and SpduMessage as the server would see it.
        new SpduMessage(client, 0).write(w);
        PacketReader r = new PacketReader(true, new java.io.ByteArrayInputStream(w.toByteArray()), null);
        SpduMessage authenticate = new SpduMessage(r, new PduHeader(r));
        assertTrue(server.authenticate(authenticate.domainName, authenticate.userName, authenticate.ntResponse, authenticate.lmResponse));
        // The caller credentials keep the domain and user exactly as they were parsed from the
        // message.
        CallerCredentialsImpl caller = new CallerCredentialsImpl(authenticate.domainName, authenticate.userName, true);
        org.junit.Assert.assertEquals("Domain", caller.getCallerDomain());
        org.junit.Assert.assertEquals("User", caller.getCallerUser());
    }

    /**
     * The nonce is the first 8 bytes of MD5 over the server challenge followed by the client
     * challenge.
     */
    private static byte[] essNonce(byte[] serverChallenge) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(serverChallenge);
        md5.update(CLIENT_CHALLENGE);
        byte[] nonce = new byte[8];
        System.arraycopy(md5.digest(), 0, nonce, 0, 8);
        return nonce;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Prefixing "01" keeps leading zero bytes that BigInteger would drop, and the tail copy then
     * removes that prefix. For example, "00ff" becomes 0x0100ff, that is bytes {1, 0, -1}, and the
     * last two bytes {0, -1} are kept.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        byte[] r = new byte[s.length() / 2];
        System.arraycopy(b, b.length - r.length, r, 0, r.length);
        return r;
    }
}
