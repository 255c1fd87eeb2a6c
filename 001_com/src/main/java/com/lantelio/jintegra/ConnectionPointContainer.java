package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class ConnectionPointContainer
{
    private StdObjRef containerRef;
    private Hashtable connectionPoints = new Hashtable();

    protected void finalize()
        throws Throwable
    {
        Log.log(3,
        xorDecode(""));
        super.finalize();
        containerRef = null;
        if (connectionPoints != null)
        {
          connectionPoints.clear();
          connectionPoints = null;
        }
    }

    public void release(AuthInfo auth)
    {
        containerRef.release(auth);
        containerRef = null;
        for (Enumeration cpts = connectionPoints.elements(); cpts.hasMoreElements();)
        {
            ConnectionPoint cpt = (ConnectionPoint) cpts.nextElement();
            cpt.release(auth);
        }
        connectionPoints.clear();
        connectionPoints = null;
    }

    /**
     * Construct proxy for the remote IConnectionPointContainer that is
     * referenced by containerRef and create an iniatilly empty cache of
     * connection points
     */
    ConnectionPointContainer(StdObjRef objRef, AuthInfo auth)
    throws IOException
    {
        containerRef = objRef.queryInterface(
                InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, auth);
        if (containerRef == null)
            throw new ClassCastException(ErrorMessages
                .
                REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER
            );
    }

    /**
     * Return the ConnectionPoint implementation for the specified IID.
     * The connection points are cached so successive requests for the same
     * IID will cause the same ConnectionPoint to be returned.
     *
     * @param   iid the InterfaceIdentifier for the connection point that is
     * to be returned
     *
     * @return the ConnectionPoint that was requested
     *
     */
    ConnectionPoint getConnectionPoint(Uuid iid, AuthInfo auth)
    throws IOException
    {
        ConnectionPoint cpt =
                (ConnectionPoint) connectionPoints.get(iid);
        if (cpt != null)
            return cpt;

        FindConnectionPoint request = new FindConnectionPoint(iid);

        containerRef.invoke(request,
                         InterfaceIds.IID_ICONNECTION_POINT_CONTAINER,
                         auth);
        StdObjRef ref = request.getConnectionPoint();

        cpt = new ConnectionPoint(ref);
        connectionPoints.put(iid, cpt);
        return cpt;
    }

 static private String xorDecode(String source)
 {
 char ka[] = source.toCharArray();
 int kl = ka.length;
 for(int i = 0; i < kl; i++)
 {
   switch (i%5)
   {
case 0:
   ka[i] ^= 10;
   break;
case 1:
   ka[i] ^= 30;
   break;
case 2:
   ka[i] ^= 94;
   break;
case 3:
   ka[i] ^= 127;
   break;
default:
   ka[i] ^= 101;
   }
 }
 return new String(ka);
}
}
