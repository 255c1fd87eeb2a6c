package com.lantelio.spi;

import java.util.Hashtable;

/**
 * Hands out the implementation of a service interface: one instance a service,
 * made from the implementation class that the caller names.
 */
public final class Manager {
    private static final Hashtable instances = new Hashtable();

    private Manager() {
    }

    /**
     * Returns the implementation for the service, or null where none can be made.
     */
    public static synchronized Object get(Class service, Class implementation) {
        Object instance = instances.get(service);
        if (instance == null && implementation != null) {
            try {
                instance = implementation.newInstance();
                instances.put(service, instance);
            } catch (Exception e) {
                return null;
            }
        }
        return instance;
    }
}
