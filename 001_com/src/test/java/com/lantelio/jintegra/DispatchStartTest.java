package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DispatchStartTest {

    // Loading Dispatch starts the runtime, and its licence check comes first: no licence is
    // found for Dispatch's package, so Dispatch.prepare refuses the start. The refusal's message
    // is in ErrorMessages, whose emptied literals stop its loading here, so the refusal ends in
    // that error, raised in prepare. Dispatch can be started only once per JVM, and no other
    // test loads it.
    @Test
    public void startIsRefusedWithoutLicence() {
        try {
            Dispatch.isNativeMode();
            fail("the runtime started without a licence");
        } catch (NoClassDefFoundError e) {
            StackTraceElement[] trace = e.getStackTrace();
            int i = 0;
            while (!trace[i].getClassName().equals(Dispatch.class.getName()))
                i++;
            assertEquals("prepare", trace[i].getMethodName());
            String stoppedIn = i > 0 ? trace[i - 1].getClassName() : e.getMessage();
            assertTrue(stoppedIn, stoppedIn.endsWith(".ErrorMessages"));
        }
    }
}
