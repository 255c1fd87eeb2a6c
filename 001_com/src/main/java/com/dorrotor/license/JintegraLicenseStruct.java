package com.dorrotor.license;

/**
 * The fields of one product's licence key.
 */
class JintegraLicenseStruct
{
   protected String licenseType = "";
   protected String timestamp = "";
   protected String keyCode = "";
   protected int maxCount = 0;
}
