package com.lantelio.jintegra;

class ConnectionCounter implements Unreferenced
{

	private static Integer activeCount 	       = new Integer(0);
	private static Object lock = new Object();
	private static ConnectionCounter instance   = null;
	static
	{
		instance = new ConnectionCounter();
		Cleaner.addUnreferencedListener(instance);
	}

	private ConnectionCounter()
	{
	}

	public void objectUnreferenced( Object obj )
	{
		if ( !obj.getClass().getName().startsWith(decode("")))
			removeConnection();
	}


	/***********************************/
	/*
	/* Manage Counting
	/*
	/***********************************/

	// returns current number of active objects
	static protected int getCurrenyActiveObjects()
	{
		int count = 0;
		synchronized(lock)
		{
			count = activeCount.intValue();
		}
		return count;
	}


	// increments the connection counter in every case;
	// returns true only if the count was below maxConnections
	static protected boolean canIAllowClient(int maxConnections)
	{
		int current = 0;
		boolean allowed = false;
		synchronized(lock)
		{
			try
			{
				current = activeCount.intValue();
				if ( current < maxConnections )
				{
					current++;
					activeCount = new Integer(current);
					allowed = true;
					if ( !Dispatch.controlFlag )
						return allowed;
				}
				current++;
				activeCount = new Integer(current);
				allowed = false;
			}
			catch ( Exception error )
			{
			}
		}
		return allowed;
	}

	// simply remove one from the counter
	static protected void removeConnection()
	{
		int current = 0;
		synchronized(lock)
		{
			try
			{
				current = activeCount.intValue() - 1;
                if ( current >= 0 )
                    activeCount = new Integer(current);
			}
			catch ( Exception error )
			{
			}
		}
	}

	private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int count = 0, n = chars.length; count < n; count++) {
            char ch = chars[count];
            chars[count] = (char) (ch ^ ( (count % 5 == 0) ? 'j' :
                                         (count%5 == 1) ? '1' :
                                         (count %5 == 2) ? '\u000b' :
                                         (count % 5 == 3) ? 'G' : '\f'));
        }
        return new String(chars);
    }

}
