/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks. This class is the host's own set-up, not part of CDO: the accounts, mailboxes and folders of
 * each CDO machine, kept in memory. A program or test adds users here before it connects.
 */
package cdo;

import com.lantelio.jintegra.AuthInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;

public class Host {
    private static final Hashtable hosts = new Hashtable();

    /** Account name (lower case) to {domain, password}. */
    private final Hashtable accounts = new Hashtable();
    /** Mailbox alias (lower case) to the mailbox's top folder. */
    private final Hashtable mailboxes = new Hashtable();

    /** Adds an account and a mailbox of the same name (with Inbox, Outbox and Sent Items) on machine. */
    public static synchronized void addUser(String machine, String domain, String user, String password) {
        Host host = (Host) hosts.get(machine.toLowerCase());
        if (host == null) {
            host = new Host();
            hosts.put(machine.toLowerCase(), host);
        }
        host.accounts.put(user.toLowerCase(), new String[] {domain, password});
        if (!host.mailboxes.containsKey(user.toLowerCase())) {
            Folder top = new Folder("Top of Information Store", null);
            top.host = host;
            top.mailbox = user;
            new Folder("Inbox", top);
            new Folder("Outbox", top);
            new Folder("Sent Items", top);
            host.mailboxes.put(user.toLowerCase(), top);
        }
    }

    static synchronized Host forMachine(String machine) throws IOException {
        Host host = (machine == null) ? null : (Host) hosts.get(machine.toLowerCase());
        if (host == null) {
            throw new UnknownHostException(machine);
        }
        return host;
    }

    /** Checks the credentials and returns the top folder of the mailbox named in profileInfo ("server\nmailbox"). */
    synchronized Folder logon(AuthInfo auth, String profileInfo) throws IOException {
        String[] account = (auth == null || auth.getUser() == null) ? null
            : (String[]) accounts.get(auth.getUser().toLowerCase());
        if (account == null || !String.valueOf(account[0]).equalsIgnoreCase(String.valueOf(auth.getDomain()))
            || !account[1].equals(auth.getPassword())) {
            throw new IOException("MAPI_E_LOGON_FAILED: access denied");
        }
        String mailbox = (profileInfo == null) ? null : profileInfo.substring(profileInfo.indexOf('\n') + 1);
        Folder top = (mailbox == null) ? null : (Folder) mailboxes.get(mailbox.toLowerCase());
        if (top == null) {
            throw new IOException("MAPI_E_LOGON_FAILED: no mailbox " + mailbox);
        }
        return top;
    }

    /** Finds the mailbox of a recipient address ("TYPE:alias@domain", "alias@domain" or "alias"). */
    synchronized Folder resolve(String address) throws IOException {
        String alias = address.substring(address.indexOf(':') + 1);
        if (alias.indexOf('@') >= 0) {
            alias = alias.substring(0, alias.indexOf('@'));
        }
        Folder top = (Folder) mailboxes.get(alias.toLowerCase());
        if (top == null) {
            throw new IOException("MAPI_E_NOT_FOUND: recipient " + address);
        }
        return top;
    }

    /**
     * Delivers a copy of message to each recipient's Inbox, and moves it from its folder (the sender's
     * Outbox) to the sender's Sent Items, or drops it.
     */
    synchronized void send(Message message, boolean saveCopy) throws IOException {
        Folder senderTop = message.folder.top();
        Folder[] tops = message.getRecipients().resolveAll(this);
        message.sender = new AddressEntry(senderTop.mailbox, senderTop.mailbox);
        message.timeSent = new Date();
        for (int n = 0; n < tops.length; n++) {
            tops[n].find("Inbox").put(message.copy());
        }
        message.folder.messages.removeElement(message);
        if (saveCopy) {
            senderTop.find("Sent Items").put(message.copy());
        }
    }
}
