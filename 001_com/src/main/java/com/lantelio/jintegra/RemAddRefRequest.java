/*
 * Builds the request that adds refCount references for one interface id, then checks the reply
 * status. writeBody sends the header and a single entry of iid, count and a zero. readBody throws
 * AutomationException when the returned status is non-zero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemAddRefRequest extends Rpc
{

    RemAddRefRequest(Uuid iid, int refCount)
    {
        this.iid=iid;
        this.refCount=refCount;
    }

    String getName()
    {
        return decode("");
    }

    void writeBody(PacketWriter pw) throws IOException{
        pw.begin(decode(""));

        writeHeader(pw);

        // The two fixed 1 values come before the one entry written in the nested scope below.
        pw.writeUnsignedShort(1,decode(""),decode(""));

        pw.writeUnsignedLong(1,decode(""),decode(""));

        pw.begin(decode(""));

        // The entry is logged at level 3 before it is written, so the count and iid show in the
        // log even if a write then fails.
        Log.log(3,new StringBuffer().append(decode("")).append(refCount).append(decode("")).append(iid).toString());

        pw.writeUuid(iid,decode(""));

        pw.writeUnsignedLong(refCount,decode(""),decode(""));

        pw.writeUnsignedLong(0,decode(""),decode(""));

        pw.end();

        pw.end();

    }

    void readBody(PacketReader pr) throws IOException{
        pr.begin(decode(""));

        readResponse(pr);

        // The first value after the common response fields only moves the reader forward and is
        // never checked.
        long result=pr.readUnsignedLong(decode(""),decode(""));

        pr.begin(decode(""));

        long hx=pr.readUnsignedLong(decode(""),decode(""));
        // Example: a status of 5 is logged and thrown as AutomationException(5), leaving both
        // reader scopes unclosed. Only 0 lets both end calls run.
        if(hx!=0){
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF, Long.toString(hx)));
            throw new AutomationException(hx);
        }
        pr.end();

        pr.end();

    }

    int getOpnum()
    {
        return 4;
    }

    Uuid iid;
    int refCount;

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
