package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Is told of each connection that a PDUManager accepts. */
public interface ConnectionHandler {
    PDUFeedable newConnection(OutputStream out, InetAddress remoteAddress, int remotePort);
}
