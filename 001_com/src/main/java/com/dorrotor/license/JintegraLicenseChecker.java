package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

/**
 * Implementation of the Jintegra license checking algorithm
 */
class JintegraLicenseChecker extends LicenseChecker implements LicenseToolContract, Serializable, Runnable
{
    /**
     * Determine whether to show advertising banner
     */
    private static boolean bannerShown = true;

    protected JintegraLicenseChecker()
    {
    }

    /**
     * @see LicenseChecker#doCheck
     */
    public boolean doCheck(StringBuffer hints, StringBuffer msg)
    {
        try
        {
            new JintegraLicenseManager();

            // Search all licenses
            SecureVector vect = (SecureVector)Container.getValue(decode(""));
            for(int i=0;i<vect.size(this);i++)
            {
                JintegraProductSpecificLicenseImpl licData =
                (JintegraProductSpecificLicenseImpl)vect.elementAt(this,i);

                msg.append(licData.toString());
            }
        }
        catch(Exception e)
        {
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.exit(0);
        }

        // -------------------------- Perform brute-force PRODUCT-SPECIFIC-LICENSE search ---------------------------------------

        // Search product license
        JintegraProductSpecificLicenseImpl prod = findLicense();

        if (null == prod)
        {
            prod = findValidLicense();

            if (null == prod)
                throw new LicenseException(decode(""));

            // Check the plugin version against possible license version
            checkVersion(prod);

            if (prod.productName.equals(decode("")))
                throw new LicenseException(decode(""));

            if (prod.licenseData.licenseType.equals(decode("")))
            {
                if (isExpired(prod.licenseData.timestamp,prod.seatCount))
                    throw new LicenseException(decode(""));

                showBannerWithCount(prod);
            }

            reportUsage();

            return true;
        }

        // Check the plugin version against possible license version
        checkVersion(prod);

        // Check forbidden marker classes
        checkForbiddenClasses(prod);

        boolean evaluation = prod.licenseData.licenseType.equals(decode(""));
        if (evaluation)
        {
            boolean expired = isExpired(prod.licenseData.timestamp,
            prod.seatCount);

            if (!expired)
            {
                showBannerWithCount(prod);
                reportUsage();
                return true;
            }

            // Does total list of licenses have any valid license?
            JintegraProductSpecificLicenseImpl alt = findValidLicense();

            if (null == alt)
                throw new LicenseException(decode(""));

            if (alt.productName.equals(decode("")))
                throw new LicenseException(decode(""));

            if (alt.licenseData.licenseType.equals(decode("")))
            {
                boolean expired2 = isExpired(alt.licenseData.timestamp,
                alt.seatCount);

                if (expired2)
                    throw new LicenseException(decode(""));

                showBannerWithCount(alt);

                return true;
            }
        }

        if (prod.licenseData.licenseType.equals(decode("")))
            showBanner(prod);

        reportUsage();

        return true;
    }

    /**
     * Find a product specific license. Uses a brute force search.
     *
     * @return JintegraProductSpecificLicenseImpl The found product specific
     * license or null if not found
     */
    private JintegraProductSpecificLicenseImpl findLicense()
    {
        SecureVector lvect = (SecureVector)Container.getValue(decode(""));

        for(int i=0;i<lvect.size(this);i++)
        {
            JintegraProductSpecificLicenseImpl li =
            (JintegraProductSpecificLicenseImpl)lvect.elementAt(this,i);

            if (li.productName.equals(decode("")))
                return li;
        }

        return null;
    }

    /**
     * Perform a simple version check so that a license does not cover
     * a newer version than the one it was issued for.
     *
     * @param jpsli Checked licensed object
     */
    private void checkVersion(JintegraProductSpecificLicenseImpl jpsli)
    {
        // Get the version of the plugin
        int numVersion = JintegraHelpers.parseNumber(Version.getVersion());

        if (jpsli.checksum < numVersion)
        {
           String err1, err2, err3, err4, err5;

           err1 = decode("");
           err2 = jpsli.licenseData.keyCode;
           err3 = decode("");
           err4 = decode("");
           err5 = decode("");

           String err =
           err1 + err2 + err3 + Version.getVersion() + err4 + err5;

           throw new LicenseException(err);
        }
    }

