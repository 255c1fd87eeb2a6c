/*
 * Declares the transport in both directions: accepted connections go to the registered
 * ConnectionHandler, and openConnection opens outgoing ones whose incoming PDUs go to the
 * PDUFeedable passed in.
 */
package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;

/** Opens and accepts the sockets that PDUs travel over. */
public interface PDUManager {
    void init(int port);

    String[] getLocalHostNames();

    int getLocalPort();

    void registerConnectionHandler(ConnectionHandler handler);

    OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable)
            throws BindException, IOException;
}
