/*
 * Checks that a ReferenceChangeSet body written by a client, holding an oid and lists of Long ids
 * to add and delete, is read back whole by readReferenceLists. It also checks that the answer
 * written by writeRelease is read back by readBody.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class ReferenceChangeSetTest {

    @Test
    public void complexPingIsReadByTheResolverAndItsAnswerByTheClient() throws IOException {
        Vector adds = new Vector();
        adds.addElement(new Long(0x1122334455667788L));
        adds.addElement(new Long(5));
        Vector deletes = new Vector();
        deletes.addElement(new Long(9));

        // the client's request body, aligned as after the 24 byte request header
        PacketWriter request = new PacketWriter(true, null);
        request.setAlignmentEnabled(true);
        // Reserving 24 bytes makes the writer's offset match a body that follows the request
        // header, so padding for the 8-byte values falls where it would on the wire.
        request.reserve(24);
        new ReferenceChangeSet(adds, deletes, 0x0102030405060708L, 3).writeBody(request);

        // The body is placed at offset 24 behind 24 zero bytes, which the reader skips next, so
        // the reader's offsets match the writer's.
        byte[] pdu = new byte[24 + request.toByteArray().length];
        System.arraycopy(request.toByteArray(), 0, pdu, 24, pdu.length - 24);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(pdu), null);
        in.readBytes(new byte[24], null);
        ReferenceChangeSet received = new ReferenceChangeSet();
        received.readReferenceLists(in);
        assertEquals(0x0102030405060708L, received.getOid());
        assertEquals(adds, received.getAdd());
        assertEquals(deletes, received.getDel());
        assertEquals(0, in.bytesAvailable());

        // the resolver's answer, as OxidResolver writes it, read back as the client does
        PacketWriter answer = new PacketWriter(true, null);
        answer.setAlignmentEnabled(true);
        // Changing the oid to 42 lets the oid in the reply be told apart from the one in the
        // request.
        received.setOid(42L);
        received.writeRelease(answer, 0L);
        PacketReader reply = new PacketReader(true, new ByteArrayInputStream(answer.toByteArray()), null);
        reply.setAlignmentEnabled(true);
        ReferenceChangeSet ping = new ReferenceChangeSet(new Vector(), new Vector(), 0L, 0);
        ping.readBody(reply);
        assertEquals(42L, ping.getOid());
        assertEquals(0L, ping.timestamp);
    }
}
