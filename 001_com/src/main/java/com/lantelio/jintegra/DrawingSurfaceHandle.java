/*
 * Reads the native window handle behind an AWT Canvas. It asks the canvas peer for its drawing
 * surface info, locks that surface, and reflectively calls a no-argument method on the surface
 * object, picking the method through two system-property checks. It then unlocks the surface
 * again. The handle is kept in a field, so when Dispatch.isNativeAvailable(true) returns false the
 * method returns the value stored by an earlier call, or zero if none.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

/**
* Gets the native window handle of a Canvas through its drawing surface.
*/
class DrawingSurfaceHandle implements WindowsHandleGettable
{
    /**
     * Last handle read; it is kept across calls and returned unchanged when the native check
     * fails.
     */
    private long handle;


    /**
    * Gets the window handle from the canvas.
    */
    public long getHandleForCanvas(Canvas canvas)
    {
        // Get the DrawingSurface Object
        DrawingSurfaceInfo drawingSurfaceInfo =
            ((DrawingSurface) canvas.getPeer()).getDrawingSurfaceInfo();
        // Without surface info there is nothing to lock or query, so the call fails with a
        // RuntimeException instead of returning a handle.
        if (drawingSurfaceInfo == null)
        {
            throw new RuntimeException(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO);
        }

        if (Dispatch.isNativeAvailable(true))
        {
            try
            {
                // The lock pairs with the unlock in the finally block, which runs even when the
                // reflective call throws.
                drawingSurfaceInfo.lock();

                // The handle is read through reflection; the method used depends on system properties.
                if (System.getProperty(decode("")).equals(decode(""))
                    || System.getProperty(decode("")).equals(decode("")))
                {
                    // The reflected method's result is cast to Integer and widened to long; a
                    // result of any other type throws ClassCastException, which the catch below
                    // wraps.
                    handle = ((Integer) (drawingSurfaceInfo.getSurface()
                        .getClass().getMethod(decode(""),
                            new Class[] { }).invoke(drawingSurfaceInfo.getSurface(), null)))
                                                                     .longValue();
                }
                else
                {
                    handle = ((Integer) (drawingSurfaceInfo.getSurface()
                        .getClass().getMethod(decode(""),
                            new Class[] { }).invoke(drawingSurfaceInfo.getSurface(), null)))
                                                                         .longValue();
                }
            }
            catch (Throwable e)
            {
                // Any failure, reflective or otherwise, is rethrown unchecked with the original as
                // its cause.
                throw new RuntimeException(e);
            }
            finally
            {
                drawingSurfaceInfo.unlock();
            }
        }
        return handle;
    }


    /**
    * Decodes a string scrambled with this class's XOR key.
    */
    private static String decode(String s)
    {
        // Each char is XORed with one of five keys, picked by its index modulo 5, so index 7 uses
        // the key for position 2. Applying decode twice gives back the input because XOR undoes
        // itself.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
