/*
 * Accepts TCP connections on a local port and streams length-prefixed fragments from each socket
 * into a per-connection feed object. startListening proceeds past its started check only once. It
 * resolves the local addresses, binds a server socket by probing upward from the configured port,
 * and starts a daemon accept thread. An instance's run either loops on accept, when built with a
 * server socket, or reads fragments, when built with a feed and a socket. Accepted sockets wait on
 * the class monitor until registerConnectionHandler supplies the shared handler, which turns each
 * socket into a feed object; outgoing connections go through SocketOpener under doPrivileged.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 *	INTERNAL
 * This class manages the TCP/IP connections: it listens for incoming connections and feeds
 * the received PDUs to the objects that handle them.
 */
public class PDUManagerImpl implements PDUManager, Runnable, PduCodec
{
	
	/**
	 * Set only on the accept-loop instance; its non-null value selects the accept branch of run.
	 */
	private ServerSocket serverSocket;
	/**
	 * Set together with feedable on per-connection reader instances; both must be non-null for the
	 * read branch of run.
	 */
	private Socket socket;
	private static int connectionCount = 0;
	/**
	 * Read once when the class loads and applied to every accepted socket.
	 */
	private static boolean tcpNoDelay = JIntegraSettings.isTcpNoDelay();
	/**
	 * Set by allowClass; it lets startListening proceed when the container lookup returns null.
	 */
	private static boolean licensed = false;
	private PDUFeedable feedable;

	public PDUManagerImpl()
	{
	}

	/**
	 * Create a new listener instance on the passed server socket.
	 */
	private PDUManagerImpl(ServerSocket serverSocket)
	{
		this.serverSocket = serverSocket;
	}
	
	/**
	 * Builds a per-connection reader whose run feeds fragments from the socket into the feed.
	 */
	private PDUManagerImpl(PDUFeedable feedable,Socket socket)
	{
		this.feedable = feedable;
		this.socket = socket;
	}
	
	/**
	 * Throws LicenseException for a class whose name lacks the required prefix; otherwise marks
	 * the class licensed and passes it to the export registry and the native proxy.
	 */
	protected static synchronized void allowClass(Class c)
	{
		if(!c.getName().startsWith(decode("")))
			throw new LicenseException(decode(""));
		licensed = true;
		ObjectExportRegistry.checkLicense(c);
		NativeObjectProxy.permitClass(c);
	}

	/**
	 *	INTERNAL
	 */
	public void registerConnectionHandler(ConnectionHandler h) {
		// Listening starts before the handler is stored, so connections accepted earlier block in
		// run until the notifyAll below wakes them.
		startListening();
		synchronized(PDUManagerImpl.class)
		{
			connectionHandler = h;
			PDUManagerImpl.class.notifyAll();
		}
	}
	
