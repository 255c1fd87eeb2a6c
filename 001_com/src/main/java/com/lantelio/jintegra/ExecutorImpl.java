/*
 * Runs Executable work on daemon ExecutorThreads in three ways. Calls with no invoker go to
 * reusable one-shot threads. Calls with an invoker go either to a thread dedicated to that invoker
 * object, when perObjectThreads is set, or to a shared pool capped at maxThreads, where callers
 * wait for a free thread. Threads report back through returnThread when their work is done,
 * retireThread when their idle wait runs out and releaseThread when they end. All three move
 * threads between the in-use and idle lists under this object's monitor. The two Hashtables map
 * invokers to threads and back, and they also hold the per-thread context.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

public class ExecutorImpl implements Executor {
    /**
     * When true, invoker calls get a dedicated thread per invoker object and the pool lists are
     * not used for them.
     */
    private boolean perObjectThreads = JIntegraSettings.isLoggingEnabled();

    /**
     * Maps each invoker to its dedicated thread; objectsByThread below holds the reverse mapping,
     * which the thread-context methods also read and write using the current thread as key.
     */
    private Hashtable threadsByObject = new Hashtable();

    private Hashtable objectsByThread = new Hashtable();

    /**
     * Pooled threads doing work; acquireThread adds to this list and returnThread moves threads
     * from it to idleThreads.
     */
    private Vector activeThreads = new Vector();

    private Vector idleThreads = new Vector();

    /**
     * One-shot threads doing work, paired with idleOnceThreads the same way as the pool lists, but
     * with no size limit.
     */
    private Vector onceThreadsInUse = new Vector();

    private Vector idleOnceThreads = new Vector();

    /**
     * Used only to number the names of dedicated threads.
     */
    private int keyedThreadCount = 0;

    /**
     * Passed to each thread when it is built, so a new value affects only threads created later;
     * it is 0 until set.
     */
    private long idleThreadTimeout;

    /**
     * Caps both the active pooled threads and the number of dedicated threads.
     */
    private int maxThreads = JIntegraSettings.getMaxThreads();

    private long poolThreadCounter = 0;

    public ExecutorImpl() {
        Log.logDebug(decodeString("") + maxThreads);
    }

    /**
     * Forgets a thread that has ended, removing it from whichever lists hold it.
     */
    synchronized void releaseThread(final ExecutorThread thread) {
        Log.logDebug(decodeString("") + thread + decodeString(""));
        if (thread.pooled) {
            if (perObjectThreads) {
                // For a dedicated thread, both directions of the mapping are dropped; with no
                // recorded invoker there is nothing more to clean up.
                Object target = objectsByThread.remove(thread);
                if (target == null) {
                    return;
                } else {
                    threadsByObject.remove(target);
                }
                Log.logDebug(decodeString("") + thread + decodeString("") + target + decodeString(""));
                return;
            }
            // The thread may have ended while busy or while idle, so both lists are tried;
            // removeElement does nothing on the list that lacks it.
            activeThreads.removeElement(thread);
            idleThreads.removeElement(thread);
            return;
        }
        onceThreadsInUse.removeElement(thread);
        idleOnceThreads.removeElement(thread);
    }

    /**
     * Moves a thread that finished its work from the in-use list to the matching idle list.
     */
    void returnThread(final ExecutorThread thread) {
        Log.log(3, decodeString("") + thread);
        if (thread.pooled) {
            boolean returned = false;
            synchronized (this) {
                // The removal check keeps a thread that was already released from being put back
                // as idle; notify wakes one caller blocked in acquireThread because a slot has
                // opened.
                if (activeThreads.removeElement(thread)) {
                    returned = true;
                    idleThreads.addElement(thread);
                    notify();
                }
            }
            if (returned) {
                Log.log(3, decodeString("") + thread);
            }
            return;
        }
        synchronized (this) {
            // No notify here, because acquireOnceThread never waits.
            if (onceThreadsInUse.removeElement(thread)) {
                idleOnceThreads.addElement(thread);
                Log.log(3, decodeString("") + thread);
            }
        }

    }

    /**
     * Takes a thread whose idle wait ran out off its idle list, so that no caller takes it
     * while it ends; false if a caller has already taken it for new work.
     */
    synchronized boolean retireThread(final ExecutorThread thread) {
        // Dedicated threads sit on no idle list, so they may always end.
        if (thread.pooled && perObjectThreads) {
            return true;
        }
        // A false result means an acquire call has already taken the thread off its idle list, so
        // the thread must stay alive for the new work.
        return (thread.pooled ? idleThreads : idleOnceThreads).removeElement(thread);
    }

    /**
     * Takes an idle pooled thread or makes a new one, waiting while the pool is full.
     */
    private synchronized ExecutorThread acquireThread() {
        Log.log(3, decodeString("") + activeThreads.size() + decodeString(""));
        for (;;) {
            ExecutorThread thread = null;
            // The pool is full when the active count equals maxThreads; with maxThreads 4 and 4
            // active, the caller waits until returnThread frees one.
            if (activeThreads.size() != maxThreads) {
                int size = idleThreads.size();
                if (size != 0) {
                    Log.log(3, decodeString("") + idleThreads.size() + decodeString(""));
                    // Reuses the thread that has been idle longest.
                    thread = (ExecutorThread) idleThreads.firstElement();
                    idleThreads.removeElementAt(0);
                    Log.log(3, decodeString("") + thread);
                } else {
                    // The new thread is not started here; executeOnce starts it after queuing
                    // work.
                    thread = new ExecutorThread(idleThreadTimeout, this, true);
                    thread.setDaemon(true); // allows vm to auto terminate when no user threads are left
                    thread.setName(decodeString("") + poolThreadCounter++);
                    Log.log(3, decodeString("") + thread);
                }
                activeThreads.addElement(thread);
                return thread;
            } else {
                Log.log(3, decodeString(""));
                try {
                    // wait releases the monitor; an interrupt just leads back to the loop, which
                    // checks again.
                    wait();
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    /**
     * Never blocks and has no cap; it reuses the first idle one-shot thread or creates a new one.
     */
    private synchronized ExecutorThread acquireOnceThread() {
        ExecutorThread thread = null;
        final int size = idleOnceThreads.size();
        if (size != 0) {
            thread = (ExecutorThread) idleOnceThreads.firstElement();
            idleOnceThreads.removeElementAt(0);
            Log.log(3, decodeString("") + thread);
        } else {
            thread = new ExecutorThread(idleThreadTimeout, this, false);
            thread.setDaemon(true); // allows vm to auto terminate when no user threads are left
            thread.setName(decodeString(""));
            Log.log(3, decodeString("") + thread);
        }
        onceThreadsInUse.addElement(thread);
        return thread;
    }

    /**
     * Runs the executable once: without an invoker on a reusable one-shot thread,
     * otherwise on the invoker's own thread or on a pooled thread.
     */
    public boolean executeOnce(final Executable executable, final Object invoker, final CallerCredentials credentials) {
        if (invoker == null) {
            final ExecutorThread thread = acquireOnceThread();
            // Work is handed over before start so a new thread has it when it begins; a reused
            // thread is already running, hence the isAlive check.
            thread.submit(executable, credentials);
            if (!thread.isAlive()) {
                thread.start();
            }
            return true;
        }
        ExecutorThread thread = null;
        if (perObjectThreads) {
            thread = null;
            synchronized (this) {
                Log.log(3, decodeString("") + invoker);
                thread = (ExecutorThread) threadsByObject.get(invoker);
                if (thread == null) {
                    // When the limit of dedicated threads is reached, the call is refused and the
                    // work is not run.
                    if (threadsByObject.size() >= maxThreads) {
                        Log.log(3, decodeString("") + invoker + decodeString(""));
                        return false;
                    }
                    Log.log(3, decodeString("") + invoker + decodeString(""));
                    thread = new ExecutorThread(idleThreadTimeout, this, true);
                    thread.setDaemon(true); // allows vm to auto terminate when no user threads are left
                    thread.setName(decodeString("") + keyedThreadCount++);
                    // Unlike pool threads, a dedicated thread is started before it has work and
                    // before it is recorded in the maps.
                    thread.start();
                    threadsByObject.put(invoker, thread);
                    objectsByThread.put(thread, invoker);
                }
                Log.logDebug(decodeString("") + thread + decodeString("") + invoker);
            }
            // Queued outside the lock so a busy thread's queue does not hold up other callers.
            thread.enqueue(executable, credentials);
            return true;
        }
        thread = acquireThread();
        if (thread != null) {
            thread.enqueue(executable, credentials);
            if (!thread.isAlive()) {
                thread.start();
            }
            return true;
        }
        return false;
    }

    /**
     * For a dedicated thread this is its invoker, unless setCurrentThreadContext replaced it.
     */
    public Object getCurrentThreadContext() {
        return objectsByThread.get(Thread.currentThread());
    }

    public void setCurrentThreadContext(Object context) {
        objectsByThread.put(Thread.currentThread(), context);
    }

    public void clearCurrentThreadContext() {
        objectsByThread.remove(Thread.currentThread());
    }

    public void executeRepeatedly(Executable executable, long interval) {
        // Each call builds its own thread, which none of the lists track, and the thread repeats
        // the executable at the given interval.
        ExecutorThread thread = new ExecutorThread(idleThreadTimeout, this, false);
        thread.setDaemon(true);
        thread.setName(decodeString("") + executable);
        thread.submitRepeating(executable, interval, null);
        thread.start();
    }

    public void releaseThreadContext(Object obj) {
        // Only invokers with a dedicated thread are affected; other objects are ignored.
        ExecutorThread thread = (ExecutorThread) threadsByObject.get(obj);
        if (thread != null) {
            thread.requestStop();
        }
    }

    public boolean isThreadingAvailable() {
        try {
            // Starts a daemon thread that has no task and ends at once; any Throwable means
            // threads cannot be created here.
            Thread t = new Thread(decodeString(""));
            t.setDaemon(true); // allows vm to auto terminate when no user threads are left
            t.start();
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    public void setIdleThreadTimeout(final long idleThreadTimeout) {
        this.idleThreadTimeout = idleThreadTimeout;
    }

    /**
     * Same per-character XOR scheme as in EmptyVariant, with its own five values.
     */
    private static String decodeString(String input) {
        final char[] chars = input.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; i++) {
            final int index = i;
            final char original = chars[index];
            final int xorValue;
            switch (i % 5) {
            case 0:
                xorValue = 21;
                break;
            case 1:
                xorValue = 82;
                break;
            case 2:
                xorValue = 9;
                break;
            case 3:
                xorValue = 89;
                break;
            default:
                xorValue = 25;
                break;
            }
            chars[index] = (char) (original ^ xorValue);
        }
        return new String(chars);
    }

}
