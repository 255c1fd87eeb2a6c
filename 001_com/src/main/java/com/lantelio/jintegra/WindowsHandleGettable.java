package com.lantelio.jintegra;

import java.awt.Canvas;

/**
 * Gets the native window handle of an AWT Canvas, to embed an ActiveX control in.
 */
public interface WindowsHandleGettable
{
    long getHandleForCanvas(Canvas canvas);
}
