/*
 * Builds a remote call that sends an interface Uuid and reads back an object reference to the
 * matching connection point. writeBody writes the standard header and then the Uuid inside one
 * section. readBody reads the standard response and then a reference id: if the id is zero it
 * reads a message code, logs it and throws, and otherwise it parses a StdObjRef, which
 * getConnectionPoint then returns. The begin and end calls on each stream must stay paired in the
 * order shown.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class FindConnectionPoint
    extends Rpc
{
    Uuid interfaceId ;

    public String getRIIDString()
    {
        // String concatenation turns a null interfaceId into the text "null" rather than failing.
        return interfaceId + "";
    }

    StdObjRef connectionPoint ;

    StdObjRef getConnectionPoint()
    {
        return connectionPoint ;
    }

    public void setConnectionPoint(StdObjRef s)
    {
        connectionPoint = s ;
    }


    FindConnectionPoint(
        Uuid interfaceId)
    {
        this.interfaceId = interfaceId ;
    }

    String getName()
    {
        return decodeString("") ;
    }

    void writeBody(final PacketWriter out) throws IOException
    {
        out.begin(decodeString("")) ;
        writeHeader(out) ;
        Log.log(3, decodeString("") + interfaceId) ;
        out.writeUuid(interfaceId, decodeString("")) ;
        out.end();
    }

    void readBody(final PacketReader in) throws IOException
    {
        in.begin(decodeString("")) ;

        readResponse(in) ;

        in.begin(decodeString("")) ;

        // A nonzero id means an object reference follows in the stream.
        final long connectionPointIntRefID = in.readUnsignedInt(decodeString(""), decodeString("")) ;

        if (connectionPointIntRefID == 0)
        {
            long messageCode ;
            try
            {
                messageCode = in.readUnsignedInt(decodeString(""), decodeString(""));
            }
            catch (java.io.IOException ioex)
            {
                // A failed read is recorded as code 0 so the error can still be logged.
                messageCode = 0;
            }

            Log.logError(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, java.lang.Long.toString(messageCode)));
            throw new java.lang.RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
        }
        else
        {
            // The inner section is closed only on this path, because the zero-id path throws
            // before reaching it.
            connectionPoint = new StdObjRef(false, in) ;
            in.end();
        }
        in.end();
    }

    int getOpnum()
    {
        return 4 ;
    }

    /**
     * Same per-character XOR scheme as in the other classes, with its own five values.
     */
    private static String decodeString(String input)
    {
        final char[] chars = input.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            final int index = i;
            final char original = chars[index];
            final int xorValue;
            switch (i % 5)
            {
            case 0:
                xorValue = 42;
                break;
            case 1:
                xorValue = 28;
                break;
            case 2:
                xorValue = 32;
                break;
            case 3:
                xorValue = 35;
                break;
            default:
                xorValue = 94;
                break;
            }
            chars[index] = (char) (original ^ xorValue);
        }
        return new String(chars);
    }

}
