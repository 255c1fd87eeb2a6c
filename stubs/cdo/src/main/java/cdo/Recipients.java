/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO Recipients collection of a message.
 */
package cdo;

import java.io.IOException;
import java.util.Vector;

public class Recipients {
    /** Each entry is {name, address}; the recipient type (To, Cc, Bcc) does not change delivery. */
    private final Vector entries = new Vector();
    private final Message message;

    Recipients(Message message) {
        this.message = message;
    }

    /** Recipients.Add; type and entryID are ignored. */
    public void add(Object name, Object address, Object type, Object entryID) throws IOException {
        entries.addElement(new String[] {(String) name, (String) address});
    }

    /** Recipients.Resolve: fails unless every recipient names a mailbox on the host. */
    public void resolve(Object showDialog) throws IOException {
        resolveAll(message.folder.top().host);
    }

    Folder[] resolveAll(Host host) throws IOException {
        Folder[] tops = new Folder[entries.size()];
        for (int n = 0; n < tops.length; n++) {
            String[] entry = (String[]) entries.elementAt(n);
            tops[n] = host.resolve((entry[1] != null) ? entry[1] : entry[0]);
        }
        return tops;
    }
}
