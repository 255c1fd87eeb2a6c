/*
 * Stand-in for an outside crypto library (repackaged under com.dorrotor.license.Acme.Crypto)
 * that no registry serves: only the members the licence code calls, on the JDK's MessageDigest.
 */
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A message digest: add data, read the digest (reading does not reset it). */
public abstract class g {
    private final MessageDigest md;

    protected g(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the text's UTF-8 bytes. */
    public void d(String text) {
        md.update(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds len bytes from off. */
    public void d(byte[] data, int off, int len) {
        md.update(data, off, len);
    }

    /** The digest of what was added so far. */
    public byte[] d() {
        try {
            return ((MessageDigest) md.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The digest as hex text. */
    public String toString() {
        return a.c(d());
    }
}
