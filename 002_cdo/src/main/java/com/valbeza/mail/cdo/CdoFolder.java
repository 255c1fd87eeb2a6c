/*
 * Presents a CDO folder tree as a JavaMail Folder that holds only its path and looks it up afresh
 * on each call, starting from the store's root folder. list turns '%' and '*' wildcards into a
 * regular expression and walks the subtree. open checks that the folder exists and sets a flag;
 * getMessage needs that flag and caches each CdoMessage by number until close clears the cache.
 * Creating, deleting, renaming and appending throw MethodNotSupportedException.
 */
package com.valbeza.mail.cdo;

import cdo.Folders;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.event.ConnectionEvent;

/** A folder of an Exchange mailbox, read through CDO. The default folder ("") is the top of the
 * mailbox; other names are paths below it, separated by '/', matched without regard to case.
 */

public class CdoFolder extends Folder {

    /**
     * Empty for the top folder; getFolder joins with '/' only below the top, so a name never
     * starts with the separator.
     */
    private String fullName;
    private CdoStore cdoStore;
    /**
     * Set by open and cleared by close; getMessage refuses to run while it is false, but counting
     * and listing do not check it.
     */
    private boolean opened = false;
    /** Messages already handed out, by message number - 1; cleared on close. */
    private Vector messages = new Vector();

    /**
     * Nothing is looked up here, so a folder can be made for a path that does not exist; exists
     * and open find out.
     */
    CdoFolder(String fullName, CdoStore store) {
        super(store);
        this.fullName = fullName;
        this.cdoStore = store;
    }

    /** Find the CDO folder by its path, or return null.
     */

    private cdo.Folder cdoFolder() throws MessagingException {
        // A null root means the store has no connection, and this is reported as
        // IllegalStateException rather than MessagingException.
        cdo.Folder folder = cdoStore.getRootFolder();
        if (folder == null) {
            throw new IllegalStateException("Store " + cdoStore + " not connected");
        }
        try {
            String path = fullName;
            // Each pass takes one name off the front: "Inbox/Work" gives the part "Inbox" and
            // leaves "Work". A part with no matching child leaves folder null, which ends the loop
            // and is returned; an empty path returns the root itself.
            while (folder != null && path.length() > 0) {
                int slash = path.indexOf(getSeparator());
                String part = (slash < 0) ? path : path.substring(0, slash);
                path = (slash < 0) ? "" : path.substring(slash + 1);

                Folders children = folder.getFolders();
                folder = null;
                // CDO collections count from 1, and the first child whose name matches wins, so of
                // two siblings that differ only in case only the first can be reached.
                for (int n = 1; folder == null && n <= children.getCount(); n++) {
                    if (children.getItem(new Integer(n)).getName().equalsIgnoreCase(part)) {
                        folder = children.getItem(new Integer(n));
                    }
                }
            }
            return (folder);
        }
        catch(IOException e) {
            throw new MessagingException("Could not read folder " + fullName, e);
        }
    }

    private cdo.Folder existing() throws MessagingException {
        cdo.Folder folder = cdoFolder();
        if (folder == null) {
            throw new FolderNotFoundException(this, fullName + " not found");
        }
        return (folder);
    }

    public String getName() {
        // With no separator lastIndexOf gives -1 and the whole path is the name, so "Inbox" stays
        // "Inbox" while "Inbox/Work" gives "Work".
        return (fullName.substring(fullName.lastIndexOf(getSeparator()) + 1));
    }

    public String getFullName() {
        return (fullName);
    }

    public Folder getParent() throws MessagingException {
        if (fullName.length() == 0) {
            return (null);
        }
        int slash = fullName.lastIndexOf(getSeparator());
        // A path without '/' is a direct child of the top, so its parent is the folder named "".
        return (new CdoFolder((slash < 0) ? "" : fullName.substring(0, slash), cdoStore));
    }

    public boolean exists() throws MessagingException {
        return (cdoFolder() != null);
    }

    /** List the subfolders whose path below this folder matches pattern ('%' matches within one name,
     * '*' across names too).
     */

    public Folder[] list(String pattern) throws MessagingException {
        // Every other character is quoted, so '.' or '(' match only themselves, and "In%" matches
        // "Inbox" but not "Inbox/Work" because '%' becomes [^/]*.
        StringBuffer regex = new StringBuffer();
        for (int n = 0; n < pattern.length(); n++) {
            char c = pattern.charAt(n);
            if (c == '*') regex.append(".*");
            else if (c == '%') regex.append("[^/]*");
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        Vector found = new Vector();
        try {
            // Names are matched as paths relative to this folder, starting from ""; the tree is
            // descended only when the pattern holds '*', since '%' alone cannot cross a '/'.
            addMatching(existing(), "", Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE),
                pattern.indexOf('*') >= 0, found);
        }
        catch(IOException e) {
            throw new MessagingException("Could not list folder " + fullName, e);
        }
        Folder[] folders = new Folder[found.size()];
        found.copyInto(folders);
        return (folders);
    }

