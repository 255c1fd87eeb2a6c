package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte digest that licence codes are checked with: fed with process()
 * after reset(), read with result().
 */
class ByteCipher
{
    private MessageDigest digest;

    ByteCipher()
    {
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new InternalError(e.toString());
        }
    }

    void reset()
    {
        digest.reset();
    }

    void process(byte[] buf, int len)
    {
        digest.update(buf, 0, len);
    }

    byte[] result()
    {
        return digest.digest();
    }
}
