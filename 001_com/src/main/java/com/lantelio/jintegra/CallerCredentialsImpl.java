package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * Who made the calls on a server connection, as the AUTHENTICATE message named them.
 */
final class CallerCredentialsImpl implements CallerCredentials {

    private final String domain;
    private final String user;
    private final boolean authenticated;

    /** The domain and user in the order of the AUTHENTICATE message's fields. */
    CallerCredentialsImpl(String domain, String user, boolean authenticated) {
        this.domain = domain;
        this.user = user;
        this.authenticated = authenticated;
    }

    public String getCallerDomain() {
        return domain;
    }

    public String getCallerUser() {
        return user;
    }

    public boolean isCallerAuthenticated() {
        return authenticated;
    }
}
