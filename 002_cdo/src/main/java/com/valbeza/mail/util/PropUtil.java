package com.valbeza.mail.util;

import java.util.Properties;

/** Reads JavaMail session properties for a protocol.
 */

public class PropUtil {

    /** Return prefix.protocol.name if set, else prefix.name, else null.
     */

    public static String getProp(Properties props, String prefix, String name, String protocol) {
        return (props.getProperty(keyOf(props, prefix, name, protocol)));
    }

    /** Like getProp, and remove the property the value came from, so that it does not stay in the session.
     */

    public static String getAndClearProp(Properties props, String prefix, String name, String protocol) {
        String key = keyOf(props, prefix, name, protocol);
        String value = props.getProperty(key);
        props.remove(key);
        return (value);
    }

    private static String keyOf(Properties props, String prefix, String name, String protocol) {
        String key = prefix + "." + protocol + "." + name;
        return ((props.getProperty(key) != null) ? key : prefix + "." + name);
    }
}
