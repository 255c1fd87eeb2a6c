package com.valbeza.mail.cdo.auth;

import cdo.Session;

import com.lantelio.jintegra.AuthInfo;

import java.io.IOException;

/** Logs on to CDO.
 */

public class CdoLogin {

    /** Create a CDO session on cdoMachine with the NTLM credentials of user in domain, and log it on
     * to mailbox on the Exchange server host. authType may be null or "NTLM", the only kind AuthInfo carries.
     */

    public static Session login(String domain, String cdoMachine, String user, String password,
    String mailbox, String host, String authType)
    throws IOException {
        if (authType != null && !authType.equalsIgnoreCase("NTLM")) {
            throw new IOException("Unsupported authtype " + authType);
        }
        Session session = new Session(cdoMachine, new AuthInfo(domain, user, password));

        // No MAPI profile: ProfileInfo names the Exchange server and the mailbox, one line each.
        session.logon(null, null, Boolean.FALSE, Boolean.TRUE, null, null, host + "\n" + mailbox);
        return (session);
    }
}
