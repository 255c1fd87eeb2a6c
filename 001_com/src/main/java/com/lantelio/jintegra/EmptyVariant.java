/*
 * Exposes one Class object through TYPE, loaded by name once while the class initializes and
 * cached in cachedClass. The name comes from decodeString, and loadClass turns a missing class
 * into a NoClassDefFoundError.
 */
package com.lantelio.jintegra;

public class EmptyVariant {

    static Class cachedClass;
    /**
     * cachedClass has no initializer of its own, so it is still null here during class
     * initialization and this expression loads the class and stores it.
     */
    public static final Object TYPE = (cachedClass == null ? (cachedClass = loadClass(decodeString("")))
                                                           : cachedClass);

    private EmptyVariant() {}

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (java.lang.ClassNotFoundException e) {
            // Rethrown as an unchecked Error so a static initializer can call this without catch
            // blocks; only the message of the original exception is carried over.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Each character is XORed with one of five fixed values, picked by its index mod 5. The result
     * has the input's length, and applying the method twice gives back the input.
     */
    private static String decodeString(String input) {
        final char[] chars = input.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; i++) {
            final int index = i;
            final char original = chars[index];
            final int xorValue;
            switch (i % 5) {
            case 0:
                xorValue = 43;
                break;
            case 1:
                xorValue = 45;
                break;
            case 2:
                xorValue = 122;
                break;
            case 3:
                xorValue = 123;
                break;
            default:
                xorValue = 69;
                break;
            }
            chars[index] = (char) (original ^ xorValue);
        }
        return new String(chars);
    }

}
