/*
 * Builds a ResolveOxid request from an OXID and parses its reply into the exporter's bindings and
 * IRemUnknown IPID. The getters return null until readBody has completed without throwing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IOXIDResolver ResolveOxid (opnum 0): the string and security bindings of an object exporter
 * and the IPID of its IRemUnknown.
 */
class ResolveRequest extends Rpc
{
    private long oxid;
    private BindingTable bindings;
    private Uuid remUnknownIpid;

    ResolveRequest(long oxid)
    {
        this.oxid = oxid;
    }

    String getName()
    {
        return "ResolveOxid";
    }

    int getOpnum()
    {
        return 0;
    }

    BindingTable getBindings()
    {
        return bindings;
    }

    Uuid getRemUnknownIpid()
    {
        return remUnknownIpid;
    }

    /** The OXID and the one protocol sequence asked for, ncacn_ip_tcp. */
    void writeBody(PacketWriter pw) throws IOException
    {
        pw.writeHyper(oxid, null, null);
        // A count of 1, then the array size 1, then the single requested tag.
        pw.writeUnsignedShort(1, null, null);
        pw.writeUnsignedLong(1, null, null);
        pw.writeUnsignedShort(BindingTable.TAG_STRING_BINDING, null, null);
    }

    void readBody(PacketReader pr) throws IOException
    {
        // A non-zero referent id means the binding array is present. The unsigned long after it is
        // skipped before the BindingTable is read.
        if (pr.readUnsignedLong(null, null) != 0)
        {
            pr.readUnsignedLong(null, null);
            bindings = new BindingTable(pr);
        }
        remUnknownIpid = pr.readUuid(null, null);
        pr.readUnsignedLong(null, null);
        long status = pr.readUnsignedLong(null, null);
        // The status is checked first, so a failure code throws even when bindings arrived. A
        // status of 0 with no bindings fails below.
        if (status != 0)
            throw new AutomationException(status);
        if (bindings == null)
            throw new IOException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
    }
}