    /**
     * Perform a check for forbidden classes
     * @param jpsli Checked object
     */
    private void checkForbiddenClasses(JintegraProductSpecificLicenseImpl
    jpsli)
    {
        if (jpsli.licenseData.licenseType.equalsIgnoreCase(decode("")))
        {
            if (hasFirstMarkerClass())
                throw new LicenseException(decode(""));
            if (hasSecondMarkerClass())
                throw new LicenseException(decode(""));
            if (hasThirdMarkerClass())
                throw new LicenseException(decode(""));
        }
    }

    /**
     * @return boolean Whether such class hierarchy exists
     */
    private boolean hasFirstMarkerClass()
    {
        try
        {
            // No illegal compile-time link
            Class.forName(decode(""));

            return true;
        }
        catch (ClassNotFoundException cnfe)
        {
        }

        return false;
    }

    /**
     * @return boolean Whether such class hierarchy exists
     */
    private boolean hasSecondMarkerClass()
    {
        try
        {
            // No illegal compile-time link
            Class.forName(decode(""));

            return true;
        }
        catch (ClassNotFoundException cnfe)
        {
        }

        return false;
    }

    /**
     * @return boolean Whether such class hierarchy exists
     */
    private boolean hasThirdMarkerClass()
    {
        try
        {
            // No illegal compile-time link
            Class.forName(decode(""));

            return true;
        }
        catch (ClassNotFoundException cnfe)
        {
        }

        return false;
    }

    /**
     * Find a license from list of licenses by its license data type.
     * Uses a brute force search.
     *
     * @return JintegraProductSpecificLicenseImpl The found first license
     * for that product or null if none found
     */
    private JintegraProductSpecificLicenseImpl findLicenseByType()
    {
        SecureVector lvect = (SecureVector)Container.getValue(decode(""));

        for(int i=0;i<lvect.size(this);i++)
        {
            JintegraProductSpecificLicenseImpl li =
            (JintegraProductSpecificLicenseImpl)lvect.elementAt(this,i);

            if (li.licenseData.licenseType.equals(decode("")))
                return li;
        }

        return null;
    }

    /**
     * Find a valid license from list of licenses. Uses a brute force
     * search and a valid system entry for the license vendor.
     *
     * @return JintegraProductSpecificLicenseImpl The found first license
     * for that product or null if none found
     */
    private JintegraProductSpecificLicenseImpl findValidLicense()
    {
        loadEntries();

        SecureVector lvect = (SecureVector)Container.getValue(decode(""));

        for(int i=0;i<lvect.size(this);i++)
        {
            JintegraProductSpecificLicenseImpl li =
            (JintegraProductSpecificLicenseImpl)lvect.elementAt(this,i);

            if ((li.productName.equals(decode("")) ||
            li.productName.equals(decode("")))
                &&
            containsEntry(li.signature))
                return li;
        }

        return null;
    }

    /**
     * Captures the current stack trace for the vendor search.
     */
    private void loadEntries()
    {
        captureStackTrace();
    }

    /**
     * Show the advertising banner to the user
     * @param jpsli Current license
     */
    private void showBanner(JintegraProductSpecificLicenseImpl jpsli)
    {
        if (bannerShown)
        {
            // Display banner
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            bannerShown = false;
        }
    }

    private void showBannerWithCount(JintegraProductSpecificLicenseImpl jpsli)
    {
        if (bannerShown)
        {
            int daysgone =
            daysSince(jpsli.licenseData.timestamp);

            // Display banner
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(decode(""));
            System.err.println(decode(""));

            System.err.println(decode("") + daysgone + decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            bannerShown = false;
        }
    }

    /**
     * Not used here
     */
    private void startWatchdogThread()
    {
        // Start watchdog thread
        Thread wdt = new Thread(this);
        wdt.setDaemon(true);
        wdt.start();
    }

    /**
     * Persists this checker through the object verifier
     * @see ObjectVerifier#persistObject
     */
    private void reportUsage()
    {
        // Save the object
        ObjectVerifier ov = new ObjectVerifier();
        ov.persistObject(this);
    }

    /**
     * Completely terminates virtual machine in a given amount of time.
     *
     * @see #startWatchdogThread
     */
    public void run()
    {
        try
        {
            // Two hours
            int time = 7200000;

            Thread.sleep(time);
        }
        catch(Exception e)
        {
        }

        System.exit(0);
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
            switch (i % 5)
            {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (ch ^ key);
        }
        return new String(chars);
    }
}
