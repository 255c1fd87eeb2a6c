package com.lantelio.jintegra;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrotor.license.LicenseException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DispatchStartTest {

    // Loading Dispatch starts the runtime, and its licence check comes first: with no licence
    // the start is refused (SpiInitAction prints the refusal and rethrows it). Dispatch can be
    // started only once per JVM, and no other test loads it.
    @Test
    public void startIsRefusedWithoutLicence() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Dispatch.isNativeMode();
            fail("the runtime started without a licence");
        } catch (ExceptionInInitializerError e) {
            assertTrue(printed.toString(), printed.toString().startsWith(LicenseException.class.getName()));
        } finally {
            System.setOut(out);
        }
    }
}
