/*
 * Feeds response PDUs straight into ChannelFactory.newPDU and collects them with receive, keyed by
 * call id. Fragments of different calls are interleaved, and each call must get back only its own
 * fragments in arrival order. One case marks a call id as ignored, so only its next response is
 * dropped. Another case checks that connectionClosed drops the NTLM challenge held by the
 * channel's authentication.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class ChannelFactoryTest {

    /** A response PDU as the reader thread hands it on: header, then one body byte. */
    private static byte[] response(long callId, int flags, int body) throws IOException {
        // Each packet is a 16-byte header followed by one body byte, so the body byte sits at
        // index 16 of the packet.
        PacketWriter w = new PacketWriter(true, null);
        new PduHeader(2, flags, callId, 17, 0).write(w);
        w.writeByte(body, null, null);
        return w.toByteArray();
    }

    @Test(timeout = 10000)
    public void responsesGoToTheirCallIdWithFragmentsInOrder() throws IOException {
        ChannelFactory channel = new ChannelFactory(new BindingTable(), null);
        // The flags use the DCE RPC bits: 0x01 marks the first fragment, 0x02 the last, and 0x03 a
        // PDU that is both.
        byte[] first = response(2, 0x01, 'a');
        byte[] single = response(1, 0x03, 'b');
        byte[] middle = response(2, 0x00, 'c');
        byte[] last = response(2, 0x02, 'd');
        // The packets for call 2 arrive as first, middle and last, with the complete
        // single-fragment call 1 arriving in between.
        channel.newPDU(new ByteArrayInputStream(first));
        channel.newPDU(new ByteArrayInputStream(single));
        channel.newPDU(new ByteArrayInputStream(middle));
        channel.newPDU(new ByteArrayInputStream(last));

        // Call 1 gets exactly its one packet, even though call 2 began arriving earlier.
        Vector one = channel.receive(new Long(1));
        assertEquals(1, one.size());
        assertEquals('b', ((byte[]) one.elementAt(0))[16]);

        Vector two = channel.receive(new Long(2));
        assertEquals(3, two.size());
        assertEquals('a', ((byte[]) two.elementAt(0))[16]);
        assertEquals('c', ((byte[]) two.elementAt(1))[16]);
        assertEquals('d', ((byte[]) two.elementAt(2))[16]);
    }

    @Test(timeout = 10000)
    public void anIgnoredResponseDoesNotAnswerALaterCallWithTheSameId() throws IOException {
        ChannelFactory channel = new ChannelFactory(new BindingTable(), null);
        // Only the first response for id 7 is discarded, so 'x' is dropped and the later 'y'
        // answers the call.
        channel.ignoreResponse(new Long(7));
        channel.newPDU(new ByteArrayInputStream(response(7, 0x03, 'x')));
        channel.newPDU(new ByteArrayInputStream(response(7, 0x03, 'y')));
        assertEquals('y', ((byte[]) channel.receive(new Long(7)).firstElement())[16]);
    }

    @Test
    public void aClosedChannelReleasesItsAuthentication() throws IOException {
        BindingTable host = new BindingTable();
        host.addStringBinding(BindingTable.TAG_STRING_BINDING, "corp-host");
        ChannelFactory channel = new ChannelFactory(host, new AuthInfo("CORP", "ann", "ann-pw"));
        AuthBase auth = channel.getAuthentication();
        // Reading 48 zero bytes gives the authentication a challenge, so any later failure can
        // only come from connectionClosed.
        auth.read(new PacketReader(true, new ByteArrayInputStream(new byte[48]), null));
        channel.connectionClosed();
        try {
            auth.sendAuthenticate(new PacketWriter(true, null));
            fail("the challenge outlived the channel");
        } catch (IOException e) {
            // The message shows that the challenge is gone rather than that some other step
            // failed.
            assertEquals("No NTLM challenge from the server", e.getMessage());
        }
    }
}
