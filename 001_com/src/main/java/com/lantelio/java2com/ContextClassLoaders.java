/*
 * Looks up, by reflection, a no-argument getter and a one-argument setter on the class cached in
 * threadClass, then calls them on the current thread to read or replace its ClassLoader. The
 * static initializer resolves both methods once. If a lookup throws an Exception it is swallowed
 * and the matching Method field stays null. In that case the get and set calls quietly return null
 * or do nothing, and isContextLoaderAvailable reports false.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ContextClassLoaders 
{
    private static Method getLoaderMethod;
    private static Method setLoaderMethod;
    
    /**
     * Caches the class resolved by name. It is filled by the first conditional assignment that
     * finds it null, so the name is resolved only once.
     */
    static Class threadClass;

    static Class classLoaderClass;

    static
    {
        try
        {
            // Any Exception here, such as NoSuchMethodException, ends the block early. A method
            // resolved before the failure stays set and the other stays null.
            getLoaderMethod = ((threadClass != null) ? threadClass : (threadClass = classForName(decode(""))))
                .getMethod(decode(""));
            Class[] args = new Class[1];
            // Sets the single parameter type for the setter, so getMethod matches only a method
            // taking exactly that class.
            args[0] = (classLoaderClass != null) ? classLoaderClass : (classLoaderClass = classForName(decode("")));
            setLoaderMethod = ((threadClass != null) ? threadClass : (threadClass = classForName(decode(""))))
                .getMethod(decode(""), args);
        }
        catch (Exception e)
        {
        }
    }

    public static void setContextClassLoader (ClassLoader client)
    {
        // A null setter means the lookup failed, so the call becomes a no-op rather than an error.
        if (setLoaderMethod == null)
            return;

        try 
        {
            Thread t = Thread.currentThread ();
            // Access and invocation failures are swallowed, so a failed call leaves the thread's
            // loader as it was, with no signal to the caller.
            setLoaderMethod.invoke (t, client);
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e1)
        {
        }
    }

    public static ClassLoader getContextClassLoader ()
    {
        // Returns null both when the getter is unresolved and when the invocation fails, so null
        // alone doesn't tell the two apart.
        if (getLoaderMethod == null)
            return null;

        ClassLoader loader = null;
        try 
        {
            Thread t = Thread.currentThread ();
            loader = (ClassLoader) getLoaderMethod.invoke (t);
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e1)
        {
        }

        return loader;
    }

  
    public static boolean isContextLoaderAvailable ()
    {
        // True only when both methods resolved; either one alone is not enough.
        return getLoaderMethod != null && setLoaderMethod != null;
    }

    static Class classForName (String name)
    {
        Class c;
        try 
        {
            c = Class.forName (name);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an Error, so this can be called inside
            // field initializers and expressions without a try block.
            throw new NoClassDefFoundError (e.getMessage ());
        }
        return c;
    }

    private static String decode (String s) 
    {
        char[] cs = s.toCharArray();

        for (int i = 0, len = cs.length; i < len; i++)
        {
            // XORs each char with one of five constants picked by index mod 5. Indexes 0, 5, 10
            // use the first constant, 1, 6, 11 the second, and so on. Applying it twice gives back
            // the input.
            cs[i] ^= ((i%5) == 0 ? 0x25 : ((i%5) == 1 ? 0x75 : ((i%5) == 2 ? 0x2e : ((i%5) == 3 ? 0x61 : 0x57))));
        }

        return new String(cs);
    }
}
