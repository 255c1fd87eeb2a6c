/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO Folder object. Its subfolders and messages are kept in memory.
 */
package cdo;

import java.io.IOException;
import java.util.Vector;

public class Folder {
    private final String name;
    private final Folder parent;
    final Vector folders = new Vector();
    final Vector messages = new Vector();
    /** Set on a mailbox's top folder only. */
    Host host;
    String mailbox;

    Folder(String name, Folder parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.folders.addElement(this);
        }
    }

    /** Folder.Name */
    public String getName() throws IOException {
        return name;
    }

    /** Folder.Folders */
    public Folders getFolders() throws IOException {
        return new Folders(folders);
    }

    /** Folder.Messages */
    public Messages getMessages() throws IOException {
        return new Messages(this);
    }

    Folder top() {
        return (parent == null) ? this : parent.top();
    }

    Folder find(String child) {
        for (int n = 0; n < folders.size(); n++) {
            if (((Folder) folders.elementAt(n)).name.equals(child)) {
                return (Folder) folders.elementAt(n);
            }
        }
        return null;
    }

    void put(Message message) {
        message.folder = this;
        messages.addElement(message);
    }
}
