/*
 * Loads license data from a resource and builds a license object from a provider entry.
 * loadLicenseData gets a resource URL and stream from JintegraHelpers and passes both to a
 * JintegraLicParser. createLicense reads a ProviderEntry from Container, instantiates its provider
 * class by name, serializes and hashes it, then initialises a ReflectiveLicense with that instance
 * and the entry's subKey. Any failure in instantiation or hashing is logged and turned into a
 * LicenseException.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * Implementation of the Jintegra license manager algorithm
 */
class JintegraLicenseManager implements LicenseManager
{
    protected JintegraLicenseManager()
    {
    }

    /**
     * @see LicenseManager#loadLicenseData
     */
    public void loadLicenseData()
    {
        JintegraLicParser prov = null;

        String licPath = JintegraHelpers.getResourceUrl();
        InputStream is =
        JintegraHelpers.openResourceStream();

        // Without a resource URL the method stops here, before any parser is created.
        if (null == licPath)
            throw new LicenseException(decode(""));

        // Create the provider
        prov = new JintegraLicParser();

        // Load the data
        prov.load(licPath, is);

        // Allow garbage collector to step in
        prov = null;
    }

    /**
     * @see LicenseManager#createLicense()
     */
    public ReflectiveLicense createLicense()
    {
        ReflectiveLicense lic = new ReflectiveLicense();

        // Get the provider and load the internals...
        ProviderEntry pe =
        (ProviderEntry)Container.getValue(decode(""));

        Object license;
        // Everything thrown in this block, errors included, is caught below; newInstance needs an
        // accessible no-argument constructor.
        try
        {
            // Dynamically instantiate the license
            license =
            Class.forName(pe.provider).newInstance();

            // Serialize the license and hash its bytes
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // writeObject throws if the provider instance is not serializable, which also ends in
            // the LicenseException.
            new ObjectOutputStream(buffer).writeObject(license);
            JintegraHelpers.hashString(com.dorrotor.license.Acme.Crypto.a.c(buffer.toByteArray()));
        }
        catch(Throwable e)
        {
            JintegraHelpers.logError(e);

            throw new LicenseException(decode(""));
        }

        // Reached only after instantiation and hashing both succeed.
        lic.init(license, pe.subKey);

        return lic;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            char ch = chars[i];
            int key;
            // Each char is XORed with one of five keys picked by position, e.g. index 7 gives 7 %
            // 5 = 2 and key 69; applying decode twice returns the input.
            switch (i % 5)
            {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (ch ^ key);
        }
        return new String(chars);
    }
}
