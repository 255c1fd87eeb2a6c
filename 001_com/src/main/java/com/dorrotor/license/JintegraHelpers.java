/*
 * Static helpers for license handling. They find a license file or directory by splitting
 * path-list properties, read numbers and stored values, fail checks by throwing RuntimeException,
 * and load one serialized object into Container. Most string constants pass through decodeString,
 * which XORs each character with a repeating five-value pad. The static block fills debugEnabled,
 * pathList and fileSeparator from system properties, and every path search splits and joins
 * entries with the last two. The two Class fields and needsLoad are set lazily and kept across
 * calls.
 */
package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

class JintegraHelpers {

    protected static final String emptyValue = "";
    protected static final String emptyPath = "";
    protected static final String emptyName = "";
    protected static String pathList = "";
    protected static String fileSeparator = "";
    /**
     * Only loadSerialized reads this. While it stays null, building the ByteArrayInputStream
     * throws inside that method's try, the failure is swallowed and needsLoad stays true.
     */
    protected static byte[] serializedData = null;
    /**
     * Set to false only after a successful deserialize and store, so a failed attempt is retried
     * on the next call.
     */
    private static boolean needsLoad = true;
    private static boolean debugEnabled = false;
    private static final String emptyText = "";
    /**
     * This is a Hashtable, so it rejects null keys and values, and storeValue(null) throws
     * NullPointerException.
     */
    private static java.util.Hashtable cache = new java.util.Hashtable ();

