package com.lantelio.jintegra;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Initializes the native COM library for a JVM hosted in-process and starts the configured
 * entry class on a daemon thread.
 */
public class NativeInitInproc implements Runnable {
    /** Set true once init() has been called. */
    static boolean initRequested = false;

    /** Method invoked by run() with the argument list. */
    private Method entryMethod;

    private NativeInitInproc(Method method, String[] arglist) {
        this.entryMethod = method;
        this.args = arglist;
    }

    public void run() {
        try {
            entryMethod.invoke(null, new Object[] { args });
        } catch (Throwable e) {
            Log.log(3, decode("") + e + decode("") + args);
        }
    }

    /**
     * Waits on the shared lock until a JVM with the given name is registered.
     */
    static synchronized void awaitJvm(String name) {
        Log.log(3, decode("") + name + decode(""));
        boolean check = !Dispatch.dispatchEnabled;
        while (true) {
            if (check && Jvm.find(name) != null) {
                return;
            }
            try {
                (NativeInitInproc.lockClass == null ? (NativeInitInproc.lockClass = NativeInitInproc
                        .loadClass(decode("")))
                        : NativeInitInproc.lockClass).wait();
            } catch (InterruptedException e) {
            }
            check = true;
        }
    }

    /**
     * Wakes the threads waiting in awaitJvm().
     */
    static synchronized void notifyWaiters() {
        (NativeInitInproc.lockClass == null ? (NativeInitInproc.lockClass = NativeInitInproc
                .loadClass(decode("")))
                : NativeInitInproc.lockClass).notifyAll();
    }

    /**
     * Initializes the native library if needed and returns a thunk for the named JVM.
     *
     * @param command
     *            the command string used to start the JVM, or null/empty to register an existing one
     * @param arg
     *            the JVM name
     * @return pointer to the thunk for the jvm, or 0 on failure
     */
    public static synchronized long getThunkForJvm(String command, String arg) {
        try {
            if (init(command, arg, null) == null) {
                return 0L;
            }

            if (Jvm.find(arg) == null) {
                if ((command == null) || (command.length() == 0)) {
                    Jvm.register(arg);

                    if (Dispatch.dispatchEnabled) {
                        NativeInitInproc.awaitJvm(arg);
                    }
                } else {
                    NativeInitInproc.awaitJvm(arg);
                }

                Jvm.find(arg);
            }

            long p = NativeObjectProxy.thunkFor(Jvm.handle(),
                    decode(""));
            Log.flush();
            return p;
        } catch (Throwable th) {
            final StringWriter sw = new StringWriter();
            th.printStackTrace(new PrintWriter(sw));
            Log.log(3, sw.toString());
            return 0L;
        }
    }

    public static synchronized String init(String command, String arg) {
        return NativeInitInproc.init(command, arg, null);
    }

    /**
     * Ensures that the native COM library is initialized.
     * <p>
     * If a command string is given, its first token names a class whose static method taking a
     * String[] is invoked on a daemon thread with the remaining tokens; the call then waits until
     * the JVM named by {@code arg} is registered. Without a command string the JVM is registered
     * directly.
     * <p>
     * If a log file path is given, console output is redirected to that file.
     * <p>
     * Returns null if initialization fails.
     *
     * @param command
     *            The command string to start the JVM if a new one must be created.
     * @param arg
     *            JVM name.
     * @param logFile
     *            Optional output file path
     * @return description of the native code library
     */
    public static synchronized String init(String command, String arg, String logFile) {
        boolean dispatchDummy = Dispatch.dispatchEnabled;

        // optionally redirect console output to a text file
        if (logFile != null && logFile.trim().length() != 0) {
            try {
                PrintStream io = new PrintStream(new FileOutputStream(logFile));
                System.setOut(io);
                System.setErr(io);
            } catch (IOException e) {
                // ignore if we couldn't open the file
                // for some reason
            }
        }

        NativeInitInproc.initRequested = true;

        if (NativeInitInproc.initialized) {
            return decode("");
        }

        NativeInitInproc.initialized = true;
        Log.log(3, decode(""));

        try {
            // Settings passed to the native library
            boolean doRetry = JIntegraSettings.isRetryEnabled();
            boolean doAutorelease = JIntegraSettings.isAutoReleaseEnabled();
            boolean doLog = JIntegraSettings.isLoggingEnabled();

            try {
                Class agClass = Class.forName(decode(""));
                final Method agStar = agClass.getMethod(decode(""));
                agStar.invoke(null);
                Log.log(3, decode(""));
            } catch (Throwable e) {
                // optional; ignored if unavailable
            }

            System.loadLibrary(decode(""));

            String version = NativeInitInproc.initializeCOM(doRetry, doAutorelease,
                    doLog);
            if (version == null) {
                Log.logError(ErrorMessages.FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY);
                Log.flush();
                NativeInitInproc.initialized = false;
                return null;
            } else {
                Log.log(3, version);
            }

            if (command == null || command.length() == 0) {
                Jvm.register(arg);
                if (!dispatchDummy) {
                    Log.flush();
                    return decode("") + version;
                }
            }

            // The first token names the class to start, the rest are its arguments.
            Vector vlist = new Vector();
            StringTokenizer tokenizer = new StringTokenizer(command);
            String className = tokenizer.nextToken();

            for (boolean eitherOr = dispatchDummy; eitherOr || tokenizer.hasMoreTokens(); eitherOr = false) {
                vlist.addElement(tokenizer.nextElement());
            }

            String[] arglist = new String[vlist.size()];
            int index = 0;

            for (Enumeration e = vlist.elements(); e.hasMoreElements();) {
                arglist[index] = e.nextElement() + "";
                index++;
            }

            final Method methodStartAp = Class.forName(className).getMethod(
                    decode(""),
                    (NativeInitInproc.stringArrayClass == null ? (NativeInitInproc.stringArrayClass = NativeInitInproc
                            .loadClass(decode("")))
                            : NativeInitInproc.stringArrayClass));

            final Thread t = new Thread(new NativeInitInproc(methodStartAp, arglist),
                    decode(""));
            t.setDaemon(true);
            t.start();

            NativeInitInproc.awaitJvm(arg);

            Log.flush();
            return decode("") + version;
        } catch (Throwable th) {
            Log.logError(ErrorMessages.translate(ErrorMessages.INITIALIZE_FAILED, th));
            Log.flush();
            NativeInitInproc.initialized = false;
            return null;
        }
    }

    /** Set true early in init(), false again when init() fails. */
    private static boolean initialized = false;

    /**
     * Call native method to initialize COM library.
     *
     * @return description of the native code library
     */
    private native static String initializeCOM(boolean doRetry, boolean doAutorelease,
            boolean doLog);

    /** Arguments passed to the method invoked by run(). */
    String[] args;

    /** Cached parameter type of the invoked method. */
    static Class stringArrayClass;

    /**
     * Cached class object used as the monitor by awaitJvm() and notifyWaiters().
     */
    static Class lockClass;

    /** Loads a class by name, rethrowing a missing class as NoClassDefFoundError. */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(String n) {
        char[] c = n.toCharArray();
        for (int i = 0, j = c.length; i < j; i++)
            switch (i % 5) {
                case 0:
                    c[i] ^= 0x37;
                    break;
                case 1:
                    c[i] ^= 0x45;
                    break;
                case 2:
                    c[i] ^= 0x6d;
                    break;
                case 3:
                    c[i] ^= 0x21;
                    break;
                default:
                    c[i] ^= 0x5c;
                    break;
            }
        return new String(c);
    }
}
