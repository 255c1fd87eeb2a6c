/*
 * Serves a Java target to COM callers in two ways. performIDispatchInvoke maps a DISPID to a name
 * in a per-class, sorted table built by namesOf. It then tries public methods, then bean
 * properties, then public fields of that name, converting Variant arguments through toJava and
 * convert. invokeMember runs the member an InterfaceDesc lists for an opnum, on an intermediary
 * registered for that IID when there is one. getIdOfName reads the same cached table, so the
 * DISPIDs it hands out match what performIDispatchInvoke resolves. The event helpers find
 * JavaBeans add and remove listener methods through Introspector.
 */
package com.lantelio.jintegra;

import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

//
// Base of the proxies that serve a Java object to COM clients: dispatches
// IDispatch calls by reflection and vtable calls through an InterfaceDesc.
//
class ObjectProxy
{
   Object target;
   Object threadContext;
   Hashtable connectionPoints = new Hashtable();
   long countZeroTime;
   static long countZeroDelay = 0;
   /**
    * IID to the object that takes invokeMember calls for that interface in place of the target.
    */
   private Hashtable intermediaries = new Hashtable();
   private Object listener;

   // Class -> sorted upper case member names; a DISPID is the index + 1
   private static Hashtable dispatchNames = new Hashtable();

   ObjectProxy(Object target, Object ctx)
   {
      this.target = target;
      this.threadContext = ctx;
      // countZeroTime starts at 0 when a zero count delay is configured and at -1 when it is not.
      countZeroTime = countZeroDelay != 0 ? 0 : -1;
   }

   Object getThreadContext()
   {
      return threadContext;
   }

   // Keeps the listener an advised sink forwards to.
   void setListener(Object listener)
   {
      this.listener = listener;
   }

   // The zero count delay has passed: drop the reference held for it.
   void expire()
   {
      // release does nothing in this class; subclasses such as NativeObjectProxy override it.
      release();
   }

   void release()
   {
   }

   // Calls on the interface iid go to o instead of the target.
   void addIntermediary(Uuid iid, Object o)
   {
      intermediaries.put(iid, o);
   }

   static String interfaceNameOf(Uuid iid)
   {
      InterfaceDesc id = InterfaceDesc.forIid(iid);
      // Falls back to the name InterfaceIds gives for the IID when no InterfaceDesc is registered.
      return id != null ? id.targetClass.getName() : InterfaceIds.nameOf(iid);
   }

   // Loads the generated interface named after the IID, in the target's package,
   // so that its InterfaceDesc registers.
   void loadInterface(Uuid iid)
   {
      if(target == null || InterfaceDesc.forIid(iid) != null) return;
      Class c = target.getClass();
      // The package prefix with its dot, e.g. "a.b." for a.b.C; a class in the default package
      // gives "" because lastIndexOf returns -1.
      String name = c.getName().substring(0, c.getName().lastIndexOf('.') + 1);
      try
      {
         // Initializes the class so that its static setup can register the InterfaceDesc; any
         // failure, a missing class included, is swallowed.
         Class.forName(name + iid.toString().replace('-', '_'), true, c.getClassLoader());
      }
      catch(Throwable t)
      {
         // none: the interface stays unknown
      }
   }

   // The stub class that wraps a COM sink for the named event interface, or null.
   Class findStubClass(String name)
   {
      try
      {
         Class c = Class.forName(name, true, target.getClass().getClassLoader());
         // An interface is not taken as a stub class.
         return c.isInterface() ? null : c;
      }
      catch(Throwable t)
      {
         return null;
      }
   }

   // The event listener interface a stub class implements, or null.
   Class eventTypeOf(Class stubClass)
   {
      if(stubClass == null) return null;
      Class[] interfaces = stubClass.getInterfaces();
      for(int i = 0; i < interfaces.length; i++)
         if(EventListener.class.isAssignableFrom(interfaces[i]))
            return interfaces[i];
      return null;
   }

