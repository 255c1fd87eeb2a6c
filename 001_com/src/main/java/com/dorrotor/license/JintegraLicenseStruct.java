package com.dorrotor.license;

/**
 * The fields of one product's licence key.
 */
class JintegraLicenseStruct
{
   protected String licenseType = "";
   protected String timestamp = "";
   protected String keyCode = "";
   protected String password = "";
   protected String productCode = "";
   protected String issueDate = "";
   protected String name = "";
   protected String type = "";
   protected int maxCount = 0;
}
