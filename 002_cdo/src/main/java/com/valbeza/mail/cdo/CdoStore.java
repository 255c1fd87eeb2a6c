/*
 * A JavaMail Store backed by a CDO session. The constructor collects connection settings from the
 * URL name and from per-protocol session properties. protocolConnect logs in through CdoLogin and
 * caches the mailbox's root folder. Folder lookups return CdoFolder objects that hold this store,
 * and they read the cached root through getRootFolder, which stays null until a connect succeeds.
 */
package com.valbeza.mail.cdo;

import com.valbeza.mail.cdo.auth.CdoLogin;
import com.valbeza.mail.util.PropUtil;

import java.io.IOException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/** Provides access to Microsoft Exchange via CDO.
 */

public class CdoStore extends Store {

    private String username = null;
    private String password = null;
    private String host = null;
    private String cdoMachine = null;
    private String mailbox = null;
    private String domain = null;
    private String authType = null;
    private String authName = null; 
    /**
     * Login session from CdoLogin; it is set only by protocolConnect and is then used to look up
     * the info store.
     */
    private cdo.Session cdoAuth = null;
    /**
     * Top folder of the opened mailbox, shared with every CdoFolder of this store.
     */
    private cdo.Folder rootFolder = null;

    /** Create a Store.
     */

    public CdoStore(Session session, URLName name) {
        super(session, name);

        String protocol = name.getProtocol();
        Properties props = session.getProperties();

        // User, password and host come only from the URL; the remaining settings come only from
        // properties looked up under the URL's protocol name.
        username = name.getUsername();
        password = name.getPassword();
        host = name.getHost();

        domain = PropUtil.getProp(props,"mail", "domain", protocol);
        cdoMachine = PropUtil.getProp(props,"mail", "cdoMachine", protocol);
        mailbox = PropUtil.getProp(props,"mail", "mailbox", protocol);
        authType = PropUtil.getProp(props, "mail", "authtype", protocol);
        authName = PropUtil.getProp(props, "mail", "authname", protocol);  
    }

    /** Connect to the Exchange server and begin a session.
     */

    protected boolean protocolConnect(String host, int port,
    String user, String password)
    throws MessagingException {
        try {
            // provide simple defaults

            if (host == null) host = this.host;
            // Arguments given to connect win, and a null argument falls back to the value taken
            // from the URL.
            if (user == null) user = this.username;
            // For example, with authname "svc", mailbox unset and user "alice", the login
            // authenticates as svc and opens alice's mailbox.
            if (password == null) password = this.password;
            // username for authentication purpose only
            // could be different than cdoMailbox
            String username = (authName != null) ? authName: user;
            // Mailbox to access
            String cdoMailbox = (mailbox != null) ? mailbox : user;

            
            // get cdoAuth

            cdoAuth = CdoLogin.login(domain,
                    cdoMachine, username, password, cdoMailbox, host, authType);

            // open the mailbox's top folder

            rootFolder = SessionFolders.getRootFolder(SessionFolders.getInfoStore(cdoAuth));

            return (true);
        }
        catch(IOException e) {
            // An IOException from either the login or the root-folder lookup is reported as an
            // authentication failure.
            e.printStackTrace(System.err);
            throw new AuthenticationFailedException(
                    "Could not authenticate with " + host);
        }
    }

    /** Return the default folder for this account.
     */

    public Folder getDefaultFolder()
    throws MessagingException {
        // The default folder is the one named by the empty string.
        return (new CdoFolder("", this));
    }

    cdo.Folder getRootFolder() {
        return (rootFolder);
    }

    /** Return a folder in this account.
     */

    public Folder getFolder(String name)
    throws MessagingException {
        // The Store marks itself connected only after protocolConnect returns true.
        if(!isConnected()) {
            throw new IllegalStateException("Store " + this + " not connected");
        }

        return (new CdoFolder(name, this));
    }

    /** Return a folder in this account.
     */

    public Folder getFolder(URLName url)
    throws MessagingException {
        // The path part of the URL is used as the folder name.
        return (getFolder(url.getFile()));
    }
}