    static {
        // Any Throwable here, such as a SecurityException from property access, is swallowed.
        // Debug then stays off and the two path fields keep their initial values.
        try {
            String debugValue = System.getProperty(decodeString(""));
            if (debugValue != null)
            {
                if (debugValue.equals(decodeString("")))
                {
                    debugEnabled = true;
                }
            }

            pathList = System.getProperty(decodeString(""));
            fileSeparator = System.getProperty(decodeString(""));
        }
        catch (Throwable t) {
        }
    }
    /**
     * Writes the value under one fixed key to both the local cache and Container. getValue reads
     * only the local cache, so it finds this value only when asked for that same key.
     */
    protected static void storeValue(String value) {
        cache.put(decodeString(""), value);
        Container.put(decodeString(""), value);
    }
    protected static String getValue(String checkType) {
        return (String) cache.get(checkType);
    }
    protected static void doCheck(boolean result) {
        if (!result)
        {
            throw new RuntimeException(decodeString(""));
        }
    }
    /**
     * The message is the fixed prefix with msg appended directly, with no separator added.
     */
    protected static void doCheck(boolean result, String msg) {
        if (!result)
        {
            throw new RuntimeException(decodeString("") + msg);
        }
    }
    /**
     * Cuts source at its first space, then at a second marker, then joins up to two tokens and
     * parses them as an int. A space at index 0 is not cut because the test is pos > 0, so " 12"
     * keeps its leading space for the later steps. Text that is not a valid int, including the
     * case where no tokens leave n empty, gives 0.
     */
    protected static int parseNumber(String source) {
        String n = "";
        int res = 0;
        int pos;

        pos = source.indexOf(" ");
        if (pos > 0)
        {
            source = source.substring (0, source.indexOf (" "));
        }
        pos = source.indexOf(decodeString(""));
        if (pos > 0)
        {
            source = source.substring (0, source.indexOf (decodeString("")));
        }
        java.util.StringTokenizer st = new java.util.StringTokenizer (source, "");
        int i = 0;
        // joins at most the first two tokens
        while (i <= 1 && st.hasMoreTokens())
        {
            String token = st.nextToken();
            n += token;
            i += 1;
        }
        try
        {
            res = (new Integer(n)).intValue();
        }
        catch (NumberFormatException e)
        {
            res = 0;
        }

        return res;
    }
    /**
     * Returns the first readable license file found along the property's path list. It returns
     * null when the property is unset or empty, when nothing is readable, or when an Exception is
     * thrown.
     */
    protected static String getLicensePath() {
        try
        {
            String licenseLocation = System.getProperty(decodeString(""));
            if ((null != licenseLocation) && !(licenseLocation.equals("")))
            {
                String found = findExistingPath (licenseLocation);
                return found;
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
    /**
     * Both Class fields are loaded on first use and then reused. loadClass throws
     * NoClassDefFoundError when a class is missing.
     */
    static Class resourceClass = null;
    static Class loaderClass = null;
    /**
     * There is no catch here. A missing class propagates as NoClassDefFoundError, and a missing
     * resource makes getResource return null, so toString throws NullPointerException.
     */
    protected static String getResourceUrl() {
        if (null == resourceClass)
        {
            resourceClass = loadClass (decodeString(""));
        }
        return resourceClass.getResource (decodeString("")).toString();
    }
    /**
     * Returns null on any Exception, including a missing resource. The NoClassDefFoundError from
     * loadClass is an Error, so it still propagates.
     */
    protected static InputStream openResourceStream() {
        try
        {
            if (null == resourceClass)
            {
                resourceClass = loadClass (decodeString(""));
            }
            return resourceClass.getResource (decodeString("")).openStream();
        }
        catch (Exception e)
        {
            return null;
        }

    }
    /**
     * Each entry is suffix-stripped, then extended with fileSeparator and a fixed file name. The
     * first candidate that opens for reading is returned as a full path, otherwise null.
     */
    protected static String findExistingPath(String licenseLocation) {
        java.util.StringTokenizer st = new java.util.StringTokenizer (licenseLocation, pathList);
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            entry = stripSuffix (entry);
            entry += fileSeparator;
            entry += decodeString("");
            FileInputStream fileStream = null;
            try
            {
                fileStream = new FileInputStream (entry);
                // Opening and closing serves only as a readability probe; nothing is read.
                fileStream.close();
                return new String ("" + entry);
            }
            catch (Exception e)
            {
                // not readable here, try the next entry
            }
        }
        return null;
    }
    /**
     * Unlike findFilePath, this returns the directory rather than the full path to
     * packageFilePath: either the default directory or the matching path-list entry.
     */
    protected static String findDirectory(String packageFilePath) {
        String path = emptyPath;
        String defaultPath = System.getProperty (decodeString(""));
        File msua = new File (defaultPath + fileSeparator + packageFilePath);
        // exists() accepts the default-directory candidate without opening it, while path-list
        // entries must open for reading.
        if (msua.exists())
        {
            return defaultPath;
        }
        defaultPath = System.getProperty (decodeString(""));
        java.util.StringTokenizer st = new java.util.StringTokenizer (defaultPath, pathList);
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            entry = stripSuffix (entry);
            String pkg = entry + fileSeparator + packageFilePath;
            FileInputStream fileStream = null;
            try
            {
                fileStream = new FileInputStream (pkg);
                fileStream.close();
                path = entry;
                return path;
            }
            catch (Exception e)
            {
                // not readable here, try the next entry
            }
        }
        return null;
    }
    /**
     * Checks the default directory first and then path-list entries, like findDirectory, but
     * returns the full file path joined with foundName.
     */
    protected static String findFilePath(String foundName) {
        String defaultPath = System.getProperty (decodeString(""));
        defaultPath += fileSeparator + foundName;
        File msua = new File (defaultPath);
        if (msua.exists())
        {
            return defaultPath;
        }
        System.getProperty (decodeString(""));
        java.util.StringTokenizer st = new java.util.StringTokenizer (defaultPath, pathList);
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            entry = stripSuffix (entry);
            String pkg = entry + fileSeparator + foundName;
            FileInputStream fileStream = null;
            try
            {
                fileStream = new FileInputStream (pkg);
                fileStream.close();
                return pkg;
            }
            catch (Exception e)
            {
                // not readable here, try the next entry
            }
        }
        return null;
    }
    /**
     * The result is the toString of a new h after d has been given source.
     */
    protected static String hashString(String source) {
        com.dorrotor.license.Acme.Crypto.g md5 = new com.dorrotor.license.Acme.Crypto.h ();
        md5.d (source);
        String result = md5.toString();
        return result;
    }
    // Drops a matching four-character suffix together with the last path element.
    private static String stripSuffix(String source) {
        if (source.length() > 4)
        {
            String suffix = source.substring (source.length() - 4, source.length());
            if (suffix.equals (decodeString("")))
            {
                String unprefixed = source.substring (0, source.length() - 4);
                // Scans back from the last character of the remainder down to index 2 and cuts at
                // the first character equal to fileSeparator. For a 10-character entry ending in
                // the suffix, indexes 5 down to 2 of the 6-character remainder are checked, and
                // with no match the remainder itself is returned. Each char is compared as a
                // one-character string, so only a one-character fileSeparator can match.
                int pos = unprefixed.length() - 1;
                boolean cont = true;
                source = unprefixed;
                while (cont && pos > 1)
                {
                    String current = "" + unprefixed.charAt (pos);
                    if (current.equals (fileSeparator))
                    {
                        source = unprefixed.substring (0, pos);
                        cont = false;
                    }
                    pos--;
                }
            }
        }
        return source;
    }
    /**
     * The argument is only type-checked, and anything other than a LicenseToolContract throws
     * LicenseException. The deserialize runs at most once successfully per class load and stores
     * the object in Container under loaderClass's name.
     */
    protected static void loadSerialized(Object container) {
        if ( !(container instanceof LicenseToolContract))
        {
            throw new LicenseException (decodeString(""));
        }
        
        try
        {
            if (needsLoad)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream (serializedData);
                ObjectInputStream ois = new ObjectInputStream (bais);
                Object serializedObject = ois.readObject();
                if (null == loaderClass)
                {
                    loaderClass = loadClass (decodeString(""));
                }
                Container.put (loaderClass.getName (), serializedObject);
                needsLoad = false;
                ois.close();
            }
        }
        catch (Throwable t) {
            // Every failure is swallowed except NoClassDefFoundError, such as the one loadClass
            // raises, which becomes LicenseException here. In either case needsLoad stays true.
            if (t instanceof NoClassDefFoundError)
            {
                throw new LicenseException();
            }
        }
    }
    protected static void logError(Throwable t) {
        // Prints only when debugEnabled was set in the static block; otherwise t is ignored.
        if (debugEnabled)
        {
            System.err.println (decodeString(""));
            System.err.println (t.getMessage());
            t.printStackTrace();
            System.err.println (decodeString(""));
        }
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so callers need no throws clause.
     */
    static Class loadClass(String classname) {
        try
        {
            return Class.forName (classname);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
    // Reverses the XOR obfuscation of string literals.
    private static String decodeString(String encoded) {
        char[] eChars = encoded.toCharArray();
        for (int i = 0; i < eChars.length; i++)
        {
        // The pad depends on i % 5: 106 for 0, 96 for 1 and 2, 60 for 3, and the default 93 for 4.
        // For example, index 7 gives 7 % 5 = 2 and pad 96. XOR is its own inverse, so applying the
        // method twice returns the input.
        int pad = 93;
        switch (i % 5)
        {
            case 0:
                pad = 106;
                break;
            case 1:
                pad = 96;
                break;
            case 2:
                pad = 96;
                break;
            case 3:
                pad = 60;
                break;
        }
            eChars[i] ^= pad;
        }
        return new String (eChars);
    }
}
