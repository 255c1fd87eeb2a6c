/*
 * Exercises the licence classes on the paths that need no licence: the provider entry the manager
 * reads, ReflectiveLicense refusing a check outside runtime, a key for another product, the
 * trial-day arithmetic, and the parser on broken and unrelated XML. Container is reached through
 * static calls, so the first test clears its entry in finally, keeping it from leaking into the
 * others.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The runtime's licence check with no licence present, and the rules it rests on. */
public class LicenseCheckTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // The entry as JintegraLicParser.addEntry stores it: the checker's class, then its method.
    // Reading and decrypting the entry's element is stopped here by the emptied names.
    @Test
    public void providerEntryNamesTheCheckingMethod() {
        ProviderEntry entry = new ProviderEntry();
        entry.provider = JintegraLicenseChecker.class.getName();
        entry.subKey = "doCheck";
        Container.put("", entry);
        try {
            ReflectiveLicense license = new JintegraLicenseManager().createLicense();
            // The manager builds a license whose target is an instance of the provider class and
            // whose method name is the subKey.
            assertTrue(license.m_target instanceof JintegraLicenseChecker);
            assertEquals("doCheck", license.m_methodName);
        } finally {
            Container.put("", null);
        }
    }

    @Test(expected = LicenseException.class)
    public void checkOutsideRuntimeIsRefused() {
        ReflectiveLicense license = new ReflectiveLicense();
        license.init(new JintegraLicenseChecker(), "doCheck");
        license.check(false, new StringBuffer(), new StringBuffer());
    }

    @Test(expected = LicenseException.class)
    public void keyForAnotherProductIsRefused() {
        JintegraProductSpecificLicenseImpl license = new JintegraProductSpecificLicenseImpl();
        license.productName = "product";
        license.productVersion = "1.0";
        // The key is hashed for another product name, so parseLicense must throw.
        license.parseLicense(JintegraHelpers.hashString("other" + "" + "1.0"));
    }

    @Test
    public void trialExpiresAfterItsDays() {
        JintegraLicenseChecker checker = new JintegraLicenseChecker();
        // A start ten days back, as milliseconds in text: a 9-day trial is over, an 11-day one is
        // not, and daysSince gives 10.
        String started = String.valueOf(System.currentTimeMillis() - 10 * DAY);
        assertTrue(checker.isExpired(started, 9));
        assertFalse(checker.isExpired(started, 11));
        assertTrue(checker.isExpired("", 30));
        assertEquals(10, checker.daysSince(started));
    }

    @Test
    public void licenceFileParsing() {
        JintegraLicParser parser = new JintegraLicParser();
        try {
            // The seed element is never closed, so load must throw LicenseException, or fail()
            // ends the test.
            parser.load("file:/tmp/licence.xml", stream("<root><seed>x</root>"));
            fail("a broken licence file was accepted");
        } catch (LicenseException expected) {
        }
        // a well-formed file whose elements are none of the licence's: nothing is stored
        parser.load("file:/tmp/licence.xml", stream("<root><seed>x</seed><list><product name='p'>k</product></list></root>"));
        assertNull(Container.getValue(""));
    }

    /**
     * The text as UTF-8 bytes, the form load reads.
     */
    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
