/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO Session object (MAPI.Session), created on the CDO machine with the caller's
 * credentials. Mailboxes live in memory in Host.
 */
package cdo;

import com.lantelio.jintegra.AuthInfo;

import java.io.IOException;
import java.net.UnknownHostException;

public class Session {
    private final Host host;
    private final AuthInfo authInfo;
    private Folder top = null;

    public Session(String remoteServer, AuthInfo authInfo) throws IOException, UnknownHostException {
        this.host = Host.forMachine(remoteServer);
        this.authInfo = authInfo;
    }

    /** Session.Logon; only profileInfo ("exchange server\nmailbox") is used by this stand-in. */
    public void logon(Object profileName, Object profilePassword, Object showDialog, Object newSession,
                      Object parentWindow, Object noMail, Object profileInfo) throws IOException {
        top = host.logon(authInfo, (String) profileInfo);
    }

    /** Session.GetInfoStore: the logged-on mailbox's store (storeID is ignored). */
    public InfoStore getInfoStore(Object storeID) throws IOException {
        return new InfoStore(loggedOn());
    }

    /** Session.Outbox */
    public Folder getOutbox() throws IOException {
        return loggedOn().find("Outbox");
    }

    private Folder loggedOn() throws IOException {
        if (top == null) {
            throw new IOException("MAPI_E_NOT_INITIALIZED: not logged on");
        }
        return top;
    }
}
