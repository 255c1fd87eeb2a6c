/*
 * Parses a raw license string into the fields of a license record and renders that record as text.
 * parseLicense reads tokens in order, and a part counter picks how each token is handled. Part 1
 * must match a hash of the product name and version. Part 2 gives the license type and an optional
 * seat count, part 3 a timestamp, part 4 a key code and its checksum, and part 5 a maximum count;
 * some parts also store values in Container. toString reads the parsed data, so it needs
 * parseLicense to have left a numeric timestamp.
 */
package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/** 
 * Class definition for JintegraProductSpectificLicenseImpl
 */

class JintegraProductSpecificLicenseImpl 
{
   // members
   protected String productName = "";
   protected String productVersion = "";
   protected String serialNumber =  "";
   protected String signature = "";
   protected JintegraLicenseStruct licenseData = new JintegraLicenseStruct();
   protected String keySeed = "";
   protected String secondarySeed = "";
   protected String user = "";
   protected String email = "";
   protected String owner = "";
   protected String vendor = "";
   // the raw license, verbatim
   protected String rawLicense = "";
   // the seat count taken from the tagline
   protected int seatCount = 0;

   /**
    * Numeric form of the key code, set in part 4 by JintegraHelpers.parseNumber; it stays 0 until
    * a fourth token is read.
    */
   protected int checksum = 0;

   /** 
    * Default Constructor
    */
    
   protected JintegraProductSpecificLicenseImpl()
   {
   }

   /**
    * productName and productVersion must be set before this call, because part 1 hashes them.
    * Tokens after the fifth match no case and only advance the counter.
    */
   protected void parseLicense(String rawLicense)
   {
      this.rawLicense = rawLicense;
      StringTokenizer st = new StringTokenizer(this.rawLicense, "");
      String token;
      // The counter is 1-based and goes up once per token at the bottom of the loop, so the Nth
      // token is handled by case N.
      int part = 1;
      String productNameVerify;

      while (st.hasMoreTokens())
      {
         token = st.nextToken();
         switch (part)
         {
            case 1:
               // product information
               productNameVerify = JintegraHelpers.hashString(
                  productName + "" + productVersion);
               
               // A mismatch stops parsing with a LicenseException, and the later fields keep their
               // defaults.
               if (!token.equals(productNameVerify))
               {
                  throw new LicenseException(decodeXor(""));
               }
               break;
            case 2:

               // check for tagline
               if (token.charAt(0) == 'T')
               {
                  // Within a tagline, the first sub-token replaces token and so becomes the
                  // license type. The second sub-token is the seat count, and any further
                  // sub-tokens are ignored.
                  StringTokenizer st2 = new StringTokenizer(token, "");

                  // check for tagline and seat count
                  int tagliningCount = 1; 

                  while (st2.hasMoreTokens())
                  {
                     String tmp = st2.nextToken();

                     if (tagliningCount == 1)
                        token = tmp;

                     if (tagliningCount == 2)
                     {
                        // A non-numeric seat count is swallowed, which leaves seatCount at its
                        // earlier value (0 by default).
                        try
                        {
                           // we now have the seat count
                           seatCount = new Integer(tmp).intValue();
                        }
                        catch (Exception e) { }
                     }

                     tagliningCount++;
                  }
               }

               // license type
               licenseData.licenseType = token;
               if (token.equalsIgnoreCase(decodeXor("")))
               {
                  Container.setValue(decodeXor(""), 
                     new Object());
               }
               break;
            case 3:
                       
               licenseData.timestamp = token;
               // The token is stored as it is first. If it is not a long, it is parsed as a US
               // long-style date and replaced by that date's milliseconds. If both fail, the text
               // stays, and toString's Long.parseLong would then reject it.
               try {
                   // try just to parse as a long (timestamp)
                   Long.parseLong(token);
               } catch (NumberFormatException e) {
                   // if it fails, try a date format
                   try {
                       DateFormat DF = DateFormat
                               .getDateInstance(DateFormat.LONG, Locale.US);

                       Date d = DF.parse(token);
                       licenseData.timestamp = d.getTime() + "";
                   }
                   catch (Exception e2)
                   { 
                       // do nothing, just keep the same value
                   }

               }
               break;

            case 4:

                licenseData.keyCode = token;
                checksum = JintegraHelpers.parseNumber(licenseData.keyCode);
                break;

            case 5:

                // For these two license types the count is unlimited (Integer.MAX_VALUE), whatever
                // the fifth token holds.
                if (licenseData.licenseType.equalsIgnoreCase(decodeXor("")) ||
                        licenseData.licenseType.equalsIgnoreCase(decodeXor("")))
                {

                    Container.setValue(decodeXor(""), new Object());
                    Container.setValue(decodeXor(""), 
                        new Integer(Integer.MAX_VALUE));
                    Container.setValue(decodeXor(""), new Object());
                    licenseData.maxCount = Integer.MAX_VALUE;
                }
                else
                {
                    try
                    {
                        if (token.equalsIgnoreCase(""))
                        {
                            Container.setValue(decodeXor(""), new Object());
                            Container.setValue(decodeXor(""), 
                                new Integer(Integer.MAX_VALUE));
                        }
                        else
                        {
                            int seatLine = new Integer(token).intValue();

                            // Counts below 1000 are raised to 1000, so a token of 250 gives
                            // maxCount 1000 and 5000 stays 5000. A non-numeric token throws inside
                            // the try, and maxCount is left unchanged.
                            if (seatLine < 1000)
                                seatLine = 1000;

                            licenseData.maxCount = seatLine;
                            Container.setValue(decodeXor(""), new Integer(seatLine));
                        }
                    } catch (Exception e)
                    { } 
                }
          }

          part++;
      }
   }
   /** 
    * Definition for toString()
    * 
    * @return string containing licensing stuff
    */
   public String toString()
   {
      // Throws NumberFormatException when the timestamp is not numeric.
      Date tempDate = new Date(Long.parseLong(licenseData.timestamp));

      String retVal = "";

      retVal += decodeXor("");
      retVal += this.productName;
      retVal += decodeXor("");
      retVal += this.productVersion;

      // Uses the default locale while parsing used Locale.US, so the date text can differ from the
      // license's wording.
      DateFormat DF = DateFormat.getDateInstance(DateFormat.LONG);

      retVal += decodeXor("");
      retVal += DF.format(tempDate);

      retVal += decodeXor("");
      retVal += this.licenseData.licenseType;

      // The seat count is shown only when a tagline supplied a positive one.
      if (this.seatCount > 0)
         retVal += decodeXor("") + this.seatCount;

      retVal += decodeXor("");
      retVal += this.licenseData.keyCode;

      if (licenseData.licenseType.equals(decodeXor("")))
      {
         retVal += decodeXor("");
         retVal += licenseData.maxCount;
         retVal += decodeXor("");
      }
      return retVal;
   }

   // Helper constant decoder
	private static String decodeXor(String message) {
		String newMsg = "";
		char[] charArray = message.toCharArray();
		// Each character i is XORed with key character i % 5, so the output has the same length as
		// the input. Applying the routine twice gives back the input.
		for (int i = 0; i < charArray.length; i++) {
			switch (i % 5) {
				case 0:
					newMsg += (char) (charArray[i] ^ '-');
					break;
				case 1:
					newMsg += (char) (charArray[i] ^ 'V');
					break;
				case 2:
					newMsg += (char) (charArray[i] ^ '\t');
					break;
				case 3:
					newMsg += (char) (charArray[i] ^ '\r');
					break;
				case 4:
					newMsg += (char) (charArray[i] ^ 'g');
					break;
			}
		}
		return newMsg;
	}
}
