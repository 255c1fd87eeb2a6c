/*
 * Implements IContainer through late binding: members are called by name through Dispatch, and
 * visibility is set as a property. Failed name lookups, whether NoSuchMethodException or
 * NoSuchFieldException, become AutomationExceptions with the DISP_E_UNKNOWNNAME code, so callers
 * see only the interface's exceptions. newContainer wraps the object it gets back in another
 * proxy.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Dispatch;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * The client proxy of an IContainer: calls its members by name through IDispatch.
 */
public class IContainerProxy extends Dispatch implements IContainer
{
  // DISP_E_UNKNOWNNAME
  private static final long UNKNOWN_NAME = 2147614726L;

  public IContainerProxy(String clsid, String host, AuthInfo authInfo) throws IOException, UnknownHostException
  {
    super(clsid, host, authInfo);
  }

  /**
   * Wraps an object received from another call, as newContainer does with its result.
   */
  public IContainerProxy(Object obj) throws IOException
  {
    super(obj);
  }

  public Object create(String controlName) throws IOException, AutomationException
  {
    return call("create", new Object[] { controlName });
  }

  public void setVisible(boolean visible) throws IOException, AutomationException
  {
    try
    {
      // "visible" is set as a property and not called as a method, so a missing name shows up as
      // NoSuchFieldException.
      setPropertyByName("visible", new Boolean(visible));
    }
    catch (NoSuchFieldException e)
    {
      throw new AutomationException(UNKNOWN_NAME, null, e.getMessage());
    }
  }

  public void move(int x, int y, int width, int height) throws IOException, AutomationException
  {
    call("move", new Object[] { new Integer(x), new Integer(y), new Integer(width), new Integer(height) });
  }

  public IContainer newContainer() throws IOException, AutomationException
  {
    // Passes null for the arguments; a null result gives null and not a proxy.
    Object container = call("newContainer", null);
    return container == null ? null : new IContainerProxy(container);
  }

  private Object call(String name, Object[] args) throws IOException, AutomationException
  {
    try
    {
      return invokeMethodByName(name, args);
    }
    catch (NoSuchMethodException e)
    {
      throw new AutomationException(UNKNOWN_NAME, null, e.getMessage());
    }
  }
}
