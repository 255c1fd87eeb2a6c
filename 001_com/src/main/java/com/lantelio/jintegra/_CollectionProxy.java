/*
 * Builds a static descriptor of a collection interface, made of a Uuid, an interface class and
 * five member descriptors, and registers it by its iid when the class is initialised. It also
 * turns arbitrary Java objects into enumerations: findCollectionable tries each handler class in
 * turn, and createVariantEnumeration wraps the first match's enumeration in a Variant. Class
 * lookups go through loadClass, with static cache fields holding the loaded classes.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

public class _CollectionProxy extends Dispatch {

   /**
    * Handlers are tried in this array order, and the first whose canHandle accepts the object
    * wins.
    */
   private static final String[] handlerClassNames = new String[] {
            decodeString(""), decodeString("") 
   };  

   /**
    * Static initialisers run in textual order; the cache fields below have no initializers, so
    * they are null here and keep whatever these ternaries store.
    */
   public static final Class targetClass =
         (_CollectionProxy.targetClassCache == null)
         ? (_CollectionProxy.targetClassCache = loadClass(decodeString(""))) 
         : _CollectionProxy.targetClassCache; 
   /**
    * Each of the five MemberDesc entries pairs an array of classes with its parameter list; the
    * resulting descriptor is registered in the static block that follows.
    */
   static InterfaceDesc interfaceDesc = new InterfaceDesc(
   	new Uuid(decodeString("")),
   	(_CollectionProxy.interfaceClassCache == null)
   	            ? (_CollectionProxy.interfaceClassCache = loadClass(decodeString(""))) 
   	            : _CollectionProxy.interfaceClassCache,
   	null,
      7,
      new MemberDesc[]{
         new MemberDesc(decodeString(""), new Class[]{
               (_CollectionProxy.memberClassCache == null)
               ? (_CollectionProxy.memberClassCache = loadClass(decodeString(""))) 
               : _CollectionProxy.memberClassCache
            }
         , new Param[]{
            new Param(decodeString(""), 16396, 2, 8, null, null), new Param(decodeString(""), 12, 20, 8, null, null)
            }
         )   
         , new MemberDesc(decodeString(""), new Class[]{
               (_CollectionProxy.memberClassCache == null)
               ? (_CollectionProxy.memberClassCache = loadClass(decodeString("")))
               : _CollectionProxy.memberClassCache
            , (_CollectionProxy.memberClassCache == null)
               ? (_CollectionProxy.memberClassCache = loadClass(decodeString("")))
               : _CollectionProxy.memberClassCache                     
            , (_CollectionProxy.memberClassCache == null)
                  ? (_CollectionProxy.memberClassCache = loadClass(decodeString("")))
                  : _CollectionProxy.memberClassCache                                    
            , (_CollectionProxy.memberClassCache == null)
                  ? (_CollectionProxy.memberClassCache = loadClass(decodeString("")))
                  : _CollectionProxy.memberClassCache                                                
            }
         , new Param[]{
            new Param(decodeString(""), 16396, 2, 8, null, null), new Param(decodeString(""), 16396, 10, 8, null, null), new Param(decodeString(""), 16396, 10, 8, null, null), new Param(decodeString(""), 16396, 10, 8, null, null), new Param("", 24, 8, -0x32323233, null, null)
            }
         )  
         , new MemberDesc(decodeString(""), new Class[]{
               }
         , new Param[]{
            new Param(decodeString(""), 3, 20, 8, null, null)
            }
         )   
         , new MemberDesc(decodeString(""), new Class[]{
               (_CollectionProxy.memberClassCache == null)
               ? (_CollectionProxy.memberClassCache = loadClass(decodeString(""))) 
               : _CollectionProxy.memberClassCache
            }
         , new Param[]{
            new Param(decodeString(""), 16396, 2, 8, null, null), new Param("", 24, 8, -0x32323233, null, null)
            }
         )   
         , new MemberDesc(decodeString(""), new Class[]{
               }
         , new Param[]{
            new Param(decodeString(""), 13, 20, 8, null, null)
            }
         )               
         }
   );
   static {
      (InterfaceDesc.descriptorsByIid).put(interfaceDesc.iid, interfaceDesc);
      // The descriptor is put in descriptorsByIid before the iid is registered, so it can be
      // looked up by iid from that point.
      InterfaceDesc.register(interfaceDesc.iid);      
   }      
    
   static Class targetClassCache;
   static Class interfaceClassCache;
   static Class memberClassCache;
   
   /**
    * Returns the first handler that can adapt the given object into
    * a java.util.Enumeration, or null if none can.
    */
   static Collectionable findCollectionable(Object o) {
      // A fresh handler instance is created on each attempt; any Throwable, including a missing
      // class, a failed cast or canHandle throwing, moves on to the next name.
      Collectionable collectionable = null;
      for (int i = 0, l = handlerClassNames.length; i < l; i++) {
         try {
            collectionable = (Collectionable) Class.forName(handlerClassNames[i]).newInstance();
            if (collectionable.canHandle(o))
               return collectionable;
         } catch (Throwable t) {
            //Mopup
         }
      }
      return null;
   }
   
   /**
    * Returns null when no handler accepts the object; otherwise the handler's enumeration is
    * logged at level 3, wrapped in an EnumerationWrapper and placed in a Variant.
    */
   static Variant createVariantEnumeration(Object o) throws IOException
   {
      Collectionable collectionable = findCollectionable(o);
      if (collectionable != null) {
         Enumeration en = collectionable._NewEnum();
         Log.log(3, decodeString("") + o + decodeString("") + en);
         Variant result = new Variant(decodeString("") , 9, new EnumerationWrapper(en));
         return result;
      }
      return null;
   }  
   /* (non-Javadoc)
    * @see com.lantelio.jintegra.Dispatch#getJintegraVersion()
    */
   protected String getJintegraVersion() {
      return ErrorMessages.CONFIG_VERSION;
   }
   
   /**
    * Turns the checked ClassNotFoundException into an Error, so that it can be thrown from the
    * static field initialisers above.
    */
   static Class loadClass(String c) {
      try {
         return Class.forName(c);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }   

   /**
    * Same five-key XOR scheme as the other classes, keyed differently.
    */
   private static String decodeString(String s) {char[] c = s.toCharArray();
   	for (int i = 0, l = c.length; i < l; i++) {
   		switch (i % 5) {
   			case 0: c[i] = (char) (c[i] ^ 26); break;
   			case 1: c[i] = (char) (c[i] ^ 'l'); break;
   			case 2: c[i] = (char) (c[i] ^ 63); break;
   			case 3 : c[i] = (char) (c[i] ^ 127); break;
   			default : c[i] = (char) (c[i] ^ 30); break;
   		}
   	}
   	return new String(c);
   }   
}
