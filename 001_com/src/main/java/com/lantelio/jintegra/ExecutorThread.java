/*
 * Runs queued Executable tasks one at a time on its own thread for an ExecutorImpl, and sets each
 * task's caller credentials while it runs. submit, submitRepeating and enqueue add to two parallel
 * vectors and notify the thread. run loops on dequeue, which hands the thread back through
 * returnThread when the queue is empty and then waits. The thread stops after requestStop, when
 * retireThread returns true after an idle wait, or when it is interrupted, and each exit goes
 * through releaseThread.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.util.Vector;

class ExecutorThread extends Thread
{
    ExecutorThread(long timeout, ExecutorImpl parent, boolean pooled)
    {
        // mainThreadGroup is null unless the native library setting is on. With a null group and
        // no security manager, Thread puts the new thread in the creating thread's group.
        super(mainThreadGroup, (""));

        this.idleTimeout = timeout;
        this.executor = parent;
        this.pooled = pooled;
    }

    /**
     * Synchronized so the notify wakes a thread blocked in dequeue, which then sees stopped and
     * returns without taking work.
     */
    synchronized void requestStop()
    {
        stopped = true;
        notify();
    }

    synchronized void submit(Executable e, CallerCredentials creds)
    {
        enqueue(e, creds);
    }

    /**
     * repeatInterval is a field, so the interval applies to every task this thread runs
     * afterwards; nothing in this class sets it back to -1.
     */
    synchronized void submitRepeating(Executable e, long repeatInterval,
                                      CallerCredentials creds)
    {
        enqueue(e, creds);
        this.repeatInterval = repeatInterval;
    }

    synchronized void enqueue(Executable e, CallerCredentials creds)
    {
        executables.addElement(e);
        // Null credentials are queued as a plain Object, which the instanceof check in dequeue
        // turns back into null.
        credentials.addElement(creds == null ? new Object() : creds);
        notify();
    }

    private synchronized void dequeue(Executable[] ex, CallerCredentials[] creds)
        throws InterruptedException
    {
        if (executables.size() == 0 && !stopped)
        {
            executor.returnThread(this);
            // Waits at most idleTimeout milliseconds, and a value of 0 waits with no limit. After
            // that, each pass asks the executor whether this thread may retire, and true ends the
            // wait with the queue still empty.
            wait(idleTimeout);
            // A caller that took this thread off the idle list meanwhile is about to hand it work
            while (executables.size() == 0 && !stopped && !executor.retireThread(this))
            {
                wait();
            }
        }
        if (stopped)
        {
            return;
        }
        if (executables.size() != 0)
        {
            ex[0] = (Executable)executables.firstElement();
            Object obj = credentials.firstElement();
            // Both vectors lose index 0 together, so each task stays paired with the credentials
            // submitted with it.
            creds[0] = (obj instanceof CallerCredentials) ? (CallerCredentials)obj : null;
            executables.removeElementAt(0);
            credentials.removeElementAt(0);
            Log.log(3, decryptString("") + ex[0] + decryptString("") + this);
        }
    }

    public void run()
    {
        try
        {
            // Optional reflective setup; any failure is ignored

            try
            {
                Class cls = Class.forName(decryptString(""));
                cls.getMethod(decryptString("")).invoke(null);
                Log.log(3, decryptString("") + this);
            }
            catch (Throwable e) {}

            // Loop forever waiting for messages to process

            while (!stopped)
            {
                Executable[] nextToRun = {null};
                CallerCredentials[] creds = {null};
                dequeue(nextToRun, creds);
                // A null task after dequeue means the thread was retired while idle, so the loop
                // ends.
                if (!stopped && nextToRun[0] != null)
                {
                    try
                    {
                        AuthInfo.setCredentials(creds[0]);
                        nextToRun[0].execute();
                    }
                    catch (Throwable ex)
                    {
                        Log.logError(ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, ex, nextToRun[0]));
                        Log.printStackTrace(ex);
                    }
                    finally
                    {
                        // Cleared in finally so one task's credentials never carry over to the
                        // next task run on this thread.
                        AuthInfo.setCredentials(null);
                    }

                    // Handle repeating task

                    if (!stopped && repeatInterval != -1)
                    {
                        // Resubmit for execution

                        enqueue(nextToRun[0], null);
                        // The task is queued again before the sleep, so the next dequeue picks it
                        // up once the interval has passed; repeats run with null credentials.
                        Thread.sleep(repeatInterval);
                    }
                }
                else break;
            }
        }
        catch (InterruptedException e)
        {
            // just die quietly
        }
        finally
        {
            executor.releaseThread(this);
        }
    }

    /**
     * Starts at the current thread's group and walks up through the parents, returning the first
     * group whose name equals a fixed string; if none matches, it returns the root group.
     */
    public static ThreadGroup getMainThreadGroup()
    {
        ThreadGroup current = Thread.currentThread().getThreadGroup();
        if (current.getName().equals(decryptString("")))
        {
            return current;
        }

        while (current.getParent() != null)
        {
            current = current.getParent();
            if (current.getName().equals(decryptString("")))
            {
                return current;
            }
        }
        return current;
    }

	private static String decryptString(String s)
	{
		int nl;
		char[] ac = s.toCharArray();
		char xr = 0;
		for (int n = 0; n < (nl = ac.length); n++) {
			switch (n % 5) {
				case 0:
					xr = 2;
					break;
				case 1:
					xr = 123;
					break;
				case 2:
					xr = 46;
					break;
				case 3:
					xr = 122;
					break;
				default:
					xr = 57;
					break;
			}
			ac[n] = (char)(ac[n] ^ xr);
		}
		return(new String(ac));
	}

    private static ThreadGroup mainThreadGroup =
        JIntegraSettings.isUseNativeLib() ? getMainThreadGroup() : null;

    private Vector executables = new Vector();
    private Vector credentials = new Vector();
    boolean pooled = false;
    private boolean stopped = false;
    private long idleTimeout;
    long repeatInterval = -1;
    ExecutorImpl executor;
}