   // The JavaBeans add-listener method of the target for the event type,
   // or, without a type, for the listener interface of that name.
   Method findAdviseMethod(String name, Class eventType)
   {
      EventSetDescriptor[] events = eventSetsOf(target.getClass());
      for(int i = 0; i < events.length; i++)
      {
         Class type = events[i].getListenerType();
         // With a type, a listener type equal to it or a supertype of it matches; without one, the
         // fully qualified name must be equal. The first descriptor that matches wins.
         if(eventType != null ? type.isAssignableFrom(eventType) : type.getName().equals(name))
            return events[i].getAddListenerMethod();
      }
      return null;
   }

   // The remove-listener method paired with an add-listener method.
   Method findUnadviseMethod(Method adviseMethod)
   {
      if(adviseMethod == null) return null;
      EventSetDescriptor[] events = eventSetsOf(target.getClass());
      for(int i = 0; i < events.length; i++)
         if(adviseMethod.equals(events[i].getAddListenerMethod()))
            return events[i].getRemoveListenerMethod();
      return null;
   }

   private static EventSetDescriptor[] eventSetsOf(Class c)
   {
      try
      {
         return Introspector.getBeanInfo(c).getEventSetDescriptors();
      }
      catch(Exception e)
      {
         // Failed introspection yields no event sets, so the advise and unadvise lookups return
         // null.
         return new EventSetDescriptor[0];
      }
   }

   //==========================================================================
   // IDispatch by reflection
   //
   int getIdOfName(String upperName)
   {
      // A linear scan over upper case names, so callers must upper-case first. With names {BAR,
      // FOO}, BAR is 1 and FOO is 2; -1 means unknown.
      String[] names = namesOf(target.getClass());
      for(int i = 0; i < names.length; i++)
         if(names[i].equals(upperName))
            return i + 1;
      return -1;
   }

   // Public methods and bean properties, in a stable order for each class.
   private static synchronized String[] namesOf(Class c)
   {
      // The cache is shared across threads; this method is synchronized so each class's table is
      // built once.
      String[] names = (String[])dispatchNames.get(c);
      if(names != null) return names;
      Vector v = new Vector();
      Method[] methods = c.getMethods();
      for(int i = 0; i < methods.length; i++)
         addName(v, methods[i].getName());
      PropertyDescriptor[] props = propertiesOf(c);
      for(int i = 0; i < props.length; i++)
         addName(v, props[i].getName());
      Field[] fields = c.getFields();
      for(int i = 0; i < fields.length; i++)
         addName(v, fields[i].getName());
      names = new String[v.size()];
      v.copyInto(names);
      // Sorting makes each DISPID independent of reflection order. Overloads and names shared by
      // methods, properties and fields, compared ignoring case, share one entry.
      java.util.Arrays.sort(names);
      dispatchNames.put(c, names);
      return names;
   }

   private static void addName(Vector v, String name)
   {
      name = name.toUpperCase();
      if(!v.contains(name)) v.addElement(name);
   }

   private static PropertyDescriptor[] propertiesOf(Class c)
   {
      try
      {
         return Introspector.getBeanInfo(c).getPropertyDescriptors();
      }
      catch(Exception e)
      {
         return new PropertyDescriptor[0];
      }
   }

