/*
 * Exercises the CDO store and transport through the JavaMail API. Messages are sent with a
 * transport whose session maps the cdo protocol to CdoTransport, then read back by connecting the
 * recipient's store and walking its folders. Four users are registered on the host named
 * "localhost" once for the class, and each test sends to its own recipients, so the counts it
 * asserts do not depend on test order.
 */
package com.valbeza.mail.cdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/** The provider's jobs, through JavaMail as a user calls it, against the CDO stand-in on "localhost". */
public class CdoProviderTest {

    @BeforeClass
    public static void setUpHost() {
        cdo.Host.addUser("localhost", "CORP", "ann", "ann-pw");
        cdo.Host.addUser("localhost", "CORP", "ben", "ben-pw");
        cdo.Host.addUser("localhost", "CORP", "cai", "cai-pw");
        cdo.Host.addUser("localhost", "CORP", "dee", "dee-pw");
    }

    /**
     * Session.getInstance makes a new session each time, so properties set for one test do not
     * carry into another; the domain and CDO machine go under the mail.cdo prefix.
     */
    static Session session(Properties props) {
        props.put("mail.cdo.domain", "CORP");
        props.put("mail.cdo.cdoMachine", "localhost");
        return Session.getInstance(props);
    }

    /** A session whose "cdo" provider is the transport: JavaMail maps a protocol to one provider, the store by default. */
    static Session sendingSession(Properties props) {
        props.put("mail.cdo.class", CdoTransport.class.getName());
        return session(props);
    }

    static void send(String user, String password, String subject, String text, String to) throws Exception {
        Session session = sendingSession(new Properties());
        Transport transport = session.getTransport("cdo");
        transport.connect("localhost", user, password);
        CdoMessage message = new CdoMessage(session);
        message.setSubject(subject);
        message.setText(text);
        // The address string is parsed as a comma-separated list, so one call can set several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, to);
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();
    }

    static Folder openInbox(Properties props, String user, String password) throws Exception {
        Store store = session(props).getStore("cdo");
        store.connect("localhost", user, password);
        // "INBOX" finds the mailbox's "Inbox" because CdoFolder matches names without regard to
        // case.
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    @Test
    public void connectsAndReadsFoldersAndMessages() throws Exception {
        send("ann", "ann-pw", "Agenda", "Meet at ten.", "ben@corp.example");

        Store store = session(new Properties()).getStore("cdo");
        store.connect("localhost", "ben", "ben-pw");
        Folder top = store.getDefaultFolder();
        top.open(Folder.READ_ONLY);
        assertEquals(0, top.getMessageCount());
        // list() with no pattern lists only the direct children, here three, in the order CDO
        // returns them.
        Folder[] folders = top.list();
        assertEquals(3, folders.length);
        assertEquals("Sent Items", folders[2].getFullName());

        Folder inbox = store.getFolder("Inbox");
        inbox.open(Folder.READ_ONLY);
        Message[] messages = inbox.getMessages();
        assertEquals(1, messages.length);
        assertEquals("Agenda", messages[0].getSubject());
        // The sender's address read back is the bare logon name, not an e-mail address.
        assertEquals("ann", ((InternetAddress) messages[0].getFrom()[0]).getAddress());
        assertEquals("Meet at ten.", messages[0].getContent());
    }

    @Test
    public void sendsToTwoRecipients() throws Exception {
        // The second address carries a display name, which CdoMessage passes to CDO as the
        // recipient's name.
        send("ann", "ann-pw", "Minutes", "Notes attached.", "cai@corp.example, Dee <dee@corp.example>");

        for (String user : new String[] {"cai", "dee"}) {
            Folder inbox = openInbox(new Properties(), user, user + "-pw");
            assertEquals(1, inbox.getMessageCount());
            assertEquals("Minutes", inbox.getMessage(1).getSubject());
        }
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        // The empty catch is the passing path: connect must reject the password with
        // AuthenticationFailedException.
        Store store = session(new Properties()).getStore("cdo");
        try {
            store.connect("localhost", "ann", "wrong");
            fail("connected with a wrong password");
        } catch (AuthenticationFailedException expected) {
        }
    }
}
