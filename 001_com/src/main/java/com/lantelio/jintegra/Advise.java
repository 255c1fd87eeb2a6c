/*
 * Marshals an object as an IUnknown reference when constructed, then sends it as opnum 5 after the
 * header and a fresh call id. readBody reads the response, then an unsigned cookie and an error
 * code, and throws AutomationException when the code is nonzero. The caller reads the stored
 * cookie afterwards through getCookie.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Remote call that passes an object reference and reads back a cookie.
 */
class Advise extends Rpc
{
    StdObjRef objRef;
    long errorCode = 0;
    long cookie;

    public StdObjRef getObjRef()
    {
        return objRef;
    }

    long getCookie()
    {
        return cookie;
    }
    
    public void setCookie(long cookie)
    {
    	this.cookie = cookie;
    }

    Advise(Object o) throws IOException
    {
        objRef = ObjectExportRegistry.marshalObject(o, InterfaceIds.IID_IUNKNOWN, null);
    }


    String getName()
    {
        return decrypt("");
    }

    void writeBody(PacketWriter pw) throws IOException
    {
        pw.beginSection(decrypt(""));
        writeHeader(pw);
        pw.writeUnsignedInt(pw.nextCallId(), decrypt(""), decrypt(""));
        objRef.writeTo(pw, InterfaceIds.IID_IUNKNOWN, false);
        pw.endSection();
    }

    void readBody(PacketReader pr) throws IOException
    {
        pr.beginSection(decrypt(""));
        readResponse(pr);

        // The cookie is read before the error code, so it is already stored even when the call
        // then fails.
        cookie = pr.readUnsignedInt(decrypt(""), decrypt(""));
        errorCode = pr.readUnsignedInt(decrypt(""), decrypt(""));
        if (errorCode != 0)
            throw new AutomationException(errorCode);
        pr.endSection();
    }

    int getOpnum()
    {
        return 5;
    }
    
    // decodes an obfuscated string constant
    private static String decrypt(String x) {
        char[] ch=x.toCharArray();
        for (int i=0,l=ch.length;i<l;i++) 
    		ch[i]^=(i%5)==0?34:      
    			(i%5)==1?28:      
    			(i%5)==2?121:      
    			(i%5)==3?33:66;
        return new String(ch);
    }


}
