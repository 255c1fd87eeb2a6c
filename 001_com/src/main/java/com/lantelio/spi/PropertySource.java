package com.lantelio.spi;

/** Where the runtime's settings are read from. */
public interface PropertySource {
    String getStringProperty(String name);
}
