package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The NTLM credentials (domain, user and password) that calls to a COM host are made with,
 * and the credentials of the caller whose incoming call the current thread serves.
 */
public class AuthInfo {
    private static final ThreadLocal callerCredentials = new ThreadLocal();

    private final String domain;
    private final String user;
    private final String password;

    public AuthInfo(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** Set by the thread that serves an incoming call, for the length of that call. */
    static void setCredentials(CallerCredentials credentials) {
        callerCredentials.set(credentials);
    }

    /** The credentials of the caller whose call the current thread serves, or null. */
    public static CallerCredentials getCallerCredentials() {
        return (CallerCredentials) callerCredentials.get();
    }
}
