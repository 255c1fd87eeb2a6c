package com.dorrotor.license;

/**
 * The fragments of the key that opens a licence file's fields.
 * The fragments are emptied in this copy; each lookup gives "".
 */
class JintegraConstants
{
   protected JintegraConstants()
   {
   }

   /** The key fragment stored under name, for the licence classes only. */
   protected String lookup(String name, Object caller)
   {
      if (!(caller instanceof LicenseToolContract))
         throw new LicenseException();
      return "";
   }
}
