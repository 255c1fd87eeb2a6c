/*
 * Opens a client socket as a privileged action and applies the read timeout and the no-delay
 * setting. It then starts a daemon thread running a new PDUManagerImpl over that socket, handing
 * it the given feedable. The caller gets back the socket's output stream to write on, while the
 * thread handles the socket's input.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class SocketOpener implements PrivilegedExceptionAction
{

    private final PDUManagerImpl manager;
    private final int localPort;
    private final String host;
    private final int port;
    private final int timeout;
    private final PDUFeedable feedable;


    SocketOpener(PDUManagerImpl manager, int localPort, String host, int port, int timeout, PDUFeedable feedable)
    {
        this.manager = manager;
        this.localPort = localPort;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.feedable = feedable;
    }


    /**
    * Opens the socket, starts a daemon listener thread on it and returns its output stream.
    */
    public Object run() throws IOException
    {
        Socket socket = null;
        // A local port of -1 leaves the choice of local port to the system; any other value binds
        // to that port on the local host address.
        if (localPort == -1)
        {
            socket = new Socket(host, port);
        }
        else
        {
            socket = new Socket(host, port, InetAddress.getLocalHost(), localPort);
        }
        // The timeout is set before the listener thread starts reading, so every read on the
        // socket is subject to it.
        socket.setSoTimeout(timeout);
        socket.setTcpNoDelay(PDUManagerImpl.isTcpNoDelay());
		// When the native library is in use, the thread goes into the main thread group. If that
		// throws SecurityException, it falls back to the current thread's group.
		if (JIntegraSettings.isUseNativeLib()) {
			try {
				// run the socket listener in the main thread group
				Thread t = new Thread(
						  ExecutorThread.getMainThreadGroup(), 
						  new PDUManagerImpl(feedable, socket, null),
						  decode(""));
				// Marked daemon so the reader thread does not keep the JVM alive.
				t.setDaemon(true);
				t.start();
				
			} catch (SecurityException e) {
				// fall back to the current thread group
				Log.log(3, decode("") + e.getMessage());
				Thread t = new Thread(new PDUManagerImpl(feedable, socket, null),
						  decode(""));
				t.setDaemon(true);
				t.start();
			}
		} else {
			Thread t = new Thread(new PDUManagerImpl(feedable, socket, null),
					  decode(""));
			t.setDaemon(true);
			t.start();
		}
        // Returned as an Object, as PrivilegedExceptionAction requires, so the caller must cast it
        // to OutputStream.
        return socket.getOutputStream();
    }


    /**
    * Decodes a string scrambled with this class's XOR key.
    */
    private static String decode(String s)
    {
        // Each char is XORed with one of five keys, picked by its index modulo 5; applying decode
        // twice gives back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
