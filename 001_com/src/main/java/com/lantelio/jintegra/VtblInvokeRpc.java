/*
 * Carries one vtable call as an RPC. writeBody builds the request through the Marshaller after
 * giving it the version and the causality id. readBody reads the response header, then the out
 * parameters, then the HRESULT, and turns a failure into an exception. Both methods rely on state
 * from Rpc: the version, objectHandle and any exception that readResponse records.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A call through an interface's vtable: the Marshaller writes the ORPCTHIS and the [in]
 * parameters, and reads the by-reference ones and the return value back.
 */
class VtblInvokeRpc extends Rpc
{
    private String name;
    private int opnum;
    private Marshaller marshaller;

    VtblInvokeRpc(String name, int opnum, Marshaller marshaller)
    {
        this.name = name;
        this.opnum = opnum;
        this.marshaller = marshaller;
    }

    String getName()
    {
        return name;
    }

    int getOpnum()
    {
        return opnum;
    }

    void writeBody(PacketWriter pw) throws IOException
    {
        marshaller.setVersion(majorVersion, minorVersion);
        // A causality id is taken for each call, stored as objectUuid and handed to the marshaller
        // before the request is built.
        objectUuid = CausalityContext.acquire(objectHandle, getName());
        marshaller.setUuid(objectUuid);
        byte[] request = marshaller.buildRequest().toByteArray();
        pw.writeBytes(request, 0, request.length, null);
    }

    void readBody(PacketReader pr) throws IOException
    {
        readResponse(pr);
        marshaller.readOutParams(pr);
        // The HRESULT follows the out parameters on the wire, so readOutParams must run first.
        long hresult = pr.readUnsignedInt(null, null);
        // An exception recorded by readResponse wins, and takes a non-zero HRESULT as its code;
        // otherwise only a non-zero HRESULT raises an AutomationException.
        if (getException() != null)
        {
            if (hresult != 0)
                getException().setCode(hresult);
            throw getException();
        }
        if (hresult != 0)
            throw new AutomationException(hresult);
    }
}
