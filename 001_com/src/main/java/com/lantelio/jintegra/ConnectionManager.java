package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The main server manager.  This class implements the ConnectionHandler
 * interface, and registers itself with the PDUManager on initialization.
 * When the PDUManager receives DCOM connections from a new client, it 
 * will use the connectionHandler interface to create a new ServerConnection 
 * and forward all further processing
 */
class ConnectionManager implements ConnectionHandler
{
    /**
     * The set of string bindings for hostnames and port numbers on which 
     * we are listening for DCOM connections
     */
    private static String[] stringBindings;
    /**
     * The set of hostnames for which we are listening for DCOM connections
     */
    private static String[] localHosts;
    /**
     * The port number on which we are listening for DCOM connections
     */
    private static int      localPort;
    /**
     * True if the SPI has been initialised, DCOM requests are enabled
     */
    static boolean          initialized = false;

    /**
     * Set the set of local hosts on which we should listen for DCOM connections
     * @param hosts The set of local hosts on which we should listen
     */
    public static void setLocalHosts(String[] hosts)
    {
        localHosts = hosts;
    }
    /**
     * Set the port number on which we should listen for DCOM connections
     * @param port The port on which we should listen
     */
    public static void setLocalPort(int port)
    {
        localPort = port;
    }
    /**
     * Return the set of hostnames we will listen to
     * @return the hostnames we will listen to
     */
    public static String[] getLocalHosts()
    {
        return localHosts;
    }
    /**
     * Return the port number we will listen on
     * @return the port number we will listen on
     */
    public static int getLocalPort()
    {
        return localPort;
    }
    /**
     * return the set of string bindings we will listen on
     * @return the set of string bindings we will listen on
     */
    public static String[] getStringBindings()
    {
        return stringBindings;
    }
    /**
     * A new connection has arrived from a client.  Create a serverConnection
     * and initiate processing for all further communications
     * @param out the OutputStream we must use to send responses to the client
     * @param inetAddress The address of the client from which we have received a connection
     * @param remotePort The port of the client
     * @return a PDUFeedable interface for us to send inbound packets of data for processing
     */
    public PDUFeedable newConnection(OutputStream out,
                                     InetAddress  inetAddress,
                                     int          remotePort)
    {
        return new ServerConnection(out,
                                    localHosts,
                                    localPort,
                                    inetAddress,
                                    remotePort);
    }

    static Class managerClass;
    static Class pduManagerClass;
    /**
     * Initialize the SPI and Register to receive DCOM connections from the SPI
     * @param port The port on which we should listen for connections
     */

    static synchronized void initSpi(int port)
    {
        if (initialized)
            return;
        initialized = true;
      PDUManager manager = (PDUManager) Manager.get(
          managerClass == null ? (managerClass = loadClass(xorDecode(""))): managerClass,
          pduManagerClass == null ? (pduManagerClass = loadClass(xorDecode(""))): pduManagerClass);
        if(manager == null)
            throw new RuntimeException(com.lantelio.jintegra.ErrorMessages.NO_SPI_DES);
        manager.init(port);
        localHosts = manager.getLocalHostNames();
        localPort  = manager.getLocalPort();
        manager.registerConnectionHandler(new ConnectionManager());
        stringBindings = new String[localHosts.length];
            for(int i=0; i<localHosts.length; i++)
                stringBindings[i] = localHosts[i]+""+localPort+"";
        Cleaner.start();
    }

    /**
     * Load the class for the specified classname
     * @param classname The name of the class to load
     * @return The loaded class
     */
    static Class loadClass(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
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
   ka[i] ^= 94;
   break;
case 1:
   ka[i] ^= 94;
   break;
case 2:
   ka[i] ^= 24;
   break;
case 3:
   ka[i] ^= 106;
   break;
default:
   ka[i] ^= 73;
   }
 }
 return new String(ka);
}
}
