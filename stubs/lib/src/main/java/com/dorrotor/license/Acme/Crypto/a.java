/*
 * Stand-in for an outside crypto library (repackaged under com.dorrotor.license.Acme.Crypto)
 * that no registry serves: only the members the licence code calls, on the JDK.
 */
package com.dorrotor.license.Acme.Crypto;

/** Byte/text conversions: bytes as hex text and back. */
public class a {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Encodes bytes as hex text. */
    public static String c(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int k = 0; k < bytes.length; k++) {
            out[2 * k] = HEX[(bytes[k] >> 4) & 0xf];
            out[2 * k + 1] = HEX[bytes[k] & 0xf];
        }
        return new String(out);
    }

    /** Decodes hex text to bytes. */
    public static byte[] b(String text) {
        byte[] out = new byte[text.length() / 2];
        for (int k = 0; k < out.length; k++)
            out[k] = (byte) Integer.parseInt(text.substring(2 * k, 2 * k + 2), 16);
        return out;
    }

    /** Returns the decoded bytes as stored (this stand-in keeps them unchanged). */
    public static byte[] a(byte[] bytes) {
        return bytes;
    }
}
