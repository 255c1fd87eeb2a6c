package com.valbeza.mail.cdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbeza.mail.util.PropUtil;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Transport;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the provider's jobs rest on: session property look-up and clearing, and authname versus mailbox. */
public class CdoRulesTest {

    @BeforeClass
    public static void setUpHost() {
        cdo.Host.addUser("localhost", "CORP", "ann", "ann-pw");
        cdo.Host.addUser("localhost", "CORP", "eve", "eve-pw");
        cdo.Host.addUser("localhost", "CORP", "fay", "fay-pw");
        cdo.Host.addUser("localhost", "CORP", "svc", "svc-pw");
    }

    @Test
    public void propertyLookupAndClearing() throws Exception {
        Properties props = new Properties();
        props.put("mail.cdo.user", "eve");
        props.put("mail.user", "nobody");
        props.put("mail.host", "localhost");
        props.put("mail.password", "secret");
        assertEquals("eve", PropUtil.getProp(props, "mail", "user", "cdo"));
        assertEquals("localhost", PropUtil.getProp(props, "mail", "host", "cdo"));
        assertNull(PropUtil.getProp(props, "mail", "mailbox", "cdo"));
        assertEquals("secret", PropUtil.getAndClearProp(props, "mail", "password", "cdo"));
        assertFalse(props.containsKey("mail.password"));
        assertEquals("eve", props.getProperty("mail.cdo.user"));

        // The transport takes the password out of the session properties, and still logs on with it.
        props.put("mail.cdo.password", "eve-pw");
        Transport transport = CdoProviderTest.sendingSession(props).getTransport("cdo");
        assertFalse(props.containsKey("mail.cdo.password"));
        transport.connect();
        assertTrue(transport.isConnected());
    }

    @Test
    public void authnameLogsOnAndMailboxIsOpened() throws Exception {
        CdoProviderTest.send("ann", "ann-pw", "For fay", "Hello.", "fay@corp.example");

        // authname logs on; the user's mailbox is opened.
        Properties byAuthname = new Properties();
        byAuthname.put("mail.cdo.authname", "svc");
        assertEquals("For fay", CdoProviderTest.openInbox(byAuthname, "fay", "svc-pw").getMessage(1).getSubject());

        // mailbox names the mailbox; the user logs on.
        Properties byMailbox = new Properties();
        byMailbox.put("mail.cdo.mailbox", "fay");
        assertEquals("For fay", CdoProviderTest.openInbox(byMailbox, "svc", "svc-pw").getMessage(1).getSubject());

        // Without either, the user both logs on and names the mailbox.
        try {
            CdoProviderTest.openInbox(new Properties(), "fay", "svc-pw");
            fail("logged on as fay with svc's password");
        } catch (AuthenticationFailedException expected) {
        }
    }
}
