package com.lantelio.jintegra;

import com.lantelio.spi.PropertySource;

/**
 * The settings of JIntegraSettings, read from the Java system properties.
 */
public final class SystemPropertySource implements PropertySource {

    public String getStringProperty(String name) {
        return System.getProperty(name);
    }
}
