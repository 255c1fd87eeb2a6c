package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes to analyse, from the class path of a settings file
 * when one was given, else from the class path java2com runs with.
 */
class GenNetClassLoader
{
    static boolean debug = false;

    static boolean flowFlag = false;

    static boolean fallThrough = false;

    // The loader over the settings' class path, or null.

    private static ClassLoader loader;

    /**
     * Make a loader over the given class path entries (directories or archives),
     * and make it the thread's context class loader.
     */

    static void createClassLoader(String[] classpath) throws MalformedURLException
    {
        URL[] urls = new URL[classpath.length];
        for (int i = 0; i < classpath.length; i++)
            urls[i] = new File(classpath[i].trim()).toURI().toURL();
        loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
        ContextClassLoaders.setContextClassLoader(loader);
    }

    static Class getClassForName(String name) throws ClassNotFoundException
    {
        if (loader != null)
            return Class.forName(name, true, loader);
        return Class.forName(name);
    }
}
