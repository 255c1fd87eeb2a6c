package com.valbeza.mail.cdo;

import cdo.Folder;
import cdo.InfoStore;
import cdo.Session;

import java.io.IOException;

/** Steps from a logged-on CDO session to its folders.
 */

class SessionFolders {

    /** The mailbox's message store. */
    static InfoStore getInfoStore(Session session) throws IOException {
        return (session.getInfoStore(null));
    }

    /** The top folder of a message store. */
    static Folder getRootFolder(InfoStore store) throws IOException {
        return (store.getRootFolder());
    }

    /** The Outbox, where new messages are made. */
    static Folder getOutbox(Session session) throws IOException {
        return (session.getOutbox());
    }
}
