package com.dorrotor.license;

/**
 * The licence provider named in a licence file: its class, the method that checks, and a value.
 */
class ProviderEntry
{
   protected String provider;
   protected String subKey;
   protected String value;
}
