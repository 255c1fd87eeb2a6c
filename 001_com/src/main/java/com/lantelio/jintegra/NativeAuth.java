package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Authentication using the native security library of the local OS.
 */
final public class NativeAuth extends AuthBase
{
  static private boolean libraryLoaded = false;
  static private boolean libraryAttempted = false;

  /**
   * Pointer to security context
   */
  public long context;

  public String toString()
  {
    return decode("");
  }

  public int hashCode()
  {
    return decode("").hashCode();
  }

  public boolean equals(Object o)
  {
    return o instanceof NativeAuth;
  }

  /**
   * Release any low level resources used during the authentication.
   */
  native void release();

  /**
   * Get the token to send the server to initiate authentication.
   */
  native byte[] getNegociateMessage();

  /**
   * Get the reply to the server's challenge.
   */
  native byte[] getAuthenticateMessage(byte[] challenge);

  /**
   * Loads the native library on the first call; returns whether it is available.
   */
  static synchronized boolean ensureLibraryLoaded()
  {
    if (!libraryAttempted)
    {
      libraryAttempted = true;
      try
      {
        System.loadLibrary(decode(""));
        Log.log(3, decode(""));
        libraryLoaded = true;
      }
      catch (Throwable e)
      {
        Log.log(1, ErrorMessages.translate(ErrorMessages.FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY, e));
      }
    }
    return libraryLoaded;
  }

  /**
   * Send the negotiate message produced by the native library.
   */
  void sendNegotiate(PacketWriter writer) throws IOException
  {
    writer.writeUtf8(decode(""));

    //now send the auth-info
    byte[] message = getNegociateMessage();
    if (message==null)
    {
      throw new RuntimeException(ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
    }
    writer.writeBytes(message, 0, message.length, decode(""));
    writer.finish();
  }

  private byte[] challenge;

  /**
   * Extract the dynamic authentication info.
   */
  void readChallenge(PacketReader reader) throws IOException
  {
    challenge = new byte[reader.bytesAvailable()];
    reader.readBytes(challenge, decode(""));
  }

  /**
   * Construct a reply to the server challenge.
   */
  void sendAuthenticate(PacketWriter writer) throws IOException
  {
    writer.writeUtf8(decode(""));

    //now send the auth-info
    byte[] message = getAuthenticateMessage(challenge);
    if (message==null)
    {
      throw new RuntimeException(ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
    }
    writer.writeBytes(message, 0, message.length, decode(""));
    writer.finish();
  }

    /**
     * Decodes a string stored in XOR-encoded form.
     */
    private static String decode(String cipher) {
        char[] plain = cipher.toCharArray();
        int dix = plain.length;

        for (int ix = 0; ix < dix; ix++) {
            plain[ix] = (char) (plain[ix]^(ix%5 == 0 ? 15:
                                  (ix%5 == 1 ? 43:
                                   (ix%5 == 2 ? 58:
                                    (ix%5 == 3 ? 69:3)))));
        }
        return new String(plain);
    }

}
