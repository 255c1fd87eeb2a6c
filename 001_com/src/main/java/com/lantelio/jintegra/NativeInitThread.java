/*
 * Runs the native COM initialization once per process on a separate daemon thread and blocks the
 * caller until it finishes. initializeWithOptions starts the worker under the shared lock and
 * waits on that lock until run() sets done and notifies. The string returned by
 * NativeObjRef.initializeCOM is kept in initResult and handed back to the first caller and every
 * later one. After signalling, the worker sleeps in a loop until it is interrupted.
 */
package com.lantelio.jintegra;

/**
 * Runs the native COM initialization on a dedicated daemon thread, which then stays alive
 * until it is interrupted.
 */
public class NativeInitThread implements Runnable
{
  //Used to synch client thread with the NativeInitThread
  static Object lock = new Object();
  /**
   * Volatile so that the unlocked first check in initializeWithOptions sees the worker's write. It
   * is also set when initializeCOM throws, which leaves initResult null.
   */
  static volatile boolean done = false;

  //Arguments for the native initializeCOM call
  int apartmentModel;
  boolean multiThreaded;
  boolean secureReferences;
  boolean fastDispatch;
  boolean disableOle1;
  boolean hideWindow;

  private NativeInitThread(int apartmentModel,
                           boolean multiThreaded,
                           boolean secureReferences,
                           boolean fastDispatch,
                           boolean disableOle1,
                           boolean hideWindow)
  {
      this.apartmentModel = apartmentModel;
      this.multiThreaded = multiThreaded;
      this.secureReferences = secureReferences;
      this.fastDispatch = fastDispatch;
      this.disableOle1 = disableOle1;
      this.hideWindow = hideWindow;
  }

  public void run()
  {
      try
      {
          Log.logDebug(decode(""));
          initResult = NativeObjRef.initializeCOM(apartmentModel, multiThreaded, secureReferences, fastDispatch, disableOle1, hideWindow);
      }
      catch (Throwable th)
      {
          Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_CALLING_INITIALIZE_COM, th));
      }
      // Set before the lock is taken. The caller tests done under the lock before each wait, so it
      // either skips waiting or is woken by the notifyAll below.
      done = true;
      synchronized (lock)
      {
        lock.notifyAll();
      }
      try
      {
          if (Dispatch.dispatchEnabled)
          {
          }
          while(true) Thread.sleep(100000);
      }
      catch(InterruptedException ie)
      {
      }
  }

  /**
   * Written by the worker before done is set. Callers read it only after seeing done true, so the
   * volatile write publishes it.
   */
  static String initResult = null;

  static String initialize(int apartmentModel, boolean processEvents) throws InterruptedException
  {
      // processEvents is passed as the multiThreaded flag, and every other option is false.
      return initializeWithOptions(apartmentModel, processEvents, false, false, false, false);
  }

  static String initializeWithOptions(int apartmentModel,
                         boolean multiThreaded,
                         boolean secureReferences,
                         boolean fastDispatch,
                         boolean disableOle1,
                         boolean hideWindow) throws InterruptedException
  {
      boolean dispatchDummy = Dispatch.dispatchEnabled;

      if (done)
      {
          return initResult;
      }
      synchronized (lock)
      {
          // Checked again under the lock because another caller may have finished starting and
          // waiting since the unlocked check.
          if (done)
          {
              return initResult;
          }
          //start off another thread to run the
          //native call to initialize COM (OLE)
          //the calling thread must wait for completion
          Thread t = new Thread(new NativeInitThread(apartmentModel, multiThreaded, secureReferences, fastDispatch, disableOle1, hideWindow));
          t.setDaemon(true);
          t.setName(decode(""));
          t.start();
          for (boolean eitherOr = dispatchDummy; eitherOr || !done; eitherOr = false)
          {
              // wait() releases the lock so the worker can enter its synchronized block and
              // notify.
              lock.wait();
          }
          return initResult;
      }
  }

  /**
   * Decodes a string stored in XOR-encoded form.
   */
  private static String decode(String cipher) {
      char[] plain = cipher.toCharArray();
      int dix = plain.length;

      for (int ix = 0; ix < dix; ix++) {
          // The XOR key repeats with period five by index, so applying decode twice returns the
          // input.
          plain[ix] = (char) (plain[ix]^(ix%5 == 0 ? 68:
                                (ix%5 == 1 ? 116:
                                 (ix%5 == 2 ? 43:
                                  (ix%5 == 3 ? 43:34)))));
      }
      return new String(plain);
  }

}
