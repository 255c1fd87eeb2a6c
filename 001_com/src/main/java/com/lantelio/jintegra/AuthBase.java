package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The authentication of a client connection: the NEGOTIATE token goes with the bind,
 * the CHALLENGE comes back with the bind_ack and the AUTHENTICATE token goes with auth3.
 */
abstract class AuthBase {

    private boolean negotiateSent;

    /** Writes the next token: NEGOTIATE the first time, AUTHENTICATE after that. */
    void write(PacketWriter writer) throws IOException {
        if (!negotiateSent) {
            negotiateSent = true;
            sendNegotiate(writer);
        } else {
            sendAuthenticate(writer);
        }
    }

    /** Reads the server's CHALLENGE. */
    void read(PacketReader reader) throws IOException {
        readChallenge(reader);
    }

    abstract void sendNegotiate(PacketWriter writer) throws IOException;

    abstract void readChallenge(PacketReader reader) throws IOException;

    abstract void sendAuthenticate(PacketWriter writer) throws IOException;

    abstract void release();
}
