/*
 * Holds shared timing constants and a fixed set of interface and class identifiers, each built as
 * a Uuid from a decoded string when the class loads. A static initializer fills a Hashtable that
 * maps some of these identifiers to display names, and a Vector that isUnsupported checks for
 * membership. nameOf turns an identifier, given as a Uuid or as text, into its registered name, or
 * into the Uuid's own text when none is registered. Both collections are public static and
 * mutable, so every caller shares the same entries.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class InterfaceIds {
    public static final int ORPHAN_TIMEOUT_MINUTES = 6;
    /**
     * 2 * 60 * 1000 gives 120000 ms, two minutes; the orphan timeout below is three of these
     * intervals.
     */
    public static final long PONG_SLEEP_INTERVAL_MILLIS = 2 * 60 * 1000;
    /**
     * Evaluated in int arithmetic as 6 * 60 * 1000 = 360000 and then widened to long; the product
     * is far below int overflow.
     */
    public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES * 60 * 1000;

    public static final Uuid
            IID_IDISPATCH = new Uuid(decodeString("")),
            IID_IDISPATCH_EX = new Uuid(decodeString("")),
            IID_IUNKNOWN = new Uuid(decodeString("")),
            ERROR_HANDLER_CLSID = new Uuid(decodeString("")),
            RECORD_HANDLER_CLSID = new Uuid(decodeString("")),
            RECORD_HANDLER_CLSID2 = new Uuid(decodeString("")),
            NULL_UUID = new Uuid(decodeString("")),
            ERR_UUID1 = new Uuid(decodeString("")),
            ERR_UUID2 = new Uuid(decodeString("")),
            ERR_UUID3 = new Uuid(decodeString("")),
            IID_IREM_UNKNOWN = new Uuid(decodeString("")),
            IID_ISUPPORT_ERROR_INFO = new Uuid(decodeString("")),
            IID_IPROVIDE_CLASS_INFO = new Uuid(decodeString("")),
            IID_ICONNECTION_POINT_CONTAINER = new Uuid(decodeString("")),
            IID_ICONNECTION_POINT = new Uuid(decodeString("")),
            IID_IENUM_CONNECTIONS = new Uuid(decodeString("")),
            IID_ITYPE_INFO = new Uuid(decodeString("")),
            IID_ISOMETHING = new Uuid(decodeString("")),
            IID_VB_COLLECTION = new Uuid(decodeString("")),
            IID_IENUM_VARIANT = new Uuid(decodeString("")),
            IID_IOXID_RESOLVER = new Uuid(decodeString("")),
            IID_IREMOTE_ACTIVATION = new Uuid(decodeString("")),
            ACTIVATOR_IPID = new Uuid(decodeString("")),
            IID_IOBJECT_CONTEXT = new Uuid(decodeString("")),
            IID_IGET_CONTEXT_PROPERTIES = new Uuid(decodeString("")),
            IID_IENUM_NAMES = new Uuid(decodeString("")),
            IID_ISECURITY_PROPERTY = new Uuid(decodeString("")),
            IID_IOBJECT_CONTROL = new Uuid(decodeString("")),
            IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(decodeString("")),
            IID_IMTS_EVENTS = new Uuid(decodeString("")),
            IID_IMTS_EVENT_INFO = new Uuid(decodeString("")),
            IID_IEVENT_MONIKER = new Uuid(decodeString("")),
            IID_IMTS_LOCATER = new Uuid(decodeString("")),
            IID_IPERSIST_PROPERTY_BAG = new Uuid(decodeString("")),
            IID_IPERSIST_STREAM_INIT = new Uuid(decodeString(""));

    /**
     * Keys are the Uuid constants above and values are the names nameOf returns; entries added
     * elsewhere change what nameOf reports for all callers.
     */
    public static Hashtable uuidsToNames = new Hashtable();

    /**
     * Membership is tested with Vector.contains, which compares by equals, so any Uuid equal to a
     * listed one matches, not only these instances.
     */
    public static Vector iidsWeDontSupport = new Vector();

    static {
        // Runs after the Uuid fields above because static initializers execute in source order, so
        // every key here is already built.
        uuidsToNames.put(IID_IDISPATCH, decodeString(""));
        uuidsToNames.put(IID_IDISPATCH_EX, decodeString(""));
        uuidsToNames.put(IID_IUNKNOWN, decodeString(""));
        uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decodeString(""));
        uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decodeString(""));
        uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, decodeString(""));
        uuidsToNames.put(IID_ICONNECTION_POINT, decodeString(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeString(""));
        uuidsToNames.put(IID_ITYPE_INFO, decodeString(""));
        uuidsToNames.put(IID_VB_COLLECTION, decodeString(""));
        uuidsToNames.put(IID_IENUM_VARIANT, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT, decodeString(""));
        uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, decodeString(""));
        uuidsToNames.put(IID_IENUM_NAMES, decodeString(""));
        uuidsToNames.put(IID_ISECURITY_PROPERTY, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTROL, decodeString(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, decodeString(""));
        uuidsToNames.put(IID_IMTS_EVENTS, decodeString(""));
        uuidsToNames.put(IID_IMTS_EVENT_INFO, decodeString(""));
        uuidsToNames.put(IID_IEVENT_MONIKER, decodeString(""));
        uuidsToNames.put(IID_IMTS_LOCATER, decodeString(""));
        uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, decodeString(""));
        uuidsToNames.put(IID_IPERSIST_STREAM_INIT, decodeString(""));

        // Four identifiers are listed, and each also has a name entry above, so nameOf still
        // labels them.
        iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
        iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
        iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
        iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
    }

    static String nameOf(String uuid) {
        // Builds a fresh Uuid from the text and delegates, so the lookup depends on Uuid equality
        // rather than identity with the constants.
        return nameOf(new Uuid(uuid));
    }

    static String nameOf(Uuid uuid) {
        Object r = uuidsToNames.get(uuid);
        // An unregistered identifier falls back to its own text rather than null; a null argument
        // makes Hashtable.get throw NullPointerException.
        return (r == null) ? uuid.toString() : r.toString();
    }

    static boolean isUnsupported(Uuid uuid) {
        // A linear scan of the Vector, which holds four entries after class initialization.
        return iidsWeDontSupport.contains(uuid);
    }

    // Undoes the XOR masking applied to stored strings, using a five-character key.
    private static String decodeString(String encoded) {
        char[] result = encoded.toCharArray();
        int n = result.length;

        // Each char is masked independently, so the output has the same length as the input.
        for (int i = 0; i < n; i++) {
            char ch = result[i];

            char key;

            // The key cycles with position modulo 5: index 7 gives 7 % 5 = 2 and uses 73, and
            // index 10 wraps to case 0 and uses 95.
            switch (i % 5) {
                case 0 :
                    key = 95;
                    break;
                case 1 :
                    key = 106;
                    break;
                case 2 :
                    key = 73;
                    break;
                case 3 :
                    key = 64;
                    break;
                default :
                    key = 118;
                    break;
            }

            // XOR with the same key twice restores the char, so this one routine both masks and
            // unmasks.
            result[i] = (char)(ch ^ key);
        }

        return new String(result);
    }
}
