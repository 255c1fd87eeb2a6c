package com.valbeza.mail.cdo;

import cdo.InfoStore;
import cdo.i;
import cdo.w;

import java.io.IOException;

/** Steps from a logged-on CDO session to its folders.
 */

class d {

    /** The mailbox's message store. */
    static InfoStore a(w session) throws IOException {
        return (session.getInfoStore(null));
    }

    /** The top folder of a message store. */
    static i a(InfoStore store) throws IOException {
        return (store.getRootFolder());
    }

    /** The Outbox, where new messages are made. */
    static i c(w session) throws IOException {
        return (session.getOutbox());
    }
}
