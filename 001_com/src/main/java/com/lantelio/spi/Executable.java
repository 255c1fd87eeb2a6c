package com.lantelio.spi;

/** A piece of work for an Executor. */
public interface Executable {
    void execute();
}
