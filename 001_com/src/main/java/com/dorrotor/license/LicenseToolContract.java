package com.dorrotor.license;

/**
 * Marks the classes that may read the licence list and the stored licence data.
 */
public interface LicenseToolContract
{
}
