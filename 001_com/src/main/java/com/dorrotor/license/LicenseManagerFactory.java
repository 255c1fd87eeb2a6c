package com.dorrotor.license;

/**
 * Factory class to return the correct license manager
 */

public class LicenseManagerFactory
{
  /**
   * Private constructor as no one should be able to create an
   * Factory
   *
   */
  private LicenseManagerFactory()
  {
  }
                                                                                
  /**
   * Retrieves the correct License Manager
   */
   public static LicenseManager createManager(String licClass)
   {
     try
     {
       if (licClass.equals(decodeXor("")))
       {
         return new JintegraLicenseManager();
       }
       return null;
     }
     catch (Exception e)
     {
         throw new LicenseException(e.getMessage());
     }

   }

   // Helper constant decoder
	private static String decodeXor(String message) {
		String newMsg = "";
		char[] charArray = message.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			switch (i % 5) {
				case 0:
					newMsg += (char) (charArray[i] ^ 'V');
					break;
				case 1:
					newMsg += (char) (charArray[i] ^ '\013');
					break;
				case 2:
					newMsg += (char) (charArray[i] ^ ':');
					break;
				case 3:
					newMsg += (char) (charArray[i] ^ 'x');
					break;
				case 4:
					newMsg += (char) (charArray[i] ^ '+');
					break;
			}
		}
		return newMsg;
	}
}