   //
   // Invokes the member dispId on the target. flags: METHOD 1, PROPERTYGET 2,
   // PROPERTYPUT 4, PROPERTYPUTREF 8. args holds the arguments in their positional
   // order; by-reference arguments receive the values the member left in them.
   //
   Variant performIDispatchInvoke(int dispId, long flags, Variant[] args) throws AutomationException
   {
      // DISPID_NEWENUM yields the target's enumeration when _CollectionProxy produces one, else
      // member not found.
      if(dispId == -4) // DISPID_NEWENUM
      {
         try
         {
            Variant en = _CollectionProxy.createVariantEnumeration(target);
            if(en != null) return en;
         }
         catch(java.io.IOException e)
         {
            throw AutomationException.fromThrowable(e);
         }
         throw new AutomationException(2147614723L); // DISP_E_MEMBERNOTFOUND
      }
      String[] names = namesOf(target.getClass());
      if(dispId < 1 || dispId > names.length)
         throw new AutomationException(2147614723L);
      String name = names[dispId - 1];
      int n = args == null ? 0 : args.length;
      // Stays member not found unless a method of the right name and count rejected its arguments;
      // that case reports a type mismatch if nothing later succeeds.
      long error = 2147614723L; // DISP_E_MEMBERNOTFOUND

      // Methods are tried for METHOD and PROPERTYGET alike. The first one in getMethods order
      // whose arguments convert is called.
      if((flags & 3L) != 0)
      {
         Method[] methods = target.getClass().getMethods();
         for(int i = 0; i < methods.length; i++)
            if(methods[i].getName().toUpperCase().equals(name)
               && methods[i].getParameterTypes().length == n)
            {
               Object[] javaArgs = toJava(args, methods[i].getParameterTypes());
               if(javaArgs != null)
                  return call(methods[i], javaArgs, args);
               error = 2147614725L; // DISP_E_TYPEMISMATCH
            }
      }
      PropertyDescriptor[] props = propertiesOf(target.getClass());
      for(int i = 0; i < props.length; i++)
      {
         if(!props[i].getName().toUpperCase().equals(name)) continue;
         // A get with no arguments takes the read method, and a put or putref with one argument
         // takes the write method. Unlike methods, a failed conversion here throws at once.
         Method m = (flags & 2L) != 0 && n == 0 ? props[i].getReadMethod()
            : (flags & 12L) != 0 && n == 1 ? props[i].getWriteMethod() : null;
         if(m == null) continue;
         Object[] javaArgs = toJava(args, m.getParameterTypes());
         if(javaArgs == null) throw new AutomationException(2147614725L); // DISP_E_TYPEMISMATCH
         return call(m, javaArgs, args);
      }
      Field[] fields = target.getClass().getFields();
      for(int i = 0; i < fields.length; i++)
      {
         if(!fields[i].getName().toUpperCase().equals(name)) continue;
         try
         {
            if((flags & 2L) != 0 && n == 0)
               return toVariant(fields[i].get(target));
            // Final fields are never set; such a put falls through to the final error.
            if((flags & 12L) != 0 && n == 1 && !Modifier.isFinal(fields[i].getModifiers()))
            {
               Object[] javaArgs = toJava(args, new Class[]{fields[i].getType()});
               if(javaArgs == null) throw new AutomationException(2147614725L);
               fields[i].set(target, javaArgs[0]);
               return null;
            }
         }
         catch(IllegalAccessException e)
         {
            throw AutomationException.fromThrowable(e);
         }
      }
      throw new AutomationException(error);
   }

   private Variant call(Method m, Object[] javaArgs, Variant[] args) throws AutomationException
   {
      Object result;
      try
      {
         result = m.invoke(target, javaArgs);
      }
      catch(Exception e)
      {
         throw AutomationException.fromThrowable(e);
      }
      // Write the by-reference results back
      Class[] types = m.getParameterTypes();
      for(int i = 0; i < types.length; i++)
         if(isByRef(args[i]) && types[i].isArray())
            args[i].setVARIANT(Array.get(javaArgs[i], 0));
      // A void method gives a null result.
      return m.getReturnType() == Void.TYPE ? null : toVariant(result);
   }

   // Converts the arguments to the parameter types, or returns null if one does not fit.
   // A by-reference argument is passed in a one element array of the parameter's type.
   private static Object[] toJava(Variant[] args, Class[] types)
   {
      Object[] result = new Object[types.length];
      for(int i = 0; i < types.length; i++)
      {
         // A null element converts as null, which fails for a primitive parameter.
         Object value = args[i] == null ? null : args[i].getVARIANT();
         // E.g. a VT_BYREF integer bound to an int[] parameter is passed as a new int[1] holding
         // the converted value.
         boolean byRef = isByRef(args[i]) && types[i].isArray();
         Class type = byRef ? types[i].getComponentType() : types[i];
         Object[] converted = convert(value, type);
         if(converted == null) return null;
         if(byRef)
         {
            result[i] = Array.newInstance(type, 1);
            Array.set(result[i], 0, converted[0]);
         }
         else
            result[i] = converted[0];
      }
      return result;
   }

