package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Told when a client opens or closes a connection to this VM's objects
 * (see ServerConnection.addListener).
 */
interface ConnectionListener {

    /** Returns false to refuse the connection. */
    boolean newConnection(InetAddress address, String domain, String user, boolean authenticated);

    void connectionClosed(InetAddress address);
}
