/*
 * Command-line entry point that prints the build banner and then several JVM system properties,
 * each line built from a label and a property value. getVersion and getRootVersion return build
 * and root version constants for other code.
 */
package com.lantelio.jintegra;

/**
* Displays version and diagnostic information
*/
public final class Version {

	/**
	 * The banner is printed before the try, so it appears even if reading the properties fails.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println(BuildInfo.BANNER);
		System.out.println("");
		try {
			System.out.println(decodeString("") + ErrorMessages.IS + " " + System.getProperty(decodeString("")));
			System.out.println(decodeString("") + ErrorMessages.IS + " " + System.getProperty(decodeString("")));
			System.out.println(decodeString("") + ErrorMessages.IS + " " + System.getProperty(decodeString("")));
			System.out.println(decodeString("") + System.getProperty(decodeString("")));
			System.out.println(decodeString("") + ErrorMessages.IS + " " + System.getProperty(decodeString("")) + "" +System.getProperty(decodeString("")) + "" +System.getProperty(decodeString("")));
		} catch (Throwable t) {
			System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
		}
	}
	public static String getVersion() {
		return BuildInfo.VERSION;
	}
	public static String getRootVersion() {
		return ErrorMessages.ROOT_VERSION;
	}

   /**
    * XORs each char with one of five keys chosen by index modulo 5; applying it twice returns the
    * input.
    */
   private static String decodeString(String s) {char[] c = s.toCharArray();
   	for (int i = 0, l = c.length; i < l; i++) {
   		switch (i % 5) {
   			case 0: c[i] = (char) (c[i] ^ '3'); break;
   			case 1: c[i] = (char) (c[i] ^ 103); break;
   			case 2: c[i] = (char) (c[i] ^ 15); break;
   			case 3 : c[i] = (char) (c[i] ^ 1); break;
   			default : c[i] = (char) (c[i] ^ 23); break;
   		}
   	}
   	return new String(c);
   }
}
