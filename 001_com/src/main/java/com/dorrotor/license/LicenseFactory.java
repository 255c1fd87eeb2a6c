package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

/**
 * Looks up and caches the license for a calling class.
 */

public class LicenseFactory 
{
    /**
     * The cache of Licence instances.
     */

    protected static Hashtable licenseCache = new Hashtable();

    protected static final String nameSuffix = ""; 

    protected static final String classSuffix = ""; 

    /**
     * Retrieves the license
     *
     * @param type The class which wants to know the license state
     * 
     * @return the license state
     *
     */

    public static License getLicense(Class type) 
    {
       try
       {
          return findLicense(type);
       }
       catch (Throwable t)
       {
          JintegraHelpers.logError(t);
          if (t instanceof LicenseException)
             throw new LicenseException(t.getMessage());
          else
             throw new LicenseException(decodeXor(""));
       }
    }

    private static License findLicense(Class type)
    {
       synchronized (licenseCache)
       {
          String className = type.getName();
          className = className.substring(0, className.lastIndexOf(""));
          ReflectiveLicense license = (ReflectiveLicense) licenseCache.get(className);

          if (null == license)
          {
             // check the availability of an appropriate license.
             try
             {
                if (className.equals(decodeXor("")) ||
                    className.equals(decodeXor("")))
                {
                   // find the appropriate LicenseManager implementation

                   LicenseManager licenseManagerImpl =
                      LicenseManagerFactory.createManager(decodeXor(""));

                      licenseManagerImpl.verify();

                      // retrieve the ReflectiveLicense implementation
                      license = licenseManagerImpl.getLicense();

                      // cache the reflective license
                      licenseCache.put(className, license);
                  }
               }
               catch (Throwable t)
               {
                  JintegraHelpers.logError(t);
                  if (t instanceof LicenseException)
                     throw new LicenseException(t.getMessage());
                  else
                     throw new LicenseException(decodeXor(""));
               }
          }

          return license;
       }
    }

    // Helper constant decoder
	private static String decodeXor(String message) {
		String newMsg = "";
		char[] charArray = message.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			switch (i % 5) {
				case 0:
					newMsg += (char) (charArray[i] ^ '#');
					break;
				case 1:
					newMsg += (char) (charArray[i] ^ ':');
					break;
				case 2:
					newMsg += (char) (charArray[i] ^ '`');
					break;
				case 3:
					newMsg += (char) (charArray[i] ^ 'T');
					break;
				case 4:
					newMsg += (char) (charArray[i] ^ '0');
					break;
			}
		}
		return newMsg;
	}
}
