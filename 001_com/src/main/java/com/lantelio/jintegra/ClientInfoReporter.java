/*
 * Sends the client details set in clientInfo, clientMajor and clientMinor as one HTTP request when
 * run. run builds the endpoint, method, headers and body text through decode, writes the body, and
 * then opens the response so the exchange completes; callers set the fields before starting it.
 */
package com.lantelio.jintegra;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class ClientInfoReporter implements Runnable
{

	String clientInfo  		= "";
	int clientMajor			= 0;
	int clientMinor			= 0;

	ClientInfoReporter()
	{
	}


	public void run()
	{
		URL servlet;
		URLConnection connection;
		HttpURLConnection httpConnection;
		java.io.OutputStream			requestBody;
		java.io.OutputStreamWriter 		writer;

		// Every failure, including the local host lookup, is caught, so run never throws and
		// nothing is reported back.
		try
		{
			servlet = new URL(decode(""));
			connection =  servlet.openConnection();
			httpConnection = (HttpURLConnection) connection;

			java.net.InetAddress mine = java.net.InetAddress.getLocalHost();
			String hostName = mine.getHostName();
			String ipName = mine.getHostAddress();

			connection.setDoOutput(true);
			connection.setDoInput(true);

			httpConnection.setRequestMethod(decode(""));
			httpConnection.setRequestProperty(decode(""), decode(""));
			httpConnection.setRequestProperty(decode(""), decode(""));

			requestBody = connection.getOutputStream();
			writer = new java.io.OutputStreamWriter(requestBody);

			// post the client details
			writer.write(decode("") + clientInfo + decode("") + decode("") + clientMajor + decode("") +
						 decode("") + clientMinor + decode("") +
						 decode("") + decode("") + decode("") );

			writer.flush();
			writer.close();

			// Asking for the response stream makes the connection carry out the request; the reply
			// body is never read.
			httpConnection.getInputStream().close();
			return;
		}
		catch( Throwable ex )
		{
		}
	}
	
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int count = 0, n = chars.length; count < n; count++) {
			char ch = chars[count];
			// Each char is XORed with a key char chosen by its index mod 5, so indexes 0 and 5
			// share one key char; applying decode twice gives back the input.
			chars[count] = (char) (ch ^ ( (count % 5 == 0) ? 'W' :
										 (count%5 == 1) ? '\u0017' :
										 (count %5 == 2) ? 'Y' :
										 (count % 5 == 3) ? '\u0016' : '0'));
		}
		return new String(chars);
	}   
}
