/*
 * Asks whether the interface named by a Uuid is available. writeBody sends the shared header and
 * then the iid, and readBody turns the single status value after the common response into the
 * match flag.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class InterfaceCheckRequest extends Rpc
{

    boolean isMatch()
    {
        return this.match;
    }

    InterfaceCheckRequest(Uuid iid)
    {
        this.iid = iid;
    }

    String getName()
    {
        return decode("");
    }        

    void writeBody(PacketWriter pw) throws IOException{
        pw.begin(decode(""));

        writeHeader(pw);

        pw.writeUuid(iid,decode(""));

        pw.end();

    }

    void readBody(PacketReader pr) throws IOException{
        pr.begin(decode(""));

        readResponse(pr);

        long hx = pr.readUnsignedLong(decode(""),decode(""));
        // Only a status of exactly zero counts as a match, and any other value leaves match false.
        match = (hx == 0);

        pr.end();

    }

    int getOpnum()
    {
        return 3;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

    /**
     * False until readBody runs, so isMatch means something only after a reply has been read.
     */
    boolean match;
    Uuid iid;
}
