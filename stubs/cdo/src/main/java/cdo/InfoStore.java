/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO InfoStore object, a mailbox's message store.
 */
package cdo;

import java.io.IOException;

public class InfoStore {
    private final Folder rootFolder;

    InfoStore(Folder rootFolder) {
        this.rootFolder = rootFolder;
    }

    /** InfoStore.RootFolder */
    public Folder getRootFolder() throws IOException {
        return rootFolder;
    }
}
