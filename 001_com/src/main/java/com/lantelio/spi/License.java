package com.lantelio.spi;

/** A product licence that the runtime checks. */
public interface License {
    boolean check(boolean atRuntime, StringBuffer name, StringBuffer expires);
}
