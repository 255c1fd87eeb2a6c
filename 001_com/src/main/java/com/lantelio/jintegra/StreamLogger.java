package com.lantelio.jintegra;

import com.lantelio.spi.Logger;

import java.io.PrintStream;

/**
 * The Logger of Log: prints each line to the stream that Log suggests; before that, nowhere.
 */
public final class StreamLogger implements Logger {

    private PrintStream out;

    public synchronized void suggestOutput(PrintStream out) {
        if (this.out != null) {
            this.out.flush();
        }
        this.out = out;
    }

    public synchronized void println(int level, String text) {
        if (out != null) {
            out.println(text);
        }
    }

    public synchronized void flush() {
        if (out != null) {
            out.flush();
        }
    }
}
