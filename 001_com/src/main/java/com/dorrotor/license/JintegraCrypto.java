package com.dorrotor.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric cipher of a licence file's fields: AES under a key hashed from the
 * file's key text, the fields in Base64.
 */
class JintegraCrypto
{
   private final SecretKeySpec key;

   protected JintegraCrypto(String keyText)
   {
      try
      {
         byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
         key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
      }
      catch (Exception e)
      {
         throw new LicenseException(e.getMessage());
      }
   }

   /** Decrypts one field of the licence file. */
   protected String decrypt(String field)
   {
      try
      {
         Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
         cipher.init(Cipher.DECRYPT_MODE, key);
         return new String(cipher.doFinal(Base64.getDecoder().decode(field.trim())), StandardCharsets.UTF_8);
      }
      catch (Exception e)
      {
         throw new LicenseException(e.getMessage());
      }
   }
}
