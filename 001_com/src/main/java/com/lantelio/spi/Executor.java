package com.lantelio.spi;

/** Runs work on threads of its own. */
public interface Executor {
    boolean executeOnce(Executable executable, Object context, CallerCredentials credentials);

    void executeRepeatedly(Executable executable, long interval);

    Object getCurrentThreadContext();

    void setIdleThreadTimeout(long idleThreadTimeout);
}
