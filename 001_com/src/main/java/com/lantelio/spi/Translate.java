package com.lantelio.spi;

/** Translates a message, named by its field, into the user's language. */
public interface Translate {
    String textOf(String field, String text);
}
