package com.lantelio.jintegra;

/**
 * Maps a Throwable thrown by an exported Java object to the AutomationException
 * that the COM client receives; null leaves the default mapping.
 *
 * @see AutomationException#setExceptionInterceptor(ExceptionInterceptor)
 */
public interface ExceptionInterceptor
{
    AutomationException handleException(Throwable t);
}
