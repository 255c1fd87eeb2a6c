package com.lantelio.spi;

import java.io.PrintStream;

/** Where the runtime's log lines go. */
public interface Logger {
    void suggestOutput(PrintStream out);

    void println(int level, String text);

    void flush();
}
