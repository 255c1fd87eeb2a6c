package com.lantelio.jintegra;

/**
 * No authentication: the PDUs carry no auth verifier.
 */
final class NullAuth extends AuthBase {

    void sendNegotiate(PacketWriter writer) {
    }

    void readChallenge(PacketReader reader) {
    }

    void sendAuthenticate(PacketWriter writer) {
    }

    void release() {
    }
}
