/*
 * Initializes Dispatch inside a PrivilegedAction. It prepares Dispatch, then obtains an Executor
 * from Manager using two lazily loaded classes, applies the configured idle-thread timeout, and
 * only then calls completeInit. A failure in prepare or a null executor throws before completeInit
 * runs. run returns null.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

class SpiInitAction implements PrivilegedAction {
    /**
     * Cached after the first loadClass so later runs skip Class.forName; the field is
     * unsynchronized, so concurrent first runs may each load it.
     */
    static Class executorClass;

    static Class spiManagerClass;

    public Object run() {
        try {
            Dispatch.prepare();
        } catch (RuntimeException e) {
            // Prints the failure, then rethrows a new RuntimeException carrying only the message,
            // so no executor is set.
            System.out.println(e);
            throw new RuntimeException(e.getMessage());
        }

        Dispatch.setExecutor(
                (Executor) Manager.get(
                        (executorClass != null)
                                ? executorClass
                                : (executorClass = loadClass(decodeString(""))),

                        (spiManagerClass != null)
                                ? spiManagerClass
                                : (spiManagerClass = loadClass(decodeString(""))))
        );

        // A null executor aborts here, before the timeout is applied and before completeInit.
        if (Dispatch.getExecutor() == null) {
            throw new RuntimeException(
                    ErrorMessages.NO_SPI_THREAD_MANAGER);
        } else
            Dispatch.getExecutor().setIdleThreadTimeout(
                    JIntegraSettings.getIdleThreadTimeoutMillis());

        Dispatch.completeInit();

        return null;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can leave run,
     * which declares no checked exceptions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Undoes the XOR masking applied to stored strings, using a five-character key.
    private static String decodeString(String encoded) {
        char[] result = encoded.toCharArray();
        int n = result.length;

        for (int i = 0; i < n; i++) {
            char ch = result[i];

            char key;

            // Same cycling scheme with different keys: index 6 gives 6 % 5 = 1 and uses 55.
            switch (i % 5) {
                case 0 :
                    key = 104;
                    break;
                case 1 :
                    key = 55;
                    break;
                case 2 :
                    key = 59;
                    break;
                case 3 :
                    key = 39;
                    break;
                default :
                    key = 35;
                    break;
            }

            result[i] = (char)(ch ^ key);
        }

        return new String(result);
    }
}
