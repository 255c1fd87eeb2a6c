/*
 * Sends one HTTP request whose body is built from clientId, majorVersion and minorVersion, to a
 * URL held as an encoded string, as a Runnable that can run on its own thread. Callers set the
 * three fields before run; they default to an empty string and zero. Every step sits in one try
 * block whose catch takes any Throwable and does nothing, so run never throws and gives no sign of
 * failure.
 */
package com.lantelio.jintegra;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts the client id and the version numbers to a remote address.
 */

class StatsReporter implements Runnable {
    String clientId = "";
    int majorVersion = 0;
    int minorVersion = 0;

    public void run() {
        try {
            URL url = new URL(decodeString(""));

            URLConnection connection = url.openConnection();

            // The cast only works when the URL's protocol gives an HttpURLConnection; otherwise
            // the ClassCastException ends run through the catch.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;

            InetAddress local = InetAddress.getLocalHost();

            local.getHostName();
            local.getHostAddress();

            // Output must be enabled before getOutputStream is called below, or that call fails.
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            httpConnection.setRequestMethod(decodeString(""));
            httpConnection.setRequestProperty(decodeString(""), decodeString(""));
            httpConnection.setRequestProperty(decodeString(""), decodeString(""));

            OutputStream output = connection.getOutputStream();

            Writer writer = new OutputStreamWriter(output);

            // The pieces are appended in this fixed order, with both version numbers written as
            // decimal text.
            writer.write(new StringBuffer()
                    .append(decodeString(""))
                    .append(clientId)
                    .append(decodeString(""))
                    .append(decodeString(""))
                    .append(majorVersion)
                    .append(decodeString("")).append(decodeString(""))
                    .append(minorVersion)
                    .append(decodeString(""))
                    .append(decodeString(""))
                    .append(decodeString(""))
                    .append(decodeString(""))
                    .toString());

            writer.flush();

            writer.close();

            // Opening the input stream makes the connection read the server's reply; an error
            // status throws here and is swallowed.
            httpConnection.getInputStream().close();
        } catch (Throwable t) {
            // failures are ignored
        }
    }

    /**
     * Same XOR scheme as elsewhere, with its own five keys cycling by position mod 5.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 119;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
