/*
 * Wraps a plain bean in ObjectProxy and drives it through IDispatch-style calls. Names are looked
 * up in upper case to get dispatch ids, and performIDispatchInvoke takes the id, the COM invoke
 * flags and Variant arguments. It also checks that the ids are the same for proxies of one class,
 * and that advise and unadvise methods resolve to the bean's add and remove listener pair.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;

import org.junit.Test;

public class ObjectProxyTest {

    /**
     * The bean offers a method with mixed int and short parameters, a read/write property, a
     * by-ref style int[] parameter and a listener pair.
     */
    public static class Account {
        private String owner = "nobody";
        private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

        public int add(int a, short b) {
            return a + b;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public void twice(int[] value) {
            value[0] *= 2;
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            changes.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            changes.removePropertyChangeListener(l);
        }
    }

    @Test
    public void invokeByReflectionCallsMethodsPropertiesAndWritesByRefBack() throws Exception {
        ObjectProxy proxy = new ObjectProxy(new Account(), null);
        int add = proxy.getIdOfName("ADD");
        // Flag 1 is DISPATCH_METHOD. Variant types 3 and 2 are VT_I4 and VT_I2, mapped onto add's
        // int and short, so 40 + 2 gives 42.
        Variant sum = proxy.performIDispatchInvoke(add, 1,
                new Variant[] {new Variant("a", 3, new Integer(40)), new Variant("b", 2, new Short((short) 2))});
        assertEquals(new Integer(42), sum.getVARIANT());

        int owner = proxy.getIdOfName("OWNER");
        // Flag 4 is DISPATCH_PUT. A put returns no Variant, and the later get with flags 3 (method
        // or property get) reads "me" back.
        assertNull(proxy.performIDispatchInvoke(owner, 4, new Variant[] {new Variant("v", 8, "me")}));
        assertEquals("me", proxy.performIDispatchInvoke(owner, 3, new Variant[0]).getVARIANT());

        // 0x4003 is VT_BYREF with VT_I4. The proxy passes the value in as int[] and copies the
        // result back, so 21 becomes 42.
        Variant ref = new Variant("r", 0x4003, new Integer(21));
        proxy.performIDispatchInvoke(proxy.getIdOfName("TWICE"), 1, new Variant[] {ref});
        assertEquals(new Integer(42), ref.getVARIANT());
    }

    @Test
    public void dispIdsAreStablePerClassAndUnknownNamesHaveNone() {
        ObjectProxy a = new ObjectProxy(new Account(), null);
        ObjectProxy b = new ObjectProxy(new Account(), null);
        assertTrue(a.getIdOfName("GETOWNER") > 0);
        assertEquals(a.getIdOfName("GETOWNER"), b.getIdOfName("GETOWNER"));
        // The property OWNER and the method GETOWNER get separate ids.
        assertTrue(a.getIdOfName("OWNER") != a.getIdOfName("GETOWNER"));
        // An unknown name yields -1 rather than an exception.
        assertEquals(-1, a.getIdOfName("NOSUCHMEMBER"));
    }

    @Test
    public void adviseMethodsAreTheJavaBeansListenerPair() {
        ObjectProxy proxy = new ObjectProxy(new Account(), null);
        // The add method is found from the listener interface's class name.
        Method add = proxy.findAdviseMethod(PropertyChangeListener.class.getName(), null);
        assertEquals("addPropertyChangeListener", add.getName());
        // For a class that implements both Runnable and PropertyChangeListener, eventTypeOf leads
        // to the same add method.
        assertSame(add, proxy.findAdviseMethod(null, proxy.eventTypeOf(Stub.class)));
        // The unadvise method is the remove method that pairs with the given add method.
        assertEquals("removePropertyChangeListener", proxy.findUnadviseMethod(add).getName());
        assertNull(proxy.eventTypeOf(null));
    }

    static abstract class Stub implements Runnable, PropertyChangeListener {
    }
}
