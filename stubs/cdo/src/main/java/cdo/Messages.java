/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO Messages collection of a folder.
 */
package cdo;

import java.io.IOException;

public class Messages {
    private final Folder folder;

    Messages(Folder folder) {
        this.folder = folder;
    }

    /** Messages.Count */
    public int getCount() throws IOException {
        return folder.messages.size();
    }

    /** Messages.Item, indexed from 1 */
    public Message getItem(Object index) throws IOException {
        return (Message) folder.messages.elementAt(((Number) index).intValue() - 1);
    }

    /** Messages.Add: a new, unsent message in this folder; type and importance are ignored. */
    public Message add(Object subject, Object text, Object type, Object importance) throws IOException {
        Message message = new Message((String) subject, (String) text);
        folder.put(message);
        return message;
    }
}
