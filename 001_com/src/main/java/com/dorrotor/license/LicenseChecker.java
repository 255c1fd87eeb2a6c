package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract Class definition for LicenseChecker
 */

abstract class LicenseChecker 
{

   protected Vector stackLines = new Vector();
   protected String lineSeparator = "";

   protected LicenseChecker()
   {
      try
      {
         System.getProperty(decodeXor(""));
      }
      catch (Exception ex)
      {
         lineSeparator = "\n";
      }
	
   }

   public abstract boolean doCheck(StringBuffer bkgd, StringBuffer expiredExceptionName);
   
   /**
    * Captures the stacktrace of the thread that is currently executing
    */

   protected void captureStackTrace()
   {
      // clear stackLines
      stackLines.removeAllElements();

      //capture stack trace
      Throwable e = new Exception();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      PrintWriter p = new PrintWriter(b);
      e.fillInStackTrace();
      e.printStackTrace(p);
      p.flush();
      splitLines(b.toString());
   }

   /**
    * Grabs stack trace line by line and appends to Vector
    */

   private void splitLines(String s)
   {
      StringTokenizer st = new StringTokenizer(s, lineSeparator);
      
      while (st.hasMoreTokens())
      {
         String line = st.nextToken();
         stackLines.addElement(line);
      }
   }

   /**
    * Checks the captured stack trace for the given text
    *
    * @param n text to look for
    * @return boolean true if a line equals or contains the text, false otherwise
    */

   protected boolean containsEntry(String n)
   {
      for (int i = 0; i < stackLines.size(); i++)
      {
         String line = (String) stackLines.elementAt(i);

		 if (line.equals(n))
			return true;
		 else if ((n.length() <= line.length()))
		 {
			int h = 0;
			while (h < line.length() - n.length() - 1)
			{
				String lineSub = line.substring(h, h + n.length());
				if (lineSub.equals(n))
					return true;
				h++;
			}
		 }
      }

      return false;
   }

    /**
     * Checks to see if the supplied timestamp has expired for the supplied
     * number of days
     *
     * @param data Timestamp in long format
     * @param days Number of days the timestamp should expire in
     * @return boolean true if the timestamp has expired, false otherwise
     */

    protected boolean isExpired(String data, int days)
    {
        try
        {
            Date beta = new Date(Long.parseLong(data));
            Date now = new Date();
            long elapsed = (now.getTime() - beta.getTime());

            long diff = elapsed / 1000;

            if (diff > (days * 24 * 60 * 60))
                return true;
        }
        catch (Exception e)
        {
           JintegraHelpers.logError(e);
           return true;
        }

        return false;
    }

   /**
    * Helper method to return number of days in between a long timestamp and
    * the current date.
    *
    * @param tempLong long timestamp marking the beginning
    * @return last check in days
    */

    protected int daysSince(String tempLong)
    {
        try
        {
           Date beta = new Date(Long.parseLong(tempLong));

           Date now = new Date();
           long diff = (now.getTime() - beta.getTime()) / 1000;

           long minuteConv = diff / 60;
           long hourConv = minuteConv / 60;
           long dayConv = hourConv / 24;

           return (int) dayConv;
        }
        catch (NumberFormatException e)
        {
           JintegraHelpers.logError(e);
        }

        return 0;
    }

   // Helper constant decoder
	private static String decodeXor(String message) {
		String newMsg = "";
		char[] charArray = message.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			switch (i % 5) {
				case 0:
					newMsg += (char) (charArray[i] ^ '\023');
					break;
				case 1:
					newMsg += (char) (charArray[i] ^ 'o');
					break;
				case 2:
					newMsg += (char) (charArray[i] ^ '\030');
					break;
				case 3:
					newMsg += (char) (charArray[i] ^ '\031');
					break;
				case 4:
					newMsg += (char) (charArray[i] ^ 'Z');
					break;
			}
		}
		return newMsg;
	}


}
