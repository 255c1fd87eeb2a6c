package com.lantelio.java2com;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the name mapping dialog's window is a cancel: the mappings stay unchanged.
 */
class CloseWindowListener extends WindowAdapter
{
    private NameMappingDialog dialog;

    CloseWindowListener(NameMappingDialog dialog)
    {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e)
    {
        dialog.dispose();
    }
}
