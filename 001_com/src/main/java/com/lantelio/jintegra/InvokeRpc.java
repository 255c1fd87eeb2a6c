/*
 * Marshals one IDispatch call from the reverse-ordered arguments that Dispatch.invoke builds. It
 * unpacks the reply into result, the exception fields, the by-reference values and hresult.
 * Dispatch.invoke reads hresult first, and takes scode, source and description when it is
 * DISP_E_EXCEPTION. It then copies refArgs back into the caller's 1-element arrays.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IDispatch::Invoke ([MS-OAUT] 3.1.4.4): calls a member by DISPID. Arguments go in
 * reverse order; by-reference ones travel in rgVarRef and come back there.
 */
class InvokeRpc extends Rpc
{
    private int dispId;
    private int lcid;
    private int flags;
    private Variant[] args;        // in reverse order, as rgvarg
    private int[] namedDispIds;
    private int[] refIndexes;      // indexes into args of the by-reference arguments
    Variant[] refArgs;             // their values, sent and received
    Variant result;
    long hresult;
    /**
     * The error code from EXCEPINFO; when its scode is 0, wCode is used instead.
     */
    long scode;
    String source;
    String description;

    /**
     * refIndexes and refArgs must have the same length. The writer sends refIndexes.length as
     * cVarRef and then every refArgs entry, and the reader requires exactly refArgs.length values
     * back.
     */
    InvokeRpc(int dispId, int lcid, int flags, Variant[] args, int[] namedDispIds, int[] refIndexes, Variant[] refArgs)
    {
        this.dispId = dispId;
        this.lcid = lcid;
        this.flags = flags;
        this.args = args;
        this.namedDispIds = namedDispIds;
        this.refIndexes = refIndexes;
        this.refArgs = refArgs;
    }

    String getName()
    {
        return getClass().getName();
    }

    int getOpnum()
    {
        return 6;
    }

    void writeBody(PacketWriter pw) throws IOException
    {
        pw.beginStruct(getName());
        writeHeader(pw);
        pw.writeInt(dispId, null, null);
        pw.writeUuid(InterfaceIds.NULL_UUID, null);
        pw.writeUnsignedInt(lcid, null, null);
        pw.writeUnsignedInt(flags, null, null);

        // DISPPARAMS
        pw.writePointer(null, null);
        // A zero here is the null pointer for the named-arguments array. Property puts pass the
        // one named DISPID, DISPID_PROPERTYPUT, whose array is written after rgvarg.
        if (namedDispIds.length == 0)
            pw.writeUnsignedInt(0L, null, null);
        else
            pw.writePointer(null, null);
        pw.writeUnsignedInt(args.length, null, null);
        pw.writeUnsignedInt(namedDispIds.length, null, null);
        writeVariants(pw, args);
        // The named DISPIDs follow the arguments, in the same order as their pointers above.
        if (namedDispIds.length != 0)
        {
            pw.writeUnsignedInt(namedDispIds.length, null, null);
            for (int i = 0; i < namedDispIds.length; i++)
                pw.writeInt(namedDispIds[i], null, null);
        }

        // cVarRef, rgVarRefIdx, rgVarRef
        pw.writeUnsignedInt(refIndexes.length, null, null);
        // The count goes out twice: once as cVarRef and once as the conformant size of
        // rgVarRefIdx.
        pw.writeUnsignedInt(refIndexes.length, null, null);
        for (int i = 0; i < refIndexes.length; i++)
            pw.writeUnsignedInt(refIndexes[i], null, null);
        writeVariants(pw, refArgs);
        pw.endStruct();
    }

    // A conformant array of VARIANT pointers, then the VARIANTs
    private static void writeVariants(PacketWriter pw, Variant[] variants) throws IOException
    {
        pw.writeUnsignedInt(variants.length, null, null);
        for (int i = 0; i < variants.length; i++)
            pw.writePointer(null, null);
        for (int i = 0; i < variants.length; i++)
        {
            // Each VARIANT starts on an 8-byte boundary.
            pw.writePadding(8);
            variants[i].writeTo(pw);
        }
    }

    void readBody(PacketReader pr) throws IOException
    {
        pr.beginStruct(getName());
        readResponse(pr);

        // pVarResult
        if (pr.readUnsignedInt(null, null) != 0)
        {
            pr.align(8);
            result = new Variant("");
            result.readFrom(pr);
        }

        // EXCEPINFO, aligned to 4
        pr.align(4);
        int wCode = pr.readUnsignedShort(null, null);
        pr.readUnsignedShort(null, null);
        long sourcePtr = pr.readUnsignedInt(null, null);
        long descriptionPtr = pr.readUnsignedInt(null, null);
        long helpFilePtr = pr.readUnsignedInt(null, null);
        pr.readUnsignedInt(null, null);
        pr.readUnsignedInt(null, null);
        pr.readUnsignedInt(null, null);
        scode = pr.readUnsignedInt(null, null);
        // A server may fill in only wCode; it then becomes the error code.
        if (scode == 0)
            scode = wCode;
        // The strings follow the fixed part in the order of their pointers. Each one present must
        // be read, even the unused help file, to reach the fields after it.
        if (sourcePtr != 0)
            source = pr.readUnicodeString(null);
        if (descriptionPtr != 0)
            description = pr.readUnicodeString(null);
        if (helpFilePtr != 0)
            pr.readUnicodeString(null);

        // puArgErr
        pr.readUnsignedInt(null, null);

        // rgVarRef
        long count = pr.readUnsignedInt(null, null);
        // A reply with a different number of by-reference values cannot be matched to the caller's
        // arrays, so the call fails.
        if (count != refArgs.length)
            throw new ComIOException(2147614719L);
        boolean[] present = new boolean[refArgs.length];
        for (int i = 0; i < present.length; i++)
            present[i] = pr.readUnsignedInt(null, null) != 0;
        for (int i = 0; i < present.length; i++)
        {
            // Each entry is cleared first, because it still holds the value that was sent. A value
            // the server did not return thus comes back to the caller as null.
            refArgs[i] = null;
            if (present[i])
            {
                pr.align(8);
                refArgs[i] = new Variant("");
                refArgs[i].readFrom(pr);
            }
        }

        // The HRESULT comes last. The fields above are read even when it reports a failure, so
        // EXCEPINFO is there for DISP_E_EXCEPTION.
        hresult = pr.readUnsignedInt(null, null);
        pr.endStruct();
    }
}
