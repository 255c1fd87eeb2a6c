package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IOXIDResolver SimplePing (opnum 1): keeps the objects of a ping set alive.
 */
class SimplePingRequest extends Rpc
{
    private long setId;

    SimplePingRequest(long setId)
    {
        this.setId = setId;
    }

    String getName()
    {
        return "SimplePing";
    }

    int getOpnum()
    {
        return 1;
    }

    void writeBody(PacketWriter pw) throws IOException
    {
        pw.writeHyper(setId, null, null);
    }

    /** A status other than 0 (e.g. an unknown set) makes the caller start a new set. */
    void readBody(PacketReader pr) throws IOException
    {
        long status = pr.readUnsignedLong(null, null);
        if (status != 0)
            throw new AutomationException(status);
    }
}
