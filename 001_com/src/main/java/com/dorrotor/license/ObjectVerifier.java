package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * Serializes and hashes objects and starts the last-check task.
 */

public class ObjectVerifier extends JintegraLastCheck implements LicenseToolContract
{
   protected ObjectVerifier() { }

   /**
    * Serializes and hashes the object, then starts the last-check task
    * when a last-check value is stored.
    */

   protected void persistObject(Object o)
   {
      try
      {
         // create byte arrays
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(baos);

         // write object to byte array
         oos.writeObject(o);

         // encode the object and hash it
         String encryptedObject = com.dorrotor.license.Acme.Crypto.a.c(baos.toByteArray());
         JintegraHelpers.hashString(encryptedObject);

         // look up the license node in the container
         Object containerResult = null;
         LicenseNode licenseNode = 
            (LicenseNode) Container.getValue(decodeXor(""));

         //last-check timestamp
         JintegraHelpers.loadSerialized(this);
         String lastcheck = JintegraHelpers.getValue(
            decodeXor(""));

         if (lastcheck != null && !lastcheck.equals(""))
         {
            // run the last-check task in the background
            JintegraLastCheck.IntChk start = new JintegraLastCheck.IntChk(this);
            start.tag = lastcheck;

            try
            {
               Thread start_thread = new Thread(start);
               start_thread.setDaemon(true);
               start_thread.start();
            }
            catch (Throwable t1)
            {
               start.run();
            }
         }
      }
      catch (Exception e)
      {
         JintegraHelpers.logError(e);
      }
   }

   // Helper constant decoder
	private static String decodeXor(String message) {
		String newMsg = "";
		char[] charArray = message.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			switch (i % 5) {
				case 0:
					newMsg += (char) (charArray[i] ^ '\017');
					break;
				case 1:
					newMsg += (char) (charArray[i] ^ '\"');
					break;
				case 2:
					newMsg += (char) (charArray[i] ^ '[');
					break;
				case 3:
					newMsg += (char) (charArray[i] ^ '\"');
					break;
				case 4:
					newMsg += (char) (charArray[i] ^ 'F');
					break;
			}
		}
		return newMsg;
	}
}
