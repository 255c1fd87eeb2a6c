/*
 * Marshals a request for the DISPID of one member name, and reads back that DISPID and the call's
 * HRESULT. Dispatch.getIdOfName sends it through the object reference and turns the HRESULT into
 * an exception.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IDispatch::GetIDsOfNames ([MS-OAUT] 3.1.4.3): the DISPID of a member, by name.
 */
class GetIDsOfNamesRpc extends Rpc
{
    private String name;
    private int lcid;
    int dispId = -1;
    long hresult;

    GetIDsOfNamesRpc(String name, int lcid)
    {
        this.name = name;
        this.lcid = lcid;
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
        // riid is always the null UUID, as IDispatch::GetIDsOfNames requires.
        pw.writeUuid(InterfaceIds.NULL_UUID, null);
        // rgszNames: one unique pointer to a NUL-terminated string
        pw.writeUnsignedInt(1, null, null);
        pw.writePointer(null, null);
        String chars = name + (char) 0;
        // A conformant varying string: maximum count, offset 0, then actual count. Both counts
        // include the terminator, so "Count" goes out as 6 characters.
        pw.writeUnsignedInt(chars.length(), null, null);
        pw.writeUnsignedInt(0L, null, null);
        pw.writeUnsignedInt(chars.length(), null, null);
        pw.writeUnicodeChars(chars, name);
        // cNames is 1, matching the single name sent above.
        pw.writeUnsignedInt(1, null, null);
        pw.writeUnsignedInt(lcid, null, null);
        pw.endStruct();
    }

    void readBody(PacketReader pr) throws IOException
    {
        pr.beginStruct(getName());
        readResponse(pr);
        // Skips the conformant size of the returned DISPID array before its one element.
        pr.readUnsignedInt(null, null);
        dispId = pr.readInt(null, name);
        hresult = pr.readUnsignedInt(null, null);
        pr.endStruct();
    }
}
