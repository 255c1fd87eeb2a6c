package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IRemoteActivation RemoteActivation (opnum 0, [MS-DCOM] 3.1.2.5.2.3.1): creates an instance of
 * a class on the host and returns a reference to one interface of it, with the bindings of its
 * object exporter and the IPID of that exporter's IRemUnknown.
 */
class RemoteActivationRequest extends Rpc
{
    private Uuid clsid;
    private Uuid iid;
    private long exporterId;
    private BindingTable bindings;
    private Uuid remUnknownIpid;
    private StdObjRef objRef;
    int serverMinorVersion;

    RemoteActivationRequest(Uuid clsid, Uuid iid)
    {
        this.clsid = clsid;
        this.iid = iid;
    }

    String getName()
    {
        return "RemoteActivation";
    }

    int getOpnum()
    {
        return 0;
    }

    StdObjRef getObjRef()
    {
        return objRef;
    }

    long getExporterId()
    {
        return exporterId;
    }

    BindingTable getBindings()
    {
        return bindings;
    }

    Uuid getRemUnknownIpid()
    {
        return remUnknownIpid;
    }

    /** No object name or storage, identify impersonation, one interface and ncacn_ip_tcp. */
    void writeBody(PacketWriter pw) throws IOException
    {
        writeHeader(pw);
        pw.writeUuid(clsid, null);
        pw.writeUnsignedLong(0, null, null);
        pw.writeUnsignedLong(0, null, null);
        pw.writeUnsignedLong(2, null, null);
        pw.writeUnsignedLong(0, null, null);
        pw.writeUnsignedLong(1, null, null);
        pw.writeUnsignedLong(pw.nextReferentId(), null, null);
        pw.writeUnsignedLong(1, null, null);
        pw.writeUuid(iid, null);
        pw.writeUnsignedShort(1, null, null);
        pw.writeUnsignedLong(1, null, null);
        pw.writeUnsignedShort(BindingTable.TAG_STRING_BINDING, null, null);
    }

    void readBody(PacketReader pr) throws IOException
    {
        readResponse(pr);
        exporterId = pr.readHyper(null, null);
        if (pr.readUnsignedLong(null, null) != 0)
        {
            pr.readUnsignedLong(null, null);
            bindings = new BindingTable(pr);
        }
        remUnknownIpid = pr.readUuid(null, null);
        pr.readUnsignedLong(null, null);
        pr.readUnsignedShort(null, null);
        serverMinorVersion = pr.readUnsignedShort(null, null);
        long hr = pr.readUnsignedLong(null, null);
        if (hr != 0)
            throw new AutomationException(hr);
        pr.readUnsignedLong(null, null);
        if (pr.readUnsignedLong(null, null) != 0)
            objRef = new StdObjRef(false, false, pr); // bound by remoteActivate, once its resolver's port is known
        pr.readUnsignedLong(null, null);
        long result = pr.readUnsignedLong(null, null);
        if (result != 0)
            throw new AutomationException(result);
        if (bindings == null)
            throw new IOException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
    }
}
