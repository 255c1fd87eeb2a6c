package com.dorrotor.license;

/**
 * Thrown when a licence is missing, invalid or refused.
 */
public class LicenseException extends RuntimeException
{
   /** Opaque flag read by the licence tool; always false. */
   public static final boolean controlFlag = false;

   public LicenseException()
   {
   }

   public LicenseException(String message)
   {
      super(message);
   }
}
