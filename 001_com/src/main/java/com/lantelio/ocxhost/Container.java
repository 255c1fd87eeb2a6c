/*
 * Wraps a COM container object behind a Java class by forwarding every call to a single
 * IContainerProxy held in containerProxy. Each constructor creates that proxy, either fresh
 * (optionally on a remote server with AuthInfo) or around an existing COM object, which is also
 * how getActiveObject and bindUsingMoniker build their results. Most COM methods catch
 * AutomationException, refresh its stack trace and rethrow it. release() passes the proxy to
 * Cleaner.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Cleaner;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.RemoteObjRef;

import java.io.IOException;
import java.net.UnknownHostException;

public class Container implements RemoteObjRef, IContainer
{
  private static final String EMPTY_STRING = "";
  /**
   * The one delegate that every accessor and COM method uses.
   */
  private IContainerProxy containerProxy = null;

  protected String getJintegraVersion() { return decodeString(""); }

  public IContainer getAsIContainer()
  {
    return containerProxy;
  }

  public boolean equals (Object toCompare)
  {
    // The argument is compared as given against the proxy, so the result depends on the proxy's
    // own equals; with no proxy the answer is false.
    return (containerProxy == null) ? false : containerProxy.equals(toCompare);
  }

  public static Container getActiveObject() throws AutomationException, IOException
  {
    // The Dispatch result is wrapped through the Object constructor, so the new instance shares
    // that COM object rather than creating one.
    return new Container(Dispatch.getActiveObject(decodeString("")));
  }

  public static Container bindUsingMoniker(String monikerDisplayName) throws AutomationException, IOException
  {
    return new Container(Dispatch.bindUsingMoniker(monikerDisplayName));
  }
    
  public Dispatch getJintegraDispatch()
  {
    return containerProxy;
  }
  
  //
  // === Constructors ===
  //

  // default constructor

  public Container() throws IOException, UnknownHostException
  {
    // Chains to the two-argument constructor with a null AuthInfo, as the single-String
    // constructor also does.
    this(decodeString(""), null);
  }

  // remote server constructor

  public Container(String remoteServer) throws IOException, UnknownHostException
  {
    this(remoteServer, null);
  }

  public Container(AuthInfo authInfo) throws IOException, UnknownHostException
  {
    this(decodeString(""), authInfo);
  }

  // remote server and authInfo constructor

  public Container(String remoteServer, AuthInfo authInfo) throws IOException, UnknownHostException
  {
    // All creating constructors end here, passing remoteServer and authInfo unchanged, including
    // nulls.
    containerProxy = new IContainerProxy(decodeString(""), remoteServer, authInfo);
  }

  public Container(Object comObject) throws IOException
  {
    // Used when a COM reference already exists; no new object is created.
    containerProxy = new IContainerProxy(comObject);
  }


  //
  // === Methods used for maintaining RemoteObjRef mechanism behaviour ==
  //

  public void release()
  {
    Cleaner.release(containerProxy);
  }


  //
  // === COM methods ===
  //


  //
  // property accessors
  //

  public Object getPropertyByName(String propName) throws NoSuchFieldException, IOException, AutomationException
  {
    try
    {
      return containerProxy.getPropertyByName(propName);
    }
    catch (AutomationException e)
    {
      // fillInStackTrace replaces the recorded trace with the current one, so the rethrown
      // exception points at this wrapper method instead of inside the proxy.
      e.fillInStackTrace();
      throw e;
    }
    catch (NoSuchFieldException e)
    {
      e.fillInStackTrace();
      throw e;
    }
  }

  public Object getPropertyByName(String propName, Object pObj) throws NoSuchFieldException, IOException, AutomationException
  {
    try
    {
      return containerProxy.getPropertyByName(propName, pObj);
    }
    catch (AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
    catch (NoSuchFieldException e)
    {
      e.fillInStackTrace();
      throw e;
    }
  }


  public Object invokeMethodByName(String methodName, Object[] args) throws NoSuchMethodException, IOException, AutomationException
  {
    // Not wrapped in try/catch, so exceptions reach the caller with the proxy's original stack
    // trace.
    return containerProxy.invokeMethodByName(methodName, args);
  }


  public Object create(String controlName) throws IOException, AutomationException
  {
    try
    {
      return containerProxy.create(controlName);
    }
    catch (AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
  }


  public void setVisible(boolean visible) throws IOException, AutomationException
  {
    try
    {
      containerProxy.setVisible(visible);
    }
    catch (AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
  }


  public void move(int x, int y, int width, int height) throws IOException, AutomationException
  {
    try
    {
      containerProxy.move(x, y, width, height);
    }
    catch (AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
  }


  public IContainer newContainer() throws IOException, AutomationException
  {
    try
    {
      return containerProxy.newContainer();
    }
    catch (AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
  }

  // XOR each character with a key chosen by its position modulo 5
  private static String decodeString(String es) {
      // The result always has the same length as the input, and because XOR undoes itself,
      // applying this method twice returns the original string.
      char[] ds = es.toCharArray();
      for (int j = 0, k = ds.length; j < k; ++j) {
          ds[j] ^= (j % 5 == 0) ? 9 : (j % 5 == 1) ? 57 : (j % 5 == 2)
                  ? 79 : (j % 5 == 3) ? 104 : 125;
      }
      return new String(ds);
  }
}
