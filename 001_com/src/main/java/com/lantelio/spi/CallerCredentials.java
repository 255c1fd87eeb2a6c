package com.lantelio.spi;

/** Who made an incoming call. */
public interface CallerCredentials {
    String getCallerDomain();

    String getCallerUser();

    boolean isCallerAuthenticated();
}
