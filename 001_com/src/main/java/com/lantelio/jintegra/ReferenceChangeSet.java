/*
 * Holds reference adds and deletes for one oid, as Vectors of Long, and moves them through a
 * packet reader or writer. readReferenceLists parses the layout that writeBody produces: oid,
 * version, both counts, then for each list a referent id, a size and its 64-bit entries. readBody
 * instead reads an oid, a sequence and a timestamp. writeRelease emits an oid with a public
 * reference count, and neither of these two touches the lists.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class ReferenceChangeSet extends Rpc
{
    /**
     * Elements must be Long because writeBody casts each one. getAdd and getDel hand out these
     * same Vector objects, so changes a caller makes appear in the next write.
     */
    Vector adds;
    Vector deletes;
    long oid;
    /**
     * Filled only by readBody, and writeBody never writes it.
     */
    int sequence;
    long timestamp;
    int version;

    public Vector getAdd()
    {
        return adds;
    }

    public Vector getDel()
    {
        return deletes;
    }

    long getOid()
    {
        return oid;
    }

    void setOid(long oid)
    {
        this.oid = oid;
    }

    ReferenceChangeSet(Vector adds, Vector deletes, long oid, int version)
    {
        this.adds=adds;
        this.deletes=deletes;
        this.oid=oid;
        this.version=version;
    }

    /**
     * Starts with empty lists and zero oid and version, ready for readReferenceLists or for
     * callers to fill.
     */
    ReferenceChangeSet()
    {
        adds=new Vector();
        deletes=new Vector();
    }

    String getName()
    {
        return decode("");
    }        

    void readReferenceLists(PacketReader pr) throws IOException{
        // Alignment is switched on before anything is read and is not switched off again here.
        pr.setAlignmentEnabled(true);

        pr.begin(decode(""));

        // Fresh Vectors replace any earlier lists, so a second call does not append to the
        // previous result.
        adds=new Vector();
        deletes=new Vector();

        oid=pr.readHyper(decode(""),decode(""));

        version=pr.readUnsignedShort(decode(""),decode(""));

        int addCount=pr.readUnsignedShort(decode(""),decode(""));
        int deleteCount=pr.readUnsignedShort(decode(""),decode(""));

        // The pointer and size in front of each list are consumed but ignored, and the loop length
        // comes from the counts read above.
        long addListPointer=pr.readUnsignedLong(decode(""),decode(""));
        
        long addListSize=pr.readUnsignedLong(decode(""),decode(""));

        pr.begin(decode(""));

        for(int i=0; i<addCount; i++){
            
            long add=pr.readHyper(decode(""),decode(""));
            adds.addElement(new Long(add));
        }
        pr.end();

        long deleteListPointer=pr.readUnsignedLong(decode(""),decode(""));

        long deleteListSize=pr.readUnsignedLong(decode(""),decode(""));

        pr.begin(decode(""));

        for(int i=0; i<deleteCount; i++){
            
            long delete=pr.readHyper(decode(""),decode(""));
            deletes.addElement(new Long(delete));
        }
        pr.end();

        pr.end();

    }

    void writeBody(PacketWriter pw) throws IOException{
        pw.begin(decode(""));

        pw.writeHyper(oid,decode(""),decode(""));

        pw.writeUnsignedShort(version,decode(""),decode(""));

        pw.writeUnsignedShort(adds.size(),decode(""),decode(""));
        pw.writeUnsignedShort(deletes.size(),decode(""),decode(""));

        // Each list is preceded by a new referent id from the writer and then its size. Example:
        // adds [5, 9] with no deletes writes oid, version, 2, 0, id, 2, 5, 9, id, 0.
        pw.writeUnsignedLong(pw.nextReferentId(),decode(""),decode(""));

        pw.writeUnsignedLong(adds.size(),decode(""),decode(""));

        pw.begin(decode(""));

        for(Enumeration e=adds.elements(); e.hasMoreElements();){
            
            pw.writeHyper(((Long)e.nextElement()).longValue(),decode(""),decode(""));
        }
        pw.end();

        pw.writeUnsignedLong(pw.nextReferentId(),decode(""),decode(""));

        pw.writeUnsignedLong(deletes.size(),decode(""),decode(""));

        pw.begin(decode(""));

        for(Enumeration e=deletes.elements(); e.hasMoreElements();){
            
            pw.writeHyper(((Long)e.nextElement()).longValue(),decode(""),decode(""));
        }
        pw.end();

        pw.end();

    }

    void readBody(PacketReader pr) throws IOException{
        pr.begin(decode(""));

        oid=pr.readHyper(decode(""),decode(""));

        sequence=pr.readUnsignedShort(decode(""),decode(""));

        timestamp=pr.readUnsignedLong(decode(""),decode(""));

        pr.end();

    }

    void writeRelease(PacketWriter nw, long publicReferences) throws IOException{
        nw.begin(decode(""));

        nw.writeHyper(oid,decode(""),decode(""));

        // A fixed zero sits between the oid and the reference count.
        nw.writeUnsignedShort(0,decode(""),decode(""));

        nw.writeUnsignedLong(publicReferences,decode(""),decode(""));

        nw.end();

    }

    int getOpnum()
    {
        return 2;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
