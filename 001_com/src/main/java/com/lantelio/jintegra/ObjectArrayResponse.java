/*
 * Sends a request for up to count objects and parses the reply into parallel arrays, where
 * oxids[i] and objectRefs[i] describe the same returned element. The reply's element count is
 * checked against the requested count before either array is sized.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ObjectArrayResponse extends Rpc
{

    ObjectArrayResponse(int count) throws IOException
    {
        this.count=count;
    }

    String getName()
    {
        return decode("");
    }

    void writeBody(PacketWriter pw) throws IOException{
        pw.begin(decode(""));

        writeHeader(pw);

        pw.writeUnsignedLong(count,decode(""),decode(""));

        pw.end();

    }

    void readBody(PacketReader pr) throws IOException{
        pr.begin(decode(""));

        readResponse(pr);

        // These two leading values are read only to move the reader forward, and neither is used.
        long elementold=pr.readUnsignedLong(decode(""),decode(""));
        
        long elementlist=pr.readUnsignedLong(decode(""),decode(""));

        long count=pr.readUnsignedLong(decode(""),decode(""));

        // Example: built with count 4, a reply claiming 5 elements throws IOException, while a
        // reply of 2 gives arrays of length 2. The bound also keeps the int casts below in range.
        if(count<0 || count>this.count){
            throw new IOException("Element count " + count + " exceeds requested count " + this.count);
        }

        oxids=new long[(int)count];

        objectRefs=new StdObjRef[(int)count];

        for(int i=0; i<count; i++){
            
            // Each element takes two values: the first is skipped and the second is kept as the
            // oxid.
            pr.readUnsignedLong(decode(""),decode(""));
            oxids[i]=pr.readUnsignedLong(decode(""),decode(""));
        }
        // Object references come only after all the oxid pairs, so this pass must run second.
        for(int i=0; i<count; i++){
            
            objectRefs[i]=new StdObjRef(false, false, pr);
        }

        // Two trailing values are consumed and discarded before the scope closes.
        pr.readUnsignedLong(decode(""),decode(""));
        
        pr.readUnsignedLong(decode(""),decode(""));

        pr.end();

    }

    int getOpnum()
    {
        return 3;
    }

    int count;

    long[] oxids;

    StdObjRef[] objectRefs;

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
