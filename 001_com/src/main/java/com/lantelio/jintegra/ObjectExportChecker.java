package com.lantelio.jintegra;

/**
 * Decides whether a Java object may be exported to COM clients.
 */
public interface ObjectExportChecker
{
   boolean exportAllowed(Object obj);
}
