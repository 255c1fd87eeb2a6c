/*
 * Sends a report over HTTP from a background task. IntChk is run as a Runnable: it posts its tag,
 * together with the local host's name and address, to an address, method and headers that
 * decodeString builds when the task runs. decodeString XORs each character with a pad that repeats
 * every five positions, so applying it twice returns the original text. Every failure inside run
 * is caught and dropped, so the task never reports an error to whoever started it.
 */
package com.dorrotor.license;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/** The base of the licence checks: holds the task that reports the last check. */
class JintegraLastCheck {
    static class IntChk implements Runnable {
        String tag;
        private final JintegraLastCheck owner;
        IntChk(JintegraLastCheck p_owner) {
            owner = p_owner;
            // The tag is written into the request body exactly as it is, and it starts out empty.
            tag = "";
        }
        // Posts the tag together with the local host name and address.
        public void run() {
            try
            {
                URL url = new URL (decodeString(""));
                URLConnection urlConn = url.openConnection();
                // This cast throws ClassCastException when the URL is not HTTP; the catch below
                // takes it with every other failure.
                HttpURLConnection conn = (HttpURLConnection)urlConn;
                InetAddress unknownHost = InetAddress.getLocalHost();
                String buffer = unknownHost.getHostName();
                String fenceString = unknownHost.getHostAddress();
                conn.setDoOutput (true);
                conn.setDoInput (true);
                conn.setRequestMethod (decodeString(""));
                conn.setRequestProperty (decodeString(""), decodeString(""));
                conn.setRequestProperty (decodeString(""), decodeString(""));
                // urlConn and conn are the same connection, so the setDoOutput(true) call above is
                // what allows this stream to be opened.
                OutputStream output = urlConn.getOutputStream();
                Writer wout = new OutputStreamWriter (output);
                wout.write (decodeString("") + tag + decodeString("") + decodeString("") + fenceString + decodeString("") + decodeString("") + buffer + decodeString("") + decodeString("") + decodeString("") + decodeString(""));
                wout.flush();
                wout.close();
                // Reading the response is what completes the request; closing the stream then
                // releases the connection.
                conn.getInputStream().close();
            }
            catch (Throwable ht)
            {
            }
        }
        // Reverses the XOR obfuscation of string literals.
        private static String decodeString(String encoded) {
            char[] eChars = encoded.toCharArray();
            for (int i = 0; i < eChars.length; i++)
            {
                // The pad cycles 7, 126, 107, 27, 28; for example, index 7 gives 7 % 5 = 2 and so
                // pad 107, while index 4 falls to the default of 28.
                int pad = 28;
                switch (i % 5)
                {
                    case 0:
                        pad = 7;
                        break;
                    case 1:
                        pad = 126;
                        break;
                    case 2:
                        pad = 107;
                        break;
                    case 3:
                        pad = 27;
                        break;
                }
                eChars[i] ^= pad;
            }
            return new String (eChars);
        }
    }
}
