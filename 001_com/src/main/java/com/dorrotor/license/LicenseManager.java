package com.dorrotor.license;

/**
 * Loads a product's licence data and makes the licence that checks it.
 */
public interface LicenseManager
{
   /** Loads and parses the licence data. */
   void loadLicenseData();

   /** Makes the licence that runs the check. */
   ReflectiveLicense createLicense();

   default void verify()
   {
      loadLicenseData();
   }

   default void loadLicenses()
   {
      loadLicenseData();
   }

   default ReflectiveLicense getLicense()
   {
      return createLicense();
   }
}
