/*
 * Sends messages through a CDO session. The constructor merges mail properties with the URL parts,
 * and protocolConnect logs in through CdoLogin and keeps the resulting session. sendMessage turns
 * a CdoMessage into a CDO message in that session's outbox and sends it, so a connect must succeed
 * first. Transport listeners get a delivered event when the send returns, or a not-delivered event
 * when it throws IOException.
 */
package com.valbeza.mail.cdo;

import com.valbeza.mail.cdo.auth.CdoLogin;
import com.valbeza.mail.util.PropUtil;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.event.TransportEvent;

/** Provides message sending via Microsoft Exchange/CDO
 */

public class CdoTransport extends Transport {

    private String user = null;
    private String password = null;
    private String host = null;
    private String cdoMachine = null;
    private String mailbox = null;
    private String domain = null;
    private String authType = null;
    private String authName = null; 

    private cdo.Session cdoAuth = null;

    /** Create a Transport.
    */
    public CdoTransport(Session session, URLName name) {
        super(session, name);

        String protocol = name.getProtocol();
        Properties props = session.getProperties();

        // Unlike the store, user, host and password are read from properties first, and the URL
        // fills in only what is missing. For example, mail user "bob" with URL user "alice" gives
        // bob.
        String _user = PropUtil.getProp(props, "mail", "user", protocol);
        String _host = PropUtil.getProp(props, "mail", "host", protocol);
        // The password is read with getAndClearProp rather than getProp.
        String _password = PropUtil.getAndClearProp(props, "mail", "password", protocol);

        user = (_user == null) ? name.getUsername() : _user;
        password = (_password == null) ? name.getPassword() : _password;
        host = (_host == null) ? name.getHost() : _host;

        cdoMachine = PropUtil.getProp(props,"mail", "cdoMachine", protocol);
        mailbox = PropUtil.getProp(props,"mail", "mailbox", protocol);
        domain = PropUtil.getProp(props,"mail", "domain", protocol);
        authType = PropUtil.getProp(props, "mail", "authtype", protocol);
        authName = PropUtil.getProp(props, "mail", "authname", protocol);          
    }

    /** Connect to Exchange.
    */

    protected boolean protocolConnect(String host, int port, String user,
    String password)
    throws MessagingException {
        try {

            // Arguments given to connect override the constructor's values, and null arguments
            // fall back to them.
            if (host == null) host = this.host;
            if (user == null) user = this.user;
            if (password == null) password = this.password;
            // username for authentication purpose only
            // could be different than cdoMailbox
            String username = (authName != null) ? authName: user;
            // Mailbox to access
            String cdoMailbox = (mailbox != null) ? mailbox : user;
            // get cdoAuth

            cdoAuth = CdoLogin.login(domain, cdoMachine, username, password, cdoMailbox, host, authType);

            return (true);
        }
        catch(IOException e) {
            // Any IOException during login becomes an authentication failure naming the host.
            throw new AuthenticationFailedException(
            "Could not authenticate with " + host);
        }
    }

    /** Send a message via Exchange.
    */
    public void sendMessage(Message message, Address[] addressArray)
    throws MessagingException {

        // The message must be a CdoMessage or the cast throws. addressArray is not passed to send
        // and is used only in listener events.
        try { 
                 
            ((CdoMessage)message).toCdoMessage(SessionFolders.getOutbox(cdoAuth),
            false).send(null, null, null);
        
            // Delivery is reported only after send returns without an exception.
            notifyTransportListeners(TransportEvent.MESSAGE_DELIVERED,
                addressArray, null, null, message);
        }
        catch(IOException e) {
            // On failure, every given address is reported as not delivered before the exception is
            // wrapped and rethrown.
            notifyTransportListeners(TransportEvent.MESSAGE_NOT_DELIVERED,
                null, addressArray, null, message);

            e.printStackTrace(System.err);
            throw new MessagingException("Could not send", e);
        }

    }
}
