/*
 * Runs the tool's main twice, first with no arguments and then with an argument pair ending in a
 * temporary jar, while System.err is captured. The test passes only when an
 * IllegalArgumentException's class name was reported and the jar's bytes are unchanged.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/** The licence tool as the README starts it, on a jar made for the run. */
public class JintegraLicenseToolTest {

    @Test
    public void toolStopsBeforeItsCommandsAndLeavesTheJar() throws Exception {
        File jar = File.createTempFile("lic", ".jar");
        jar.deleteOnExit();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("a.txt"));
        out.write("hello".getBytes("UTF-8"));
        out.close();
        // A snapshot of the jar before the run, compared byte for byte at the end.
        byte[] before = Files.readAllBytes(jar.toPath());

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush makes the output available in captured, and finally puts the real System.err
        // back even if main throws.
        System.setErr(new PrintStream(captured, true));
        try {
            JintegraLicenseTool.main(new String[0]);
            JintegraLicenseTool.main(new String[] { "", jar.getPath() });
        } finally {
            System.setErr(err);
        }
        // the temp-directory property name is emptied: the constructor stops, main reports it
        assertTrue(captured.toString().contains(IllegalArgumentException.class.getName()));
        assertArrayEquals(before, Files.readAllBytes(jar.toPath()));
    }
}