   private static boolean isByRef(Variant v)
   {
      return v != null && (v.getVT() & 0x4000) != 0; // VT_BYREF
   }

   // Returns {value} converted to type, or null if it cannot be.
   static Object[] convert(Object value, Class type)
   {
      if(value == null)
         return type.isPrimitive() ? null : new Object[]{null};
      if(type.isInstance(value))
         return new Object[]{value};
      // String targets take toString before any numeric rule, so Boolean true becomes "true"
      // rather than -1.
      if(type == String.class)
         return new Object[]{value.toString()};
      if(type.isArray() && value.getClass().isArray())
      {
         try
         {
            return new Object[]{Variant.coerceArray(value, type.getComponentType())};
         }
         catch(Throwable t)
         {
            return null;
         }
      }
      if(value instanceof Character)
         value = new Integer(((Character)value).charValue());
      // For non-boolean targets true becomes -1 and false 0, e.g. true to int gives -1.
      if(value instanceof Boolean && type != Boolean.TYPE && type != Boolean.class)
         value = new Integer(((Boolean)value).booleanValue() ? -1 : 0);
      if(value instanceof String)
      {
         String s = (String)value;
         if(type == Character.TYPE || type == Character.class)
            return s.length() == 1 ? new Object[]{new Character(s.charAt(0))} : null;
         try
         {
            // Strings parse as BigDecimal after trimming, so " 2.9 " becomes 2 for an int (the
            // fraction is dropped) and 2.9 for a double.
            value = new java.math.BigDecimal(s.trim());
         }
         catch(NumberFormatException e)
         {
            return null;
         }
      }
      if(!(value instanceof Number))
         return null;
      Number num = (Number)value;
      if(type == Integer.TYPE || type == Integer.class) return new Object[]{new Integer(num.intValue())};
      if(type == Short.TYPE || type == Short.class) return new Object[]{new Short(num.shortValue())};
      if(type == Byte.TYPE || type == Byte.class) return new Object[]{new Byte(num.byteValue())};
      if(type == Long.TYPE || type == Long.class) return new Object[]{new Long(num.longValue())};
      if(type == Float.TYPE || type == Float.class) return new Object[]{new Float(num.floatValue())};
      if(type == Double.TYPE || type == Double.class) return new Object[]{new Double(num.doubleValue())};
      // Truncates before testing, so 0.5 gives false and -1 gives true.
      if(type == Boolean.TYPE || type == Boolean.class) return new Object[]{new Boolean(num.intValue() != 0)};
      if(type == Character.TYPE || type == Character.class) return new Object[]{new Character((char)num.intValue())};
      if(type == java.math.BigDecimal.class) return new Object[]{new java.math.BigDecimal(num.toString())};
      if(type == Object.class || type == Number.class) return new Object[]{num};
      return null;
   }

   private static Variant toVariant(Object value)
   {
      return value == null ? null : new Variant("", value);
   }

   //==========================================================================
   // vtable calls through an InterfaceDesc
   //
   Object invokeMember(InterfaceDesc idesc, int opnum, Object[] args) throws AutomationException
   {
      // An intermediary registered for this IID receives the call in place of the target.
      Object obj = intermediaries.get(idesc.iid);
      if(obj == null) obj = target;
      MemberDesc md = idesc.getMember(opnum);
      try
      {
         // Resolves the member against the interface's target class when the MemberDesc has none
         // yet.
         if(md.member == null) md.resolve(idesc.targetClass, false);
         if(md.member instanceof Field)
         {
            // A field member gets with no arguments and sets from the first argument otherwise.
            if(args.length == 0) return ((Field)md.member).get(obj);
            ((Field)md.member).set(obj, args[0]);
            return null;
         }
         return ((Method)md.member).invoke(obj, args);
      }
      catch(Exception e)
      {
         // Every failure, including an exception thrown by the member itself, reaches the caller
         // as an AutomationException.
         throw AutomationException.fromThrowable(e);
      }
   }
}
