/*
 * Holds the Dispatch wrappers exported for one target under numeric ids and lets callers page
 * through them. exportObject builds a wrapper with the constructor found at construction,
 * registers it through the add-listener Method and stores it under the next id; releaseObject
 * reverses this. fillRefs keeps one Enumeration per caller in enumerators, so successive calls
 * resume where the last stopped until removeEnumerator drops it.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Keeps exported ids and their related {@link Dispatch} wrappers.
 * {@link #exportObject} wraps an object reference in a new
 * {@link com.lantelio.jintegra.Dispatch}, passes it to the add-listener method and
 * assigns it an id.  {@link #fillRefs} hands out the exported ids page by
 * page for each caller.  {@link #releaseObject} removes an id and passes its
 * wrapper to the remove-listener method.
 * 
 * @see com.lantelio.jintegra.Dispatch
 *
 */
final class DispatchRegistry {
    Object getStubIpid() {
        return this.stubIpid;
    }

	Uuid getIid() {
		return this.iid;
	}

	DispatchRegistry(Object target, Method addListenerMethod, Method removeListenerMethod, Class dispatchClz, Object stubIpid,
                     Uuid iid)
            throws NoSuchMethodException {
        this.target = target;
        this.addListenerMethod = addListenerMethod;
        this.removeListenerMethod = removeListenerMethod;
        this.stubIpid = stubIpid;
        this.iid = iid;

        // The cached dispatchClass is the only parameter type looked up, so dispatchClz needs a
        // public one-argument constructor taking it, or NoSuchMethodException is thrown.
        dispatchCtor = dispatchClz.getConstructor(
                dispatchClass == null ? (dispatchClass = loadClass(decode(""))) : dispatchClass);
    }

    DispatchRegistry(Object target, Method addListenerMethod, Method removeListenerMethod, String dispatchName, Object stubIpid,
                     Uuid iid)
            throws ClassNotFoundException, NoSuchMethodException {
        this(target, addListenerMethod, removeListenerMethod, Class.forName(dispatchName + decode("")), stubIpid, iid);
    }

    long exportObject(StdObjRef objRef)
            throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Object[] args = {objRef};
        Dispatch dispatch = (Dispatch) dispatchCtor.newInstance(args);
        // A failed queryInterface is ignored and the wrapper is still registered.
        try {
            dispatch.queryInterface();
        }
        catch (IOException unused) {
        }
        // The args array is reused so the listener receives the wrapper rather than the raw
        // reference.
        args[0] = dispatch;
        Log.log(3, decode("") + addListenerMethod);

        addListenerMethod.invoke(target,
                args);
        {
            // nextId is static, so ids count up across all registries, and one is used only after
            // the listener call succeeds; the first export anywhere gets 1.
            long id = nextId++;
            dispatchesById.put(new Long(id), dispatch);
            Log.logDebug(decode("") + id + decode("") + dispatchesById);
            return id;
        }
    }

    Dispatch releaseObject(long id)
            throws IllegalAccessException, InvocationTargetException {

        Dispatch dispatch;

        // An unknown id gives null, which is still passed to the remove-listener and to
        // Cleaner.release.
        dispatch = (Dispatch) dispatchesById.remove(new Long(id));
        Log.logDebug(decode("") + id + decode("") + dispatchesById);

        Object[] args = {dispatch};
        removeListenerMethod.invoke(target,
                args);

        Cleaner.release(dispatch);

        return dispatch;
    }

    int fillRefs(Object caller, long[] ids, StdObjRef[] objRefs)
            throws IOException {
        final boolean flag = Dispatch.controlFlag;
        // A caller's first call stores an Enumeration over the current keys; later calls continue
        // that same one.
        Enumeration e = (Enumeration) enumerators.get(caller);
        Log.log(3,
                decode("") + caller + decode("") + e);

        int count = dispatchesById.size();
        if (e == null) {
            e = dispatchesById.keys();
            enumerators.put(caller, e);
        }
        int i = 0;
        // With flag false the bound is checked before each element, so at most ids.length entries
        // are filled; five ids with arrays of length 2 return 2, leaving three for later calls.
        boolean checkLimit = !flag;

        while (true) {
            boolean more;
            if (checkLimit) {
                if (i < ids.length) {
                    checkLimit = false;
                    continue;
                }
                // the caller's arrays are full
                Log.log(3, decode("") + caller + decode("") + ids.length + decode(""));
                // Returning before e is exhausted keeps the caller's position for the next page.
                if (!flag)
                    return ids.length;
                more = ids.length != 0;
            } else {
                more = e.hasMoreElements();
            }
            // An exhausted enumerator stays stored, so further calls return 0 until
            // removeEnumerator.
            if (!more) {
                Log.log(3, decode("") + caller + decode("") + i + decode(""));

                return i;
            }

            Long id = (Long) e.nextElement();

            ids[i] = id.longValue();
            // objRefs shares index i with ids, so it must be at least as long.
            objRefs[i] = ((Dispatch) dispatchesById.get(id)).getObjRef();
            i++;
            checkLimit = true;
        }
    }

    void removeEnumerator(Object caller) {
        Log.log(3,
                decode("") + caller + decode(""));

        // The caller's next fillRefs then starts a fresh enumeration from the first key.
        enumerators.remove(caller);
    }

    Hashtable dispatchesById = new Hashtable();
    Hashtable enumerators = new Hashtable();
    static long nextId = 1L;
    Object stubIpid;
    Uuid iid;
    Object target;
    Method addListenerMethod;
    Method removeListenerMethod;
    Constructor dispatchCtor;
    static Class dispatchClass;

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the caching
     * expression in the constructor needs no handler.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * XORs each char with a key char chosen by its index mod 5; applying it twice gives back the
     * input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int count = 0, n = chars.length; count < n; count++) {
            char ch = chars[count];
            chars[count] = (char) (ch ^ ( (count % 5 == 0) ? '&' :
                                         (count%5 == 1) ? 'Y' :
                                         (count %5 == 2) ? '\u0011' :
                                         (count % 5 == 3) ? 's' : 'p'));
        }
        return new String(chars);
    }
}