	/**
	 * Set before binding, so a failed bind is not retried by later calls.
	 */
	private static boolean started = false;
	static synchronized void startListening()
	{
		if(started)
			return;
		// Startup throws LicenseException only when the container lookup yields null and no class
		// has gone through allowClass.
		if(Container.getValue(decode("")) == null)
			if(!licensed)
				throw new LicenseException(decode(""));
		started = true;
		boolean bindConfiguredHost = false;
		try
		{
			String s = JIntegraSettings.getLocalHostName();
			if(s != null)
				localHostNames = new String[] {s};
			soTimeout = JIntegraSettings.getSoTimeout();
			// Without a configured name, every address the local host name resolves to is recorded
			// and the socket binds to all interfaces.
			if(localHostNames == null)
			{
				InetAddress[] inetAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				localHostNames = new String[inetAddresses.length];
				for(int i = 0;i<inetAddresses.length;i++)
				{
					localHostNames[i] = inetAddresses[i].getHostAddress();
				}
			}
			else
				//only an explicitly configured host name is used as bind address
				bindConfiguredHost = true;
		} catch(Throwable e)
		{
			// A lookup failure is only logged; binding still proceeds and localHostNames may stay
			// null.
			Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_GET_LOCAL_HOST_ADDRESSES,e));
		}
		ServerSocket serverSocket = null;
		// Probes ports upward: a port failing with IOException is skipped, so a busy 7000 moves on
		// to 7001, while a SecurityException stops the search at once; on success localPort holds
		// the bound port.
		for (;;) {
			if (localPort >= 65536)
				break;
			try
			{
				if(bindConfiguredHost)
					serverSocket = new ServerSocket(localPort, 50, InetAddress.getByName(localHostNames[0]));
				else
					serverSocket = new ServerSocket(localPort);
				break;
			} 
			catch (IOException e) { localPort++;}
			catch (SecurityException e) 
			{ 
				Log.logError(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT,decode(""),""));
				break;
			}
		}
		
		// Reached when no port below 65536 bound or security stopped the search; started stays
		// true, so no later call retries.
		if(serverSocket== null)
		{
			Log.logError(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS,decode(""),""));
			return;
		}
		Log.log(2,decode("")+localPort);
		// With the native library the thread joins the executor's main thread group, falling back
		// to a plain thread if that is refused; daemon threads do not keep the JVM alive.
		if(JIntegraSettings.isUseNativeLib())
		{
			try
			{
				Thread t = new Thread(ExecutorThread.getMainThreadGroup(),new PDUManagerImpl(serverSocket),decode(""));
				t.setDaemon(true);
				t.start();
			} catch(SecurityException e)
			{
				Log.log(3,decode("")+e.getMessage());
				Thread t = new Thread(new PDUManagerImpl(serverSocket),decode(""));
				t.setDaemon(true);
				t.start();
			}
		} else
		{
			Thread t = new Thread(new PDUManagerImpl(serverSocket),decode(""));
			t.setDaemon(true);
			t.start();
		}
	}

	private static ConnectionHandler connectionHandler;
	/**
	 * Initial read buffer size; a 9000-byte fragment gets a 9000-byte array, header copied in, and
	 * that larger array is kept for later fragments.
	 */
	private static final int bufferSize = 5840;
	private static String[] localHostNames;
	/**
	 * Starting point of the bind probe; init can override it before the first start.
	 */
	private static int localPort = JIntegraSettings.getEphemeralPort(-1);
	private static int soTimeout = 0;

	/**
	 *	INTERNAL
	 */
	public String[] getLocalHostNames() {
		return localHostNames;
	}

	/**
	 *	INTERNAL
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 *	INTERNAL
	 */
	public void run() {
		// Supplies the header length through getValue(21), used for the first read and as the
		// minimum fragment length.
		IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		try
		{
			// An IOException from accept leaves the loop through the outer catch, ending the
			// accept thread for good.
			if(serverSocket != null)
			{
				//accept the connections
				while (serverSocket  != null) {
					
						//accept the new connection
						Socket localSocket  = serverSocket.accept();
						PDUFeedable feedable;
						try
						{
							localSocket.setSoTimeout(soTimeout);
							localSocket.setTcpNoDelay(tcpNoDelay);
							//Accepted connection from another client
							Log.logDebug(decode("")+connectionHandler);
							//hand the new connection to the registered handler, once there is one
							synchronized(PDUManagerImpl.class)
							{
								// While waiting, the single accept thread stands still, so no
								// further connections are accepted until a handler is registered.
								while(connectionHandler == null)
									PDUManagerImpl.class.wait();
							}
							feedable = connectionHandler.newConnection(localSocket.getOutputStream(),localSocket.getInetAddress(), localSocket.getPort());
						} catch(IOException | InterruptedException e)
						{
							//drop this connection and go on accepting
							try
							{
								localSocket.close();
							} catch(Throwable t)
							{}
							continue;
						}
						//spawn the listener thread
						if(JIntegraSettings.isUseNativeLib())
						{
							try
							{
								Thread t = new Thread(ExecutorThread.getMainThreadGroup(),new PDUManagerImpl(feedable,localSocket),decode(""));
								t.setDaemon(true);
								t.start();
							} catch(SecurityException e)
							{
								Log.log(3,decode("")+e.getMessage());
								Thread t = new Thread(new PDUManagerImpl(feedable, localSocket),decode(""));
								t.setDaemon(true);
								t.start();
							}
						} else
						{
							Thread t = new Thread(new PDUManagerImpl(feedable,localSocket),decode(""));
							t.setDaemon(true);
							t.start();
						}
				}
			}
			else if(feedable != null && socket != null)
			{
				//Feed in the data directly into the PDUFeedable object which manages the connection
				java.io.InputStream in = socket.getInputStream();
				java.io.DataInputStream r = new java.io.DataInputStream(in);
				int pos;	
				byte[] rpcPacket = new byte[bufferSize];
				byte[] largePacket = null;
				do
				{
					//read the fixed-size header first
					r.readFully(rpcPacket, 0, constants.getValue(21));
					pos = PduHeader.getPosition(rpcPacket);
					int frag_length = PduHeader.getFragmentLength(rpcPacket, pos);
					// A length below the header size is rejected, since the remaining read would
					// otherwise get a negative length.
					if (frag_length < constants.getValue(21))
						throw new IOException("Invalid fragment length " + frag_length);
					if (frag_length > rpcPacket.length)
					{
						largePacket = rpcPacket;
						rpcPacket = new byte[frag_length];
						System.arraycopy(largePacket, 0, rpcPacket, 0, constants.getValue(21));
					}
					r.readFully(rpcPacket, constants.getValue(21), frag_length-constants.getValue(21));
					// ByteArrayInputStream wraps the buffer without copying, and the next
					// iteration reads into the same array.
					feedable.newPDU(new java.io.ByteArrayInputStream(rpcPacket,0,frag_length));
				}while(true);
			}
		}catch(IOException e)
		{
			// Any IOException, including end of stream from readFully or a socket timeout, closes
			// the socket and notifies the feed; on the accept instance both are null, so only
			// logging happens.
			try
			{
				if(socket != null)
					socket.close();
			} catch(Throwable t)
			{}
			Log.logDebug(decode("")+e);
			if(feedable != null)
				feedable.connectionClosed();
		}
	}

	/**
	 *	INTERNAL
	 */
	public void init(int port) {
		// -1 keeps the port from settings; the override matters only before the first start, since
		// startListening returns early afterwards.
		if(port!=-1)
			localPort = port;
		startListening();
	}

	/**
	 *	INTERNAL
	 */
	public OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable) throws BindException,IOException
	{
		Log.log(3,decode("")+host+""+ port + decode("") + localPort);
		try {
			// SocketOpener opens the socket inside doPrivileged; its checked failure is unwrapped
			// and rethrown as IOException.
			return (OutputStream) AccessController.doPrivileged(new SocketOpener(this,localPort,host,port,timeout,feedable));
		} catch(PrivilegedActionException e)
		{
			throw (IOException)e.getException();
		}
	}

	static boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	/**
	 * Takes a SocketOpener but keeps only the feed and socket, giving the same reader as the
	 * private constructor.
	 */
	PDUManagerImpl(PDUFeedable feedable, Socket socket, SocketOpener opener)
	{
		this(feedable, socket);
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, cycling 12, 22, 34, 58, 19;
	 * position 7 uses 34 since 7 mod 5 is 2, and applying it twice returns the input.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			int index = i;
			char c = chars[index];
			int key;
			switch (i % 5)
			{
				case 0:
					key = 12;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 19;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		return new String(chars);
	}
}
