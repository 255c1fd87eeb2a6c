/*
 * Builds an aligned little-endian IDispatch::Invoke response by hand and parses it with
 * InvokeRpc.readBody. A VT_I2 result ends off a four-byte boundary, so EXCEPINFO has to be read
 * from the next boundary. The check confirms that the result, the exception fields and the
 * trailing HRESULT all land in the right places.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class InvokeRpcTest {

    @Test
    public void excepInfoAfterAShortResultIsReadFromItsFourByteBoundary() throws IOException {
        PacketWriter w = new PacketWriter(true, null);
        w.setAlignmentEnabled(true);
        w.writeUnsignedInt(0L, null, null);            // ORPCTHAT: flags, no extensions
        w.writeUnsignedInt(0L, null, null);
        w.writePointer(null, null);                    // pVarResult
        // The Variant is aligned to 8 before it is written, and readBody must find it at that same
        // offset.
        w.align(8);
        new Variant("r", new Short((short) 7)).writeTo(w);
        // This padding is the point of the test: reading EXCEPINFO without realigning would shift
        // every field after it.
        w.align(4);                                    // EXCEPINFO ([MS-OAUT] 2.2.36)
        // wCode is non-zero and the scode field below is zero, so rpc.scode is expected to come
        // from wCode, giving 1001.
        w.writeShort(1001, null, null);               // wCode, standing for scode
        w.writeShort(0, null, null);
        w.writePointer(null, null);
        w.writePointer(null, null);
        for (int i = 0; i < 5; i++)                    // help file, context, two reserved, scode
            w.writeUnsignedInt(0L, null, null);
        w.writeBstr("src", null);
        w.writeBstr("denied", null);
        w.writeUnsignedInt(0L, null, null);            // puArgErr
        w.writeUnsignedInt(0L, null, null);            // no rgVarRef
        // The final HRESULT signals that an exception occurred, and it ends up in rpc.hresult.
        w.writeUnsignedInt(Dispatch.DISP_E_EXCEPTION, null, null);

        PacketReader r = new PacketReader(true, new ByteArrayInputStream(w.toByteArray()), null);
        r.setAlignmentEnabled(true);
        InvokeRpc rpc = new InvokeRpc(1, 0x400, Dispatch.DISPATCH_PROPERTYGET, new Variant[0], new int[0], new int[0], new Variant[0]);
        rpc.readBody(r);
        assertEquals(new Short((short) 7), rpc.result.getVARIANT());
        assertEquals(1001, rpc.scode);
        assertEquals("src", rpc.source);
        assertEquals("denied", rpc.description);
        assertEquals(Dispatch.DISP_E_EXCEPTION, rpc.hresult);
    }
}
