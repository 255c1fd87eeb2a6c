package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IRemUnknown::RemQueryInterface ([MS-DCOM] 3.1.1.5.6.1.1): asks the object exporter
 * for a reference to another interface of the object behind an IPID.
 */
class QueryInterfaceRpc extends Rpc
{
    /** The public references asked for on the new interface. */
    static final int REQUESTED_REFS = 5;

    private Uuid iid;
    private Uuid ripid;
    private StdObjRef result;

    QueryInterfaceRpc(Uuid iid, Uuid ripid)
    {
        this.iid = iid;
        this.ripid = ripid;
    }

    String getName()
    {
        return getClass().getName();
    }

    int getOpnum()
    {
        return 3;
    }

    /** The reference to the new interface, or null if the object did not give one. */
    StdObjRef getResult()
    {
        return result;
    }

    void writeBody(PacketWriter pw) throws IOException
    {
        pw.beginStruct(getName());
        writeHeader(pw);
        pw.writeUuid(ripid, null);
        pw.writeUnsignedInt(REQUESTED_REFS, null, null);
        pw.writeShort(1, null, null);
        pw.writeUnsignedInt(1, null, null);
        pw.writeUuid(iid, null);
        pw.endStruct();
    }

    void readBody(PacketReader pr) throws IOException
    {
        pr.beginStruct(getName());
        readResponse(pr);
        if (pr.readUnsignedInt(null, null) == 0)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.NO_QI_RESULTS_IN_RESPONSE, ripid, iid));
        }
        else
        {
            pr.readUnsignedInt(null, null);
            pr.align(8);
            long hr = pr.readUnsignedInt(null, null);
            pr.align(8);
            StdObjRef objRef = StdObjRef.read(pr);
            if (hr == 0)
            {
                objRef.iid = iid;
                result = objRef;
            }
            else
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.NO_QI_RESULT, iid, Long.toHexString(hr)));
            }
        }
        pr.readUnsignedInt(null, null);
        pr.endStruct();
    }
}
