/*
 * Parses the reply to a connection-point enumeration call. After the common response fields, it
 * expects a non-zero referent id and then an object reference, which getObjRef returns. Sending
 * writes only the shared header inside one begin/end scope.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class EnumConnectionPointsResponse extends Rpc
{

    StdObjRef getObjRef()
    {
    	return objRef;
    }

    String getName()
    {
        return decode("");
    }

    void writeBody(PacketWriter pw) throws IOException{
        pw.begin(decode(""));

        writeHeader(pw);

        pw.end();

    }

    void readBody(PacketReader pr) throws IOException{
        pr.begin(decode(""));

        readResponse(pr);

        pr.begin(decode(""));

        long enumRefId = pr.readUnsignedLong(decode(""),decode(""));
        // A zero referent id means no object reference follows. The next value becomes the message
        // code, staying "0" if it cannot be read, and the RuntimeException leaves both reader
        // scopes open.
        if ( enumRefId == 0 ) {
            String messageCode = "0";
            try {
                messageCode = Long.toString(pr.readUnsignedLong(decode(""),decode("")));
            } catch (IOException ioe) {}
            Log.logError(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS, messageCode));
            throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE);
        }
        objRef = new StdObjRef(false, pr);

        pr.end();

        pr.end();

    }

    int getOpnum()
    {
        return 7;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Set only when readBody gets past the zero check, and null before that.
     */
    StdObjRef objRef;
}