    /**
     * Visits children in CDO order and adds a match before descending into it, so each parent
     * comes before its subfolders in the result; childPath stays relative, and getFolder on this
     * folder turns it into a full name.
     */
    private void addMatching(cdo.Folder folder, String path, Pattern regex, boolean deep, Vector found)
    throws IOException, MessagingException {
        Folders children = folder.getFolders();
        for (int n = 1; n <= children.getCount(); n++) {
            cdo.Folder child = children.getItem(new Integer(n));
            String childPath = path + child.getName();
            if (regex.matcher(childPath).matches()) {
                found.addElement(getFolder(childPath));
            }
            if (deep) {
                addMatching(child, childPath + getSeparator(), regex, deep, found);
            }
        }
    }

    public char getSeparator() {
        return ('/');
    }

    public int getType() {
        return (HOLDS_MESSAGES | HOLDS_FOLDERS);
    }

    public boolean create(int type) throws MessagingException {
        throw new MethodNotSupportedException("create");
    }

    public boolean hasNewMessages() throws MessagingException {
        return (false);
    }

    public Folder getFolder(String name) throws MessagingException {
        return (new CdoFolder((fullName.length() == 0) ? name : fullName + getSeparator() + name, cdoStore));
    }

    public boolean delete(boolean recurse) throws MessagingException {
        throw new MethodNotSupportedException("delete");
    }

    public boolean renameTo(Folder f) throws MessagingException {
        throw new MethodNotSupportedException("renameTo");
    }

    public void open(int mode) throws MessagingException {
        if (opened) {
            throw new IllegalStateException("Folder " + fullName + " is open");
        }
        // Runs first so that a missing folder throws FolderNotFoundException before any state
        // changes.
        existing();
        this.mode = mode;
        opened = true;
        notifyConnectionListeners(ConnectionEvent.OPENED);
    }

    public void close(boolean expunge) throws MessagingException {
        if (!opened) {
            throw new IllegalStateException("Folder " + fullName + " is not open");
        }
        opened = false;
        // The expunge argument is ignored; dropping the cached messages makes a later open read
        // them from CDO again.
        messages.removeAllElements();
        notifyConnectionListeners(ConnectionEvent.CLOSED);
    }

    public boolean isOpen() {
        return (opened);
    }

    /** No flag is kept in the mailbox. */
    public Flags getPermanentFlags() {
        return (new Flags());
    }

    public int getMessageCount() throws MessagingException {
        try {
            return (existing().getMessages().getCount());
        }
        catch(IOException e) {
            throw new MessagingException("Could not count messages in " + fullName, e);
        }
    }

    public Message getMessage(int msgnum) throws MessagingException {
        if (!opened) {
            throw new IllegalStateException("Folder " + fullName + " is not open");
        }
        // A cached message is returned without asking CDO, so a number is checked against the live
        // count only on a cache miss.
        if (msgnum >= 1 && msgnum <= messages.size() && messages.elementAt(msgnum - 1) != null) {
            return ((Message) messages.elementAt(msgnum - 1));
        }
        try {
            cdo.Messages items = existing().getMessages();
            if (msgnum < 1 || msgnum > items.getCount()) {
                throw new IndexOutOfBoundsException("No message " + msgnum + " in " + fullName);
            }
            Message message = new CdoMessage(this, msgnum, items.getItem(new Integer(msgnum)));
            // setSize pads with nulls, so reading message 3 first gives the slots null, null,
            // message; the null check above sends those gaps back to CDO.
            if (msgnum > messages.size()) {
                messages.setSize(msgnum);
            }
            messages.setElementAt(message, msgnum - 1);
            return (message);
        }
        catch(IOException e) {
            throw new MessagingException("Could not read message " + msgnum + " in " + fullName, e);
        }
    }

    public void appendMessages(Message[] msgs) throws MessagingException {
        throw new MethodNotSupportedException("appendMessages");
    }

    /** Nothing is marked deleted in the mailbox, so nothing is removed. */
    public Message[] expunge() throws MessagingException {
        return (new Message[0]);
    }
}
