/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO Folders collection of a folder.
 */
package cdo;

import java.io.IOException;
import java.util.Vector;

public class Folders {
    private final Vector folders;

    Folders(Vector folders) {
        this.folders = folders;
    }

    /** Folders.Count */
    public int getCount() throws IOException {
        return folders.size();
    }

    /** Folders.Item, indexed from 1 */
    public Folder getItem(Object index) throws IOException {
        return (Folder) folders.elementAt(((Number) index).intValue() - 1);
    }
}
