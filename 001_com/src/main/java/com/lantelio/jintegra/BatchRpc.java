/*
 * Copies reference counts per IPID, either from a table or from a single IPID and count, into two
 * parallel arrays. writeBody writes them as the body of opnum 5, and readBody reads the reply's
 * HRESULT and throws AutomationException when it is nonzero.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * IRemUnknown::RemRelease ([MS-DCOM] 3.1.1.5.6.1.3): gives back public references
 * on one or more IPIDs of an object exporter in one call.
 */
class BatchRpc extends Rpc
{
    private Uuid[] ipids;
    private int[] counts;

    /** Releases the references counted per IPID (Uuid to RefCount). */
    BatchRpc(Hashtable refs)
    {
        // Holding the Hashtable's own lock blocks its synchronized put and remove during the copy,
        // so size() matches the keys enumerated.
        synchronized (refs)
        {
            ipids = new Uuid[refs.size()];
            counts = new int[ipids.length];
            int i = 0;
            for (Enumeration e = refs.keys(); e.hasMoreElements() && i < ipids.length; i++)
            {
                ipids[i] = (Uuid) e.nextElement();
                counts[i] = ((RefCount) refs.get(ipids[i])).count;
            }
        }
    }

    BatchRpc(Uuid ipid, int count)
    {
        ipids = new Uuid[] { ipid };
        counts = new int[] { count };
    }

    String getName()
    {
        return getClass().getName();
    }

    int getOpnum()
    {
        return 5;
    }

    void writeBody(PacketWriter pw) throws IOException
    {
        pw.beginStruct(getName());
        writeHeader(pw);
        // The entry count goes out twice, as a 16-bit field and then as a 32-bit count ahead of
        // the entries; for three IPIDs that is short 3, then 3.
        pw.writeShort(ipids.length, null, null);
        pw.writeUnsignedInt(ipids.length, null, null);
        for (int i = 0; i < ipids.length; i++)
        {
            pw.beginStruct(null);
            pw.writeUuid(ipids[i], null);
            pw.writeUnsignedInt(counts[i], null, null);
            // This entry's private reference count, sent as zero.
            pw.writeUnsignedInt(0L, null, null);
            pw.endStruct();
        }
        pw.endStruct();
    }

    void readBody(PacketReader pr) throws IOException
    {
        pr.beginStruct(getName());
        readResponse(pr);
        long hresult = pr.readUnsignedInt(null, null);
        pr.endStruct();
        if (hresult != 0)
            throw new AutomationException(hresult);
    }
}
