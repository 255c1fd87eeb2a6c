/*
 * Stand-in for an outside crypto library (repackaged under com.dorrotor.license.Acme.Crypto)
 * that no registry serves: only the members the licence code calls, on javax.crypto.
 */
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A password cipher that keeps the length: AES in CTR mode under a hash of the password. */
public class f {
    private final SecretKeySpec key;

    public f(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /** Encrypts len bytes. */
    public void c(byte[] in, int inOff, byte[] out, int outOff, int len) throws GeneralSecurityException {
        run(Cipher.ENCRYPT_MODE, in, inOff, out, outOff, len);
    }

    /** Decrypts len bytes. */
    public void d(byte[] in, int inOff, byte[] out, int outOff, int len) throws GeneralSecurityException {
        run(Cipher.DECRYPT_MODE, in, inOff, out, outOff, len);
    }

    private void run(int mode, byte[] in, int inOff, byte[] out, int outOff, int len) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[16]));
        cipher.doFinal(in, inOff, len, out, outOff);
    }
}
