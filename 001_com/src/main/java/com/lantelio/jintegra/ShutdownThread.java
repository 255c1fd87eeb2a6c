/*
 * Calls Cleaner.releaseAll when run, with a debug log line before and after it.
 */
package com.lantelio.jintegra;

class ShutdownThread extends Thread
{
    public void run()
    {
		Log.logDebug(decryptString(""));
		Cleaner.releaseAll();
		Log.logDebug(decryptString(""));
    }

	/**
	 * Uses the same per-index XOR as the other classes, with its own five values.
	 */
	private static String decryptString(String s)
	{
		int nl;
		char[] ac = s.toCharArray();
		char xr = 0;
		for (int n = 0; n < (nl = ac.length); n++) {
			switch (n % 5) {
				case 0:
					xr = 38;
					break;
				case 1:
					xr = 87;
					break;
				case 2:
					xr = 39;
					break;
				case 3:
					xr = 126;
					break;
				default:
					xr = 45;
					break;
			}
			ac[n] = (char)(ac[n] ^ xr);
		}
		return(new String(ac));
	}

}
