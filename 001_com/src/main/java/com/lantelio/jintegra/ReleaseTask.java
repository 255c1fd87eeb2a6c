/*
 * Carries one deferred release of references to an exported object and runs it through execute on
 * an executor thread. The run lowers the exporter's local counts, then queues the same release for
 * the next batched flush. It holds a lock on a class object shared by every task.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable
{
	private RemObjectExporter exporter;
	private Uuid objectId = null;
	private long refId;
	private int count;
	/**
	 * Shared by every task; releaseAll sets it so that tasks still queued skip their release.
	 */
	static boolean shutdown = false;
	
	ReleaseTask(RemObjectExporter rExporter, Uuid remObjectId, long aRefId, int release_count)
	{
		exporter = rExporter;
		objectId = remObjectId;
		refId = aRefId;
		count = release_count;
	}
	
	static void setShutdown(boolean value)
	{
		shutdown = value;
	}
	
	public void execute()
	{
		try {
			// Serialize releases on a shared class lock
			synchronized (taskClass == null ? (taskClass = loadClass(decodeKey(""))) : taskClass) {
				// Tested inside the lock, so a task that starts after the flag is set does
				// nothing.
				if (shutdown)
					return;

				exporter.releaseReference(objectId, refId, count);
				exporter.addBatchedRef(objectId, refId, count);
			}
		}
		catch (Exception ex) {
			// Failures are logged and not rethrown.
			Log.logError(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, ex, objectId));
		}
	}
	
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String decodeKey(String v) {
		char[] cArray = v.toCharArray();
		final int l = cArray.length;
		for (int i=0; i<l; ++i) {
			cArray[i] ^= (new char[]{70,32,33,52,103})[i%5];
		}
		return new String(cArray);
	}
    
    static Class taskClass= null;
}
