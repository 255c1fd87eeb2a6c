/*
 * Builds COM-facing wrapper output for one Java class per instance. The constructor reflects over
 * the class's public methods and fields and filters them through the shared name mappings and
 * exclusion rules. It queues every referenced type onto Main.classesToAnalyze and splits static
 * final fields into integer constants, string constants and properties. The write methods then
 * emit IDL text for the interface, event source interface, coclass, struct and constants, and
 * generateWrapper writes Java source files named from the formatted iid and eventIid. Static
 * tables map Java types to names and codes, while nextMemberId, nextInterfaceId and dispIds hand
 * out dispatch ids; each writer resets nextInterfaceId before numbering, so IDL and Java output
 * agree.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ComWrapperGenerator
{
  /**
   * When true, construction, member collection and type queueing print trace lines to standard
   * output.
   */
  static boolean debugEnabled = false;
  
  /**
   * Base of dispatch ids for class methods; getDispId adds a counter that starts at 1 and is never
   * reset, so the first class method seen gets hex 60030001.
   */
  static final int memberIdBase = 1610809344;
  /**
   * Base for interface method ids; getDispId adds nextInterfaceId, which each writer resets to 1,
   * so an interface's methods get hex 50030001, 50030002 and so on.
   */
  static final int interfaceIdBase = 1342373888;
  /**
   * Base for property ids: writePropertyEntry adds the field's 1-based position, so the second
   * field prints as 40030002, while the Java dispatch table in generateWrapper adds its running
   * dispatch index plus one.
   */
  static final int propertyIdBase = 1073938432;

  /**
   * Chooses between two Java output shapes in generateWrapper: when true, interface methods get
   * writeMethodStub bodies and a dispatch table is written; when false, slot code is written for
   * each method and field accessor and no dispatch table.
   */
  static boolean emitEvents = true;
  /**
   * Set by the constructor when an interface method is rejected and its name is not in
   * allowedNames; shared by all instances and never cleared in this class.
   */
  static boolean wrappersWillNotCompile = false;
  
  /**
   * Maps member signatures (Member.toString()), plain member names and class strings
   * (Class.toString()) to output names; an empty value marks that member or type as excluded. It
   * starts null, so setNameMappings must run before any instance is built or any name is looked
   * up.
   */
  private static Hashtable nameMappings;
  /**
   * Replaced wholesale by setWrapperCache; the constructor both reads and fills it, so ids survive
   * across runs when the same table is reused.
   */
  private static Hashtable wrapperCache = new Hashtable();

  /**
   * Each id starts as a new Uuid; the constructor replaces the first three with cached values when
   * the class is already in wrapperCache, while coClassId is never cached.
   */
  private Uuid classId = new Uuid();
  private Uuid iid = new Uuid();
  private Uuid eventIid = new Uuid();
  private Uuid coClassId = new Uuid();
  private String shortName;
  private String qualifiedName;
  private boolean abstractFlag;
  /**
   * Lower-cased names of properties already written by writePropertyEntry; reset at each
   * writeIdlInterface call so names differing only in case are written once per interface.
   */
  private Hashtable fieldNames = new Hashtable();
  /**
   * Maps a base member name to the last numeric suffix handed out; shared by saveNameMappings and
   * writeMethodEntry to keep overloaded names distinct.
   */
  private Hashtable nameCounts = new Hashtable();
  /**
   * Accepted public methods in Class.getMethods() order, filled by collectMethod.
   */
  private Vector methods = new Vector();
  /**
   * Public fields written as properties, which includes static final String constants as well as
   * ordinary fields.
   */
  private Vector fields = new Vector();
  /**
   * Static final integral fields whose values fit an int; these are written only by
   * writeIntConstants and are not properties.
   */
  private Vector intConstants = new Vector();
  private Vector stringConstants = new Vector();
  /**
   * idlClassName stays null for abstract types, and getIdlTypeName then falls back to
   * idlInterfaceName.
   */
  private String idlClassName;
  private String idlInterfaceName;
  /**
   * True only for interfaces assignable to comBaseClass; computeNames clears it for every concrete
   * type.
   */
  private boolean hasEventInterface;
  private String typeLibraryName;
  
  boolean initialized = false;
  /**
   * Argument types of single-parameter methods matching the registration name pattern in
   * collectMethod, most recently found first; writeCoclass lists each one's interface.
   */
  private Vector eventTypes = new Vector();
  
  /**
   * Method names skipped when the event source Java file is written.
   */
  private static Vector excludedMethods = new Vector();
  /**
   * Value types that map directly to built-in type names, so queueType never sends them for
   * analysis.
   */
  private static Vector knownTypes = new Vector();
  /**
   * Each of these tables is keyed by Class; lookups for a class that is not an entry return null,
   * and each caller supplies its own fallback.
   */
  private static Hashtable idlTypeNames = new Hashtable();
  private static Hashtable variantTypes = new Hashtable();
  /**
   * Loaded once by loadComBaseClass; computeNames tests source interfaces against it to decide on
   * an event interface.
   */
  private static final Class comBaseClass = loadComBaseClass();
  
  /**
   * returnTypeNames holds only primitives and void, paramTypeNames and byRefTypeNames also the
   * four cached classes, and primitiveNames only the eight primitives.
   */
  private static Hashtable returnTypeNames = new Hashtable();
  private static Hashtable paramTypeNames = new Hashtable();
  private static Hashtable byRefTypeNames = new Hashtable();
  private static Hashtable primitiveNames = new Hashtable();

  /**
   * Interface method names whose rejection by collectMethod does not trigger the will-not-compile
   * warning.
   */
  private static Vector allowedNames = new Vector();
  
  Class sourceClass;
  
  /**
   * Neither counter is reset after class initialisation except nextInterfaceId by the writers, so
   * class-method ids stay unique across all generators in one run.
   */
  static int nextMemberId;
  static int nextInterfaceId;
  /**
   * Maps a base Method to its Integer dispatch id so overrides in subclasses reuse the id of the
   * method they override.
   */
  static Hashtable dispIds;
    
  /**
   * These Class fields are filled lazily by the 'x != null ? x : (x = loadClass(...))' pattern
   * used throughout, so each class is loaded once and then reused.
   */
  static Class stringClass;
  static Class numberClass;
  static Class dateClass;
  static Class superBaseClass;
  static Class comObjectInterface;
  static Class variantClass;
  
  /**
   * Prefix for generated Java names, taken from a system property; empty means no prefix.
   */
  static String userPrefix = "";
  static
  {
    try
    {
      // A missing property leaves the prefix empty; any exception while reading it, such as a
      // security refusal, is ignored the same way.
      String prefix = System.getProperty(decodeString(""));
      if (prefix != null)
        userPrefix = prefix;
    }
    catch (Exception ex)
    {
      // Ignore failures to get the property. 
    }

    // The names registered here make the constructor tolerate rejection of interface methods with
    // these names.
    allowedNames.addElement(decodeString(""));
    allowedNames.addElement(decodeString(""));
    allowedNames.addElement(decodeString(""));
    allowedNames.addElement(decodeString(""));
    allowedNames.addElement(decodeString(""));
    allowedNames.addElement(decodeString(""));
    allowedNames.addElement(decodeString(""));
    
    // loadClass turns a missing class into NoClassDefFoundError, so class initialisation fails if
    // any of these four classes cannot be found.
    knownTypes.addElement(stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))));
    knownTypes.addElement(numberClass != null ? numberClass : (numberClass = loadClass(decodeString(""))));
    knownTypes.addElement(variantClass != null ? variantClass : (variantClass = loadClass(decodeString(""))));
    knownTypes.addElement(dateClass != null ? dateClass : (dateClass = loadClass(decodeString(""))));
    
    // IDL type names for primitives and the four cached classes; getIdlTypeName consults this
    // table before arrays and analysed wrappers.
    idlTypeNames.put(Boolean.TYPE, decodeString(""));
    idlTypeNames.put(Byte.TYPE, decodeString(""));
    idlTypeNames.put(Short.TYPE, decodeString(""));
    idlTypeNames.put(Character.TYPE, decodeString(""));
    idlTypeNames.put(Integer.TYPE, decodeString(""));
    idlTypeNames.put(Long.TYPE, decodeString(""));
    idlTypeNames.put(Float.TYPE, decodeString(""));
    idlTypeNames.put(Double.TYPE, decodeString(""));
    idlTypeNames.put(stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))), decodeString(""));
    idlTypeNames.put(variantClass != null ? variantClass : (variantClass = loadClass(decodeString(""))), decodeString(""));
    idlTypeNames.put(numberClass != null ? numberClass : (numberClass = loadClass(decodeString(""))), decodeString(""));
    idlTypeNames.put(dateClass != null ? dateClass : (dateClass = loadClass(decodeString(""))), decodeString(""));
    
    // Declaration forms used first by getIdlTypeDecl; types missing here fall through to the
    // wrapper or array forms there.
    paramTypeNames.put(Boolean.TYPE, decodeString(""));
    paramTypeNames.put(Byte.TYPE, decodeString(""));
    paramTypeNames.put(Short.TYPE, decodeString(""));
    paramTypeNames.put(Character.TYPE, decodeString(""));
    paramTypeNames.put(Integer.TYPE, decodeString(""));
    paramTypeNames.put(Long.TYPE, decodeString(""));
    paramTypeNames.put(Float.TYPE, decodeString(""));
    paramTypeNames.put(Double.TYPE, decodeString(""));
    paramTypeNames.put(stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))), decodeString(""));
    paramTypeNames.put(variantClass != null ? variantClass : (variantClass = loadClass(decodeString(""))), decodeString(""));
    paramTypeNames.put(numberClass != null ? numberClass : (numberClass = loadClass(decodeString(""))), decodeString(""));
    paramTypeNames.put(dateClass != null ? dateClass : (dateClass = loadClass(decodeString(""))), decodeString(""));
    
    // Type codes read by getIdlParameter, writeStruct and the event writer in generateWrapper,
    // which parses them with Integer.parseInt.
    variantTypes.put(Void.TYPE, decodeString(""));
    variantTypes.put(Boolean.TYPE, decodeString(""));
    variantTypes.put(Byte.TYPE, decodeString(""));
    variantTypes.put(Short.TYPE, "");
    variantTypes.put(Character.TYPE, "");
    variantTypes.put(Integer.TYPE, "");
    variantTypes.put(Long.TYPE, "");
    variantTypes.put(Float.TYPE, "");
    variantTypes.put(Double.TYPE, "");
    variantTypes.put(stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))), "");
    variantTypes.put(variantClass != null ? variantClass : (variantClass = loadClass(decodeString(""))), decodeString(""));
    variantTypes.put(numberClass != null ? numberClass : (numberClass = loadClass(decodeString(""))), "");
    variantTypes.put(dateClass != null ? dateClass : (dateClass = loadClass(decodeString(""))), decodeString(""));

    // Used by writeMethodStub to convert primitive arguments and by getCTypeName; reference types
    // have no entry.
    primitiveNames.put(Boolean.TYPE, decodeString(""));
    primitiveNames.put(Byte.TYPE, decodeString(""));
    primitiveNames.put(Short.TYPE, decodeString(""));
    primitiveNames.put(Character.TYPE, decodeString(""));
    primitiveNames.put(Integer.TYPE, decodeString(""));
    primitiveNames.put(Long.TYPE, decodeString(""));
    primitiveNames.put(Float.TYPE, decodeString(""));
    primitiveNames.put(Double.TYPE, decodeString(""));
    
    // By-reference declaration forms read first by getByRefTypeDecl.
    byRefTypeNames.put(Boolean.TYPE, decodeString(""));
    byRefTypeNames.put(Byte.TYPE, decodeString(""));
    byRefTypeNames.put(Short.TYPE, decodeString(""));
    byRefTypeNames.put(Character.TYPE, decodeString(""));
    byRefTypeNames.put(Integer.TYPE, decodeString(""));
    byRefTypeNames.put(Long.TYPE, decodeString(""));
    byRefTypeNames.put(Float.TYPE, decodeString(""));
    byRefTypeNames.put(Double.TYPE, decodeString(""));
    byRefTypeNames.put(stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))), decodeString(""));
    byRefTypeNames.put(variantClass != null ? variantClass : (variantClass = loadClass(decodeString(""))), decodeString(""));
    byRefTypeNames.put(numberClass != null ? numberClass : (numberClass = loadClass(decodeString(""))), decodeString(""));
    byRefTypeNames.put(dateClass != null ? dateClass : (dateClass = loadClass(decodeString(""))), decodeString(""));
    
    // Return codes for primitives and void; getReturnTypeCode supplies a default for every other
    // type.
    returnTypeNames.put(Boolean.TYPE, decodeString(""));
    returnTypeNames.put(Byte.TYPE, "");
    returnTypeNames.put(Short.TYPE, "");
    returnTypeNames.put(Character.TYPE, "");
    returnTypeNames.put(Integer.TYPE, "");
    returnTypeNames.put(Long.TYPE, "");
    returnTypeNames.put(Float.TYPE, decodeString(""));
    returnTypeNames.put(Double.TYPE, decodeString(""));
    returnTypeNames.put(Void.TYPE, "");

    // Member and interface ids start at one.
    nextMemberId = 1;
    nextInterfaceId = 1;
    // Dispatch ids start empty; getDispId adds entries as methods are first seen.
    dispIds = new Hashtable();
  }
  
  /**
   * Must be called before constructing any generator; the table is shared by all instances and
   * saveNameMappings adds entries to it.
   */
  static void setNameMappings(Hashtable mappings)
  {
    nameMappings = mappings;
  }
  /**
   * Call before constructing the generators whose ids should come from this cache, since the
   * constructor reads it.
   */
  static void setWrapperCache(Hashtable cache)
  {
    wrapperCache = cache;
  }
  
  /**
   * Get the wrapper cache. This hashtable maps the name of a class (its Java
   * name with '$' replaced by '.') to a string array containing the string
   * formatting of the classId, iid, and eventIid.
   * 
   * @return The wrapper cache hashtable.
   */
  static Hashtable getWrapperCache()
  {
    return wrapperCache;
  }
  /**
   * Returns abstractFlag, which is also true for abstract classes and for classes without a public
   * no-argument constructor, not only for Java interfaces.
   */
  public boolean isInterface()
  {
    return abstractFlag;
  }
  public Uuid getIid()
  {
    return iid;
  }
  public String getIdlClassName()
  {
    return idlClassName;
  }
  public String getIdlInterfaceName()
  {
    return idlInterfaceName;
  }
  /**
   * Both getters return the live vectors, so changes made by a caller affect later write calls.
   */
  public Vector getMethods()
  {
    return methods;
  }
  public Vector getFields()
  {
    return fields;
  }
  
  /**
   * Save the new names computed for each method to the nameMappings
   * hashtable
   */
  public void saveNameMappings()
  {
    Enumeration elements = methods.elements();
    while (elements.hasMoreElements())
    {
      Method method = (Method)elements.nextElement();
      // getMemberName reads nameMappings, so methods mapped earlier in this loop already report
      // their new names.
      String name = getMemberName(method);
      Object key = method.toString();
      // An already mapped method keeps its mapping; its name's count is reset to 1 so a later
      // unmapped overload of that name starts numbering at 2.
      if (nameMappings.get(key) != null)
      {
        // We already have a mapping. No need to add it again.
        nameCounts.put(name, new Integer(1));
        continue;
      }
      
      // Example: overloads run() and run(int) with no mappings: the first keeps 'run' with count
      // 1; the second tries 'run2' and takes it if no method currently has that name, leaving
      // count 2.
      Integer index = (Integer)nameCounts.get(name);
      if (index == null)
        nameCounts.put(name, new Integer(1));
      else
      {
        // Find the first numbered name that no method already uses.
        Integer seqnum = new Integer(index.intValue() + 1);
        // Raises the suffix until no method's current name equals the candidate; e.g. if a method
        // is really named run2, the overload becomes run3.
        for (;;)
        {
          String candidate = name + seqnum;
          boolean collision = false;
          Enumeration otherMethods = methods.elements();
          while (otherMethods.hasMoreElements())
          {
            Method checkMethod = (Method)otherMethods.nextElement();
            String otherName = getMemberName(checkMethod);
            if (otherName.equals(candidate))
            {
              collision = true;
              break;
            }
          }
          if (!collision)
            break;
          seqnum = new Integer(seqnum.intValue() + 1);
        }
        // Stores the suffix actually used so the next overload of this name starts after it.
        nameCounts.remove(name);
        nameCounts.put(name, seqnum);
        name = name + seqnum;
      }
      // Every unmapped method gets an entry, even when its name is unchanged, so later lookups by
      // signature return the same name.
      nameMappings.put(key, name);
    }
  }
  
  void printHeader(PrintStream out)
  {
    // One line for the interface, one for the event interface when there is one, and one for the
    // class name only when the type is concrete.
    out.println(decodeString("") + idlInterfaceName + "");
    if (hasEventInterface)
      out.println(decodeString("") + idlInterfaceName + "");
    if (idlClassName != null)
      out.println(decodeString("") + idlClassName + "");
  }
  static String getMemberName(Member member)
  {
    // Lookup order is the full signature key, then the plain name, then the member's own name,
    // with '$' turned into '.' in every result. An empty mapping at either step returns null,
    // which callers take as 'skip this member'.
    String mappedName = (String)nameMappings.get(member + "");
    if (mappedName != null)
    {
      if (mappedName.length() == 0)
        return null;
      return mappedName.replace('$', '.');
    }
    
    // Not mapped by full signature, try the plain member name.
    mappedName = (String)nameMappings.get(member.getName().replace('$', '.'));
    if (mappedName != null)
    {
      if (mappedName.length() == 0)
        return null;
      return mappedName.replace('$', '.');
    }
    return member.getName().replace('$', '.');
  }
  
  void writeConstants(PrintStream out)
  {
    writeIntConstants(out);
    writeStringConstants(out);
  }
  
  void writeIntConstants(PrintStream out)
  {
    // Nothing at all is written when there are no integer constants, so no empty block appears.
    if (intConstants.size() == 0)
      return;
    
    out.println(decodeString("") + idlInterfaceName + decodeString(""));

    // Names already printed; a later constant whose mapped name repeats is skipped, and one mapped
    // to the empty string is skipped too.
    Vector constantsOutput = new Vector();
    Enumeration elements = intConstants.elements();
    while (elements.hasMoreElements())
    {
      Field field = (Field)elements.nextElement();
      try
      {
        String memberName = getMemberName(field);
        if (memberName == null ||
          constantsOutput.indexOf(memberName) != -1)
          continue;
        
        // A static field, so the instance argument is null; collectField only placed fields here
        // after checking the value is integral and within int range.
        Number value = (Number)field.get(null);
        out.println(decodeString("") + idlInterfaceName + "" +
          memberName + decodeString("") + 
          value.longValue() + "" );
        constantsOutput.addElement(memberName);
      }
      catch (Exception ex)
      {
        // A failing constant is reported and skipped; the remaining constants are still written
        // and the block is still closed.
        System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
      }
    }
    out.println(decodeString("") + idlInterfaceName + decodeString(""));
    out.println("");
  }
  
  void writeStringConstants(PrintStream out)
  {
    // Like the integer block, the string block is omitted entirely when there are no string
    // constants.
    if (stringConstants.size() == 0)
      return;
    out.println(decodeString("") + idlInterfaceName + decodeString(""));
    
    Vector constantsOutput = new Vector();
    Enumeration elements = stringConstants.elements();
    while (elements.hasMoreElements())
    {
      Field field = (Field)elements.nextElement();
      try
      {
        String memberName = getMemberName(field);
        if (memberName == null ||
          constantsOutput.indexOf(memberName) != -1)
          continue;
        
        String value = (String)field.get(null);
        String cvalue = "";
        // Tab, form feed, carriage return, newline and backslash are each replaced with an escape
        // text; every other character is copied unchanged.
        char[] chars = value.toCharArray();
        for(int i = 0;i < chars.length;i++)
        {
          switch (chars[i])
          {
            case '\t' :
              cvalue += decodeString(""); 
              break;
        
            case '\f' :
              cvalue += decodeString(""); 
              break;
        
            case '\r' :
              cvalue += decodeString(""); 
              break;
        
            case '\n' :
              cvalue += decodeString(""); 
              break;
        
            case '\\' :
              cvalue += decodeString(""); 
              break;
        
            default :
              cvalue += chars[i];
          } // End switch
        } // End for

        out.println(decodeString("") + shortName + "" +
          memberName + decodeString("") + cvalue + decodeString(""));

        constantsOutput.addElement(memberName);
      }
      catch (Exception ex)
      {
        // A failing constant is reported and skipped while the rest are still written.
        System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
      }
    }
    out.println(decodeString(""));
    out.println("");
  }
  
  void writeStruct(PrintStream javaOut, PrintStream idlOut, String typelibUuid)
  {
    // Writes one struct description to both streams: the Java side gets coClassId, the type
    // library uuid and the source class name, the IDL side one member per field.
    javaOut.println(decodeString(""));
    javaOut.println(decodeString("") + coClassId + decodeString(""));
    javaOut.println(decodeString("") + typelibUuid + decodeString(""));

    javaOut.println(decodeString(""));

    javaOut.println(decodeString(""));
    javaOut.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
    javaOut.println(decodeString(""));
    
    idlOut.println(decodeString(""));
    
    idlOut.println("");
    idlOut.println(decodeString("") + coClassId + "");
    idlOut.println("");
    idlOut.println(decodeString(""));
    idlOut.println("");
    Enumeration elements = fields.elements();
    while (elements.hasMoreElements())
    {
      Field field = (Field)elements.nextElement();
      // variantTypes only has entries for primitives, void and the four cached classes, so fields
      // of any other type, as well as arrays, are left out of both outputs.
      String typeName = (String)variantTypes.get(field.getType());
      // Skip arrays and types without a usable variant code.
      if (field.getType().isArray() || typeName == null ||
        typeName.equals(decodeString("")))
        continue;
      String memberName = getMemberName(field);
      idlOut.println(decodeString("") + getIdlTypeName(field.getType()) + " " + memberName + "");
      String initName = typeName;
      if (initName == null)
        initName = "";
      // The Java side uses the raw field name with '$' replaced, while the IDL side uses the
      // mapped member name.
      javaOut.println(decodeString("") + field.getName().replace('$', '.') + decodeString("") + initName + decodeString(""));
    }
    javaOut.println(decodeString(""));
    idlOut.println(decodeString("") + idlClassName + decodeString(""));
  }
  
  void writeIdlInterface(PrintStream out)
  {
    out.println("");
    out.println(decodeString(""));
    out.println(decodeString("") + iid + decodeString(""));
    out.println(decodeString("") + qualifiedName + decodeString(""));
    out.println(decodeString(""));
    out.println(decodeString(""));
    out.println("");
    out.println(decodeString("") + idlInterfaceName + decodeString(""));
    // Two names are seeded with count 1, so a method with either name is written with the suffix 2
    // by writeMethodEntry.
    nameCounts.put(decodeString(""), new Integer(1));
    nameCounts.put(decodeString(""), new Integer(1));
    int seqNo = 1;
    // Restarts interface ids so this interface's methods get interfaceIdBase + 1 onward, matching
    // the dispatch table generateWrapper writes after its own reset.
    nextInterfaceId = 1;
    
    // First write out all method entries
    Enumeration elements = methods.elements();
    while (elements.hasMoreElements())
    {
      Method method = (Method)elements.nextElement();
      int dispId = getDispId(method);
      writeMethodEntry(out, method, dispId);
    }
    
    // Now all properties
    fieldNames = new Hashtable();
    elements = fields.elements();
    while (elements.hasMoreElements())
    {
      Field field = (Field)elements.nextElement();
      // seqNo advances even when writePropertyEntry skips a duplicate name, so each property id
      // stays tied to the field's 1-based position in fields.
      writePropertyEntry(out, field, seqNo);
      seqNo++;
    }
    
    out.println(decodeString(""));
    if (hasEventInterface)
    {
      // Write the source interface.
      out.println("");
      out.println(decodeString("") + eventIid + decodeString(""));
      out.println(decodeString("") + qualifiedName + decodeString(""));
      out.println("");
      out.println(decodeString("") + idlInterfaceName + decodeString(""));
      out.println(decodeString(""));
      out.println(decodeString(""));
      
      // A fresh name table and id counter make the source interface repeat the names and ids of
      // the main interface for the same methods.
      nameCounts = new Hashtable();
      nameCounts.put(decodeString(""), new Integer(1));
      nameCounts.put(decodeString(""), new Integer(1));
      nextInterfaceId = 1;
      elements = methods.elements();
      while (elements.hasMoreElements())
      {
        Method method = (Method)elements.nextElement();
        int dispId = getDispId(method);
        writeMethodEntry(out, method, dispId);
      }
      out.println(decodeString(""));
    }
  }

  void writeCoclass(PrintStream out)
  {
    // if this class is abstract, it can't be instantiated, so
    // it shouldn't be specified as a coclass.
    if (abstractFlag)
    {
      // Interfaces, abstract classes and classes without a public no-argument constructor all take
      // this path and produce no coclass.
      out.println("");
      return;
    }
      
    out.println("");
    out.println(decodeString("") + classId + decodeString(""));
    out.println(decodeString("") + qualifiedName + decodeString(""));
    out.println("");
    out.println(decodeString("") + idlClassName + decodeString(""));
    // Provide the default interface
    out.println(decodeString("") + idlInterfaceName + "");
    // Provide the event interfaces, if any
    Enumeration elements = eventTypes.elements();
    while (elements.hasMoreElements())
    {
      Class clazz = (Class)elements.nextElement();
      // Each recorded event type must already have a generator in Main.classesAnalyzed;
      // collectMethod queued it for analysis, and if none is found the whole write fails with a
      // RuntimeException.
      ComWrapperGenerator eventWrapper = (ComWrapperGenerator)Main.classesAnalyzed.get(clazz);
      if (eventWrapper == null)
      {
        throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, clazz));
      }
      
      out.println(decodeString("") + eventWrapper.idlInterfaceName + "");
    }

    out.println(decodeString(""));
    out.println("");
  }

  void writePropertyEntry(PrintStream out,
    Field field,
    int seqNo)
  {
    String fieldName = field.toString();
    // Signatures longer than 200 characters are cut to 200 and given a fixed suffix before being
    // written.
    if (fieldName.length() > 200)
    {
      fieldName = fieldName.substring(0, 200) + decodeString("");
    }

    String name = getMemberName(field);
    // Duplicates are detected case-insensitively, so 'Value' after 'value' is skipped completely,
    // with no getter or setter entry.
    String convertedName = name.toLowerCase();
    if (fieldNames.get(convertedName) != null)
    {
      return;
    }
    fieldNames.put(convertedName, new Integer(1));
    
    // Getter entry; its id is propertyIdBase + seqNo in hex, e.g. seqNo 3 prints 40030003.
    out.println(decodeString("") + 
      Integer.toHexString(propertyIdBase + seqNo) + decodeString("") +
      fieldName + decodeString(""));
    out.println(decodeString("") +
      name + decodeString("") + getIdlTypeName(field.getType()) + decodeString(""));
    out.println("");
    // Final fields get only the getter; other fields get a second entry with the same id, and
    // wrappable reference types a third.
    if (!Modifier.isFinal(field.getModifiers()))
    {
      out.println(decodeString("") + 
        Integer.toHexString(propertyIdBase + seqNo) + decodeString("") + 
        fieldName + decodeString(""));
      out.println(decodeString("") +
        name + decodeString("") + getIdlTypeName(field.getType()) + decodeString(""));
      out.println("");
      
      if (isWrappableType(field.getType()))
      {
        out.println(decodeString("") + 
          Integer.toHexString(propertyIdBase + seqNo) + decodeString("") + 
          fieldName + decodeString(""));
        out.println(decodeString("") +
          name + decodeString("") + getIdlTypeName(field.getType()) + decodeString(""));
        out.println("");
      }
    }
  }

  void writeMethodEntry(PrintStream out,
    Method method,
    int dispId)
  {
    String methodName = method.toString();
    // Long signatures are truncated to 200 characters plus a suffix, as in writePropertyEntry.
    if (methodName.length() > 200)
    {
      methodName = methodName.substring(0, 200) + decodeString("");
    }
    // The dispatch id is printed in hex, e.g. the first interface method after a reset prints
    // 50030001.
    out.println(decodeString("") + 
      Integer.toHexString(dispId) + decodeString("") + 
      methodName + decodeString(""));
          
    String base = getMemberName(method);
    // With Main.mapAll set, the mapped name is written as is and no suffix is added here.
    if (!Main.mapAll)
    {
      Integer index = (Integer)nameCounts.get(base);
      if (index == null)
      {
        nameCounts.put(base, new Integer(1));
      }
      else
      {
        // Example: the third method whose base name is 'get' moves the count to 3 and is written
        // as 'get3'.
        Integer seqnum = new Integer(index.intValue() + 1);
        nameCounts.remove(base);
        nameCounts.put(base, seqnum);
        base = base + seqnum;
      }
    }
    
    String methodNamePart = decodeString("") + base + "";
    out.print(methodNamePart);
    // Continuation lines are indented by the width of the name part so every parameter lines up
    // under the first.
    String spaces = "";
    for (int i = 0;i < methodNamePart.length();i++)
      spaces += " ";
                  
    Class[] types = method.getParameterTypes();
    for (int i = 0;i < types.length;i++)
    {
      if (i != 0)
      {
        out.println("");
        out.print(spaces);
      }
      // Parameters are named by position counted from 1.
      out.print(decodeString("") + getIdlTypeName(types[i]) + decodeString("") + (i + 1));
    }
    
    Class returnType = method.getReturnType();
    // A non-void return is written as one more item after the parameters, on its own line when
    // parameters precede it.
    if (returnType != Void.TYPE)
    {
      if (types.length != 0)
      {
        out.println("");
        out.print(spaces);
      }
      out.print(decodeString("") + getIdlTypeName(returnType) + decodeString(""));
    }
    out.println(decodeString(""));
    out.println("");
  }
  
  private boolean isWrappableType(Class clazz)
  {
    // True for any reference type except arrays and the cached string, number and date classes;
    // the variant class therefore counts as wrappable.
    return (!clazz.isPrimitive() && !clazz.isArray() &&
      clazz != (stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))))&&
      clazz != (numberClass != null ? numberClass : (numberClass = loadClass(decodeString(""))))&&
      clazz != (dateClass != null ? dateClass : (dateClass = loadClass(decodeString("")))));
  }
    
  private String getIdlTypeName(Class clazz)
  {
    // Order: built-in table, then one fixed name for every array type, then the analysed wrapper's
    // class name, or its interface name when the wrapper is abstract. A type that was never
    // analysed raises a RuntimeException.
    String name = (String)idlTypeNames.get(clazz);
    if (name != null)
      return name;
      
    if (clazz.isArray())
      return decodeString("");
   
    ComWrapperGenerator generator = (ComWrapperGenerator)Main.classesAnalyzed.get(clazz);
    if (generator == null)
      throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, clazz));
    return (generator.idlClassName != null ? generator.idlClassName : generator.idlInterfaceName) + "";
  }
  
  static String formatUuid(Uuid iid)
  {
    // Overwrites the characters at offsets 11, 16, 21 and 26 of the prefixed uuid text with
    // underscores; generateWrapper uses the result as the base of its output file names, so these
    // offsets assume the prefix length.
    StringBuffer iidString = new StringBuffer(decodeString("") + iid);
    iidString.setCharAt(11, '_');
    iidString.setCharAt(16, '_');
    iidString.setCharAt(21, '_');
    iidString.setCharAt(26, '_');
    return iidString.toString();
  }
    
  void writeMethodSignature(Method method,
    int offs,
    PrintStream out)
  {
    // Each parameter is written as an input (direction code 2) named by its 0-based index, then
    // the return value as an output, direction 8 for void and 20 otherwise, all through
    // getIdlParameter.
    out.println(decodeString(""));
    Class[] inputParameters = method.getParameterTypes();

    for (int i = 0;i < inputParameters.length;i++)
    {
      out.print(decodeString(""));
      out.print(getIdlParameter(inputParameters[i],
        decodeString("") + i, false));
      out.println(decodeString(""));
    }

    Class returnType = method.getReturnType();
    out.print(decodeString(""));
    out.print(getIdlParameter(returnType, decodeString(""), true));
    out.println("");
    out.println(decodeString(""));
  }
    
  void writeMethodStub(Method method, int offs, PrintStream out)
  {
    Class returnType = method.getReturnType();
    // A non-void method declares its result using getTypeName and the code from getReturnTypeCode;
    // the extra line depends on GenNetClassLoader.flowFlag.
    if (returnType != Void.TYPE)
    {
      out.println(decodeString("") +
        getTypeName(returnType) + decodeString("") +
        getReturnTypeCode(returnType) + decodeString(""));
      if (GenNetClassLoader.flowFlag)
        out.println(decodeString(""));
    }
    else
      out.println(decodeString(""));
    
    Class[] inputParameters = method.getParameterTypes();
    out.print(decodeString(""));
    
    for (int i = 0;i < inputParameters.length;i++)
    {
      // Primitive arguments are wrapped using their primitiveNames entry, while reference
      // arguments are passed by their 0-based index alone.
      if (inputParameters[i].isPrimitive())
      {
        out.print(decodeString("") + primitiveNames.get(inputParameters[i]) + decodeString("") +
          i + decodeString(""));
      }
      else
      {
        out.print("" + i + decodeString(""));
      }
    }
    out.println(decodeString(""));

    out.println(decodeString(""));
    // offs is the slot number, methodIndex + 7 as computed in generateWrapper.
    out.println(decodeString("") + 
      method.getName().replace('$', '.') + decodeString("") + offs + decodeString(""));
    out.println(decodeString(""));
    out.println(decodeString("") +
      Messages.UNEXPECTED_EXCEPTION_TEXT + decodeString(""));
    out.println(decodeString(""));
    
    // The result is returned only for non-void methods, cast with getTypeName.
    if (returnType != Void.TYPE)
      out.println(decodeString("") + getTypeName(returnType) + decodeString(""));
  }

  static boolean isComObject(Class clazz)
  {
    // Report classes generated by com2java.
    if (clazz.toString().indexOf(decodeString("")) != -1)
    {
      System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, clazz));
    }
    
    // A class counts when its direct superclass is superBaseClass or when comObjectInterface is
    // assignable from it; only the second test prints the extra diagnostic.
    if (!clazz.isInterface())
    {
      if (clazz.getSuperclass() == 
        (superBaseClass != null ?
         superBaseClass : 
         (superBaseClass = loadClass(decodeString("")))))
        return true;
      
      if (!(comObjectInterface != null ?
        comObjectInterface : 
        (comObjectInterface = loadClass(decodeString(""))))
        .isAssignableFrom(clazz))
        return false;
      
      if (clazz.toString().indexOf(decodeString("")) != -1)
        System.out.println(Messages.YES);
      return true;
    }
      
    
    try
    {
      // Interfaces are recognised by the type of a marker field.
      if (clazz.toString().indexOf(decodeString("")) != -1)
      {
        Class fieldType = clazz.getField(decodeString("")).getType();
        System.out.println("" + 
          (fieldType == (stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))))));
      }
      return clazz.getField(decodeString("")).getType() ==
        (stringClass != null ? stringClass : (stringClass = loadClass(decodeString("")))); 
    }
    catch (Throwable ex)
    {
      // It doesn't have the field, so it's not a COM object.
      return false;
    }
  }
  
  void generateWrapper(TextField progressMessage, String targetdirpath)  throws IOException
  {
    // No need to generate a wrapper class for an existing COM object.
    if (isComObject(sourceClass))
      return;
    
    // Progress goes to the text field when one is given, echoed to standard output if
    // GenNetClassLoader.flowFlag is set; without a field it goes straight to standard output.
    if (progressMessage != null)
    {
      progressMessage.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
      if (GenNetClassLoader.flowFlag)
        System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
    }
    else
      System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
      
    boolean isInterface = sourceClass.isInterface();
  
    // File names derive from the formatted iid, so iids reused from wrapperCache also keep file
    // names stable across runs.
    String fullNameString = formatUuid(iid)  + decodeString("");
    String fullJavaString = fullNameString + decodeString("");
    
    File javaOutPath = new File(targetdirpath, fullJavaString);
    // Opened before the try so the finally block always has a stream to close; an IOException
    // while opening propagates to the caller.
    PrintStream javaOut = new PrintStream(new FileOutputStream(javaOutPath));
    
    try
    {
    if (!userPrefix.equals(""))
      javaOut.println(decodeString("")+userPrefix+ "");

    javaOut.println(decodeString(""));

    javaOut.print(decodeString("") + fullNameString + 
      decodeString(""));
    if (isInterface)
      javaOut.print(decodeString("") + sourceClass.getName().replace('$', '.'));
    javaOut.println(decodeString(""));
    
    javaOut.println(decodeString("") + 
      sourceClass.getName().replace('$', '.') + decodeString(""));
    javaOut.println("");
      
    javaOut.println(decodeString("") +
      Version.getVersion() + decodeString(""));
    javaOut.println("");

    // Only Java interfaces get this iid block before the method code.
    if (isInterface)
    {
      javaOut.println(decodeString("") + fullNameString +
        decodeString(""));
      javaOut.println(decodeString("") + iid +
        decodeString(""));
      javaOut.println(decodeString(""));
      javaOut.println("");
    }
    
    // Signatures already emitted for an interface, in 'name(params)' form.
    Vector methodsMapped = new Vector();
    // Counts every method and field accessor in order; the emitted slot number is methodIndex + 7,
    // so the first method uses slot 7 and the third slot 9.
    int methodIndex = 0;
    
    Enumeration elements = methods.elements();
    while (elements.hasMoreElements())
    {
      Method method = (Method)elements.nextElement();
      Class[] inputParams = method.getParameterTypes();
      Class returnType = method.getReturnType();
      // Without event support, every method of classes and interfaces alike gets slot code
      // numbered methodIndex + 7.
      if (!emitEvents)
      {
        javaOut.print(decodeString("") +
          (methodIndex + 7) + decodeString(""));
        javaOut.println(decodeString("") +
          sourceClass.getName().replace('$', '.') + decodeString(""));
        for (int i = 0;i < inputParams.length;i++)
        {
          javaOut.print(decodeString("") + getTypeName(inputParams[i]) +
            decodeString("") + i + decodeString(""));
          javaOut.println(getIdlTypeDecl(inputParams[i], "" + i) + "");
        }
        javaOut.println(decodeString(""));
        if (returnType != Void.TYPE)
          javaOut.println(decodeString("") + getTypeName(returnType) +
            decodeString("") + getReturnTypeCode(returnType) + "");
        javaOut.println(decodeString(""));
        if (returnType != Void.TYPE)
        {
          javaOut.print(decodeString(""));
          if (GenNetClassLoader.flowFlag)
            javaOut.print(decodeString(""));
        }
        else
          javaOut.print(decodeString(""));
        javaOut.print(decodeString("") +
          method.getName().replace('$', '.') + "");
        for (int i = 0;i < inputParams.length;i++)
        {
          if (i != 0)
            javaOut.print(decodeString(""));
          javaOut.print("" + i);
        }
        javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
        if (returnType != Void.TYPE)
          javaOut.println(decodeString("") +
            getByRefTypeDecl(returnType, decodeString("")) + "");
        javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
      }
      
      // Classes only consume an index here; the remaining method code is written for interfaces
      // only.
      if (!isInterface)
      {
        methodIndex++;
        continue;
      }
      
      // Emit each distinct signature only once.
      String fullMethodSig = method.toString();
      String nameAndArgs = fullMethodSig.substring(fullMethodSig.indexOf(method.getName().replace('$', '.')));
      String signature = nameAndArgs.substring(0, nameAndArgs.indexOf(')') + 1);
      // A repeated name and parameter list is written once but still uses up an index, so later
      // slot numbers stay aligned with positions in methods.
      if (methodsMapped.contains(signature))
      {
        methodIndex++;
        continue;
      }
      methodsMapped.addElement(signature);
      String argListSig = fullMethodSig.substring(fullMethodSig.indexOf(')'));
      javaOut.print(decodeString("") + getTypeName(returnType) + " " +
        method.getName().replace('$', '.') + "");
      for (int i = 0;i < inputParams.length;i++)
      {
        if (i != 0)
          javaOut.print(decodeString(""));
        javaOut.print(getTypeName(inputParams[i]) + decodeString("") + i);
      }
      // argListSig restores the closing parenthesis and any throws clause taken from the reflected
      // signature.
      javaOut.println(argListSig + decodeString(""));
      if (emitEvents)
      {
        // With event support, the body is a stub from writeMethodStub using the same slot number.
        writeMethodStub(method, methodIndex + 7, javaOut);
      }
      else
      {
        javaOut.println(decodeString(""));
        javaOut.println(decodeString("") +
          method.getName().replace('$', '.') + decodeString(""));
        for (int i = 0;i < inputParams.length;i++)
        {
          javaOut.println(decodeString("") +
            getByRefTypeDecl(inputParams[i], "" + i) + "");
        }
        javaOut.println(decodeString("") +
          method.getName().replace('$', '.') + decodeString("") +
          (methodIndex + 7) + decodeString(""));
        if (returnType != Void.TYPE)
        {
          javaOut.print(decodeString("") +
            getTypeName(returnType) + decodeString(""));
          javaOut.println(getIdlTypeDecl(returnType, decodeString("")) + "");
        }
        javaOut.println(decodeString(""));
        if (returnType != Void.TYPE)
          javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
      }
      javaOut.println(decodeString(""));
      methodIndex++;
    }
    
    // Each field uses one slot for reading, one more when it is not final and a third when its
    // type is wrappable, mirroring writePropertyEntry; with emitEvents set the loop writes
    // nothing.
    Enumeration fieldElements = fields.elements();
    while (fieldElements.hasMoreElements())
    {
      Field field = (Field)fieldElements.nextElement();
      if (emitEvents)
        continue;
      javaOut.print(decodeString("") +
        (methodIndex + 7) + decodeString(""));
      javaOut.println(decodeString("") +
        sourceClass.getName().replace('$', '.') + decodeString(""));
      javaOut.println(decodeString("") +
        getByRefTypeDecl(field.getType(), decodeString("") +
        field.getName().replace('$', '.')) + "");
      javaOut.println(decodeString(""));
      javaOut.println(decodeString(""));
      methodIndex++;

      if (Modifier.isFinal(field.getModifiers()))
        continue;
      javaOut.print(decodeString("") +
        (methodIndex + 7) + decodeString(""));
      javaOut.println(decodeString("") +
        sourceClass.getName().replace('$', '.') + decodeString(""));
      javaOut.println(decodeString("") +
        field.getName().replace('$', '.') + decodeString("") +
        getIdlTypeDecl(field.getType(), field.getName().replace('$', '.')) + "");
      javaOut.println(decodeString(""));
      javaOut.println(decodeString(""));
      
      methodIndex++;
      if (!isWrappableType(field.getType()))
        continue;

      javaOut.print(decodeString("") +
        (methodIndex + 7) + decodeString(""));
      javaOut.println(decodeString("") +
        sourceClass.getName().replace('$', '.') + decodeString(""));
      javaOut.println(decodeString("") +
        field.getName().replace('$', '.') + decodeString("") +
        getIdlTypeDecl(field.getType(), field.getName().replace('$', '.')) + "");
      javaOut.println(decodeString(""));
      javaOut.println(decodeString(""));
      methodIndex++;
    }
    
    if (emitEvents)
    {
      javaOut.println(decodeString(""));
      // The prefix is joined to the class name only when a user prefix was given.
      String prefix = userPrefix.equals("") ? "" : userPrefix + "";
      javaOut.println(decodeString("") +
        iid + decodeString("") + prefix + fullNameString +
        decodeString(""));
      // dispatchIndex counts methods in the same order as methodIndex, so the slot passed to
      // writeMethodSignature matches the stub's slot.
      int dispatchIndex = 0;
      // Reset so interface dispatch ids here match those that writeIdlInterface wrote for the same
      // methods.
      nextInterfaceId = 1;
      
      Enumeration dispatchMethods = methods.elements();
      while (dispatchMethods.hasMoreElements())
      {
        Method method = (Method)dispatchMethods.nextElement();
        javaOut.println(decodeString("") +   
          method.getName().replace('$', '.') + decodeString(""));
        javaOut.println(decodeString("") +
          Integer.toHexString(getDispId(method)) + "");
        javaOut.print(decodeString(""));
        
        Class[] inputParams = method.getParameterTypes();
        for (int i = 0;i < inputParams.length;i++)
        {
          // Parameter types are listed in their C-style form from getCTypeName.
          javaOut.print(getCTypeName(inputParams[i]) + decodeString(""));
        }
        javaOut.println(decodeString(""));
        writeMethodSignature(method, dispatchIndex + 7, javaOut);
        dispatchIndex++;
      }
      
      Enumeration dispatchFields = fields.elements();
      while (dispatchFields.hasMoreElements())
      {
        Field field = (Field)dispatchFields.nextElement();
        javaOut.println(decodeString("") +
          field.getName().replace('$', '.') + decodeString(""));
        // Field ids continue after the methods: with two methods, the first field's getter is
        // propertyIdBase + 3, hex 40030003, and its setter 40030004.
        javaOut.println(decodeString("") +
          Integer.toHexString(propertyIdBase + dispatchIndex + 1) + "");
        javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
        javaOut.print(decodeString(""));
        javaOut.print(getIdlParameter(field.getType(), decodeString(""), true));
        javaOut.println(decodeString(""));
        dispatchIndex++;
        
        // Final fields get only the getter entry, as in writePropertyEntry.
        if (Modifier.isFinal(field.getModifiers()))
          continue;
        javaOut.println(decodeString("") +
          field.getName().replace('$', '.') + decodeString(""));
        javaOut.println(decodeString("") +
          Integer.toHexString(propertyIdBase + dispatchIndex + 1) + "");
        javaOut.println(decodeString("") +
          getCTypeName(field.getType()) + decodeString(""));
        javaOut.println(decodeString(""));
        javaOut.print(decodeString(""));
        javaOut.print(getIdlParameter(field.getType(), decodeString(""), false));
        javaOut.println(decodeString(""));
        javaOut.print(decodeString(""));
        // The setter's result is described as a void output.
        javaOut.print(getIdlParameter(Void.TYPE, decodeString(""), true));
        javaOut.println(decodeString(""));
        dispatchIndex++;
        
        // Only wrappable reference types get the third entry, sharing the same rule as the
        // property and slot code above.
        if (!isWrappableType(field.getType()))
          continue;
        javaOut.println(decodeString("") +
          field.getName().replace('$', '.') + decodeString(""));
        javaOut.println(decodeString("") +
          Integer.toHexString(propertyIdBase + dispatchIndex + 1) + "");
        javaOut.println(decodeString("") +
          getCTypeName(field.getType()) + decodeString(""));
        javaOut.println(decodeString(""));
        javaOut.print(decodeString(""));
        javaOut.print(getIdlParameter(field.getType(), decodeString(""), false));
        javaOut.println(decodeString(""));
        javaOut.println(decodeString(""));
        javaOut.print(getIdlParameter(Void.TYPE, decodeString(""), true));
        javaOut.println(decodeString(""));
        dispatchIndex++;
      }
      javaOut.println(decodeString(""));
      javaOut.println(decodeString(""));
    }
    
    javaOut.println("");

    if (hasEventInterface)
    {
      String eventJavaFilename = formatUuid(eventIid) +
        decodeString("");
      String eventJavaString = eventJavaFilename + decodeString("");
      File eventJavaOutPath = new File(targetdirpath, eventJavaString);
      // Closed in its own finally inside the outer one, so both files are closed even if writing
      // fails part way.
      PrintStream eventJavaOut = new PrintStream(new FileOutputStream(eventJavaOutPath));
      
      try
      {
      if (!userPrefix.equals(""))
        eventJavaOut.println(decodeString("")+userPrefix+ "");

      eventJavaOut.println(decodeString(""));
      eventJavaOut.println(decodeString("") + 
        eventJavaFilename + 
        decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
      eventJavaOut.println(decodeString("") +
        sourceClass.getName().replace('$', '.') + decodeString(""));
      eventJavaOut.println("");
      eventJavaOut.println("");

      eventJavaOut.println(decodeString("") +
        Version.getVersion() + decodeString(""));
      eventJavaOut.println("");
      eventJavaOut.println(decodeString("") + 
        eventJavaFilename + decodeString(""));
      eventJavaOut.println(decodeString("") + 
        eventIid + decodeString(""));
      eventJavaOut.println(decodeString(""));
      
      eventJavaOut.println("");
      // Uses every public method of the source class, not the filtered methods vector, skipping
      // only names in excludedMethods.
      Method[] eventMethods = sourceClass.getMethods();
      // Restarts the interface counter so event method ids begin again at interfaceIdBase + 1.
      nextInterfaceId = 1;
      for (int i = 0;i < eventMethods.length;i++)
      {
        String name = eventMethods[i].getName().replace('$', '.');
        if (excludedMethods.contains(name))
          continue;
        String fullMethodSig = eventMethods[i].toString();
        String argListSig = fullMethodSig.substring(fullMethodSig.indexOf(')'));
      
        Class[] parameterTypes = eventMethods[i].getParameterTypes();
        // Methods returning a value are reported on standard error and written with a body built
        // around Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC; no dispatch code or id is
        // produced for them.
        if (eventMethods[i].getReturnType() != Void.TYPE)
        {
          System.err.println(Messages.translate(Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD,
            fullMethodSig));
          eventJavaOut.print(decodeString("") +
            getTypeName(eventMethods[i].getReturnType()) + " " + 
            eventMethods[i].getName().replace('$', '.') + "");
          for (int j = 0;j < parameterTypes.length;j++)
          {
            if (j != 0)
              eventJavaOut.print(decodeString(""));
            eventJavaOut.print(getTypeName(parameterTypes[j]) + decodeString("") + j);
          }
          eventJavaOut.println(argListSig + decodeString(""));
          eventJavaOut.println(decodeString("") +
            Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC + decodeString(""));
          eventJavaOut.println(decodeString(""));
          continue;
        }
        eventJavaOut.print(decodeString("") +
          name + "");
        // Parameters are numbered from 1 here, unlike the 0-based names in the interface wrapper.
        for (int j = 0;j < parameterTypes.length;j++)
        {
          eventJavaOut.print(getJavaTypeName(parameterTypes[j])
            + decodeString("") + (j + 1));
          if (j != parameterTypes.length - 1)
            eventJavaOut.print("");
        }   
        
        eventJavaOut.println(argListSig + decodeString(""));
        eventJavaOut.println(decodeString(""));

        eventJavaOut.print(decodeString(""));
        for (int j = 0;j < parameterTypes.length;j++)
        {
          Class baseType;
          if (parameterTypes[j].isArray())
          {
            baseType = parameterTypes[j].getComponentType();
          }
          else
            baseType = parameterTypes[j];
        
          // A type with no code defaults to 9; arrays use the component's code plus 8192, so an
          // array of an unknown component type gives 8201.
          String typeCode = (String)variantTypes.get(baseType);
          int tcode = typeCode == null ? 9 : Integer.parseInt(typeCode);
          if (parameterTypes[j].isArray())
          {
            eventJavaOut.print(decodeString("") +
              (j + 1) + decodeString("") + 
              (tcode + 8192) + decodeString("") + 
              getJavaTypeName(parameterTypes[j]) + 
              decodeString("") + 
              (j + 1) + decodeString(""));
          }
          else
          {
            eventJavaOut.print(decodeString("") +
              (j + 1) + decodeString("") + tcode + decodeString("") + (j + 1) + 
              decodeString(""));
          }
        }
        
        eventJavaOut.println(decodeString(""));
        // getDispId assigns the next interface id to each void method, so skipped non-void methods
        // leave no gaps in the numbering.
        eventJavaOut.println(decodeString("") +
          name + decodeString("") + getDispId(eventMethods[i]) +
          decodeString(""));
        eventJavaOut.println(decodeString(""));
        eventJavaOut.println(decodeString(""));
        eventJavaOut.println(decodeString(""));
        eventJavaOut.println(decodeString(""));

        eventJavaOut.println("");
      }
      eventJavaOut.println("");
      }
      finally
      {
        eventJavaOut.close();
      }
    }
    }
    finally
    {
      javaOut.close();
    }
    
  }

  String getJavaTypeName(Class type)
  {
    // Arrays strip one level and add an array suffix; other types give their dotted names, e.g.
    // Outer$Inner becomes Outer.Inner.
    if (type.isArray())
    {
      Class component = type.getComponentType();
      return component.getName().replace('$', '.') + decodeString("");
    }
		return type.getName().replace('$', '.');
  }
  
  private static Class loadComBaseClass()
  {
    // Any exception while loading yields null instead of failing class initialisation.
    try
    {
      return Class.forName(decodeString(""));
    }
    catch (Exception ex)
    {
    }
    return null;
  }
  
  static String getCTypeName(Class type)
  {
    // Reference types use getTypeName plus a suffix, primitives their primitiveNames entry plus a
    // suffix.
    if (!type.isPrimitive())
    {
      return getTypeName(type) + decodeString("");
    }
    else
    {
      return primitiveNames.get(type) + decodeString("");
    }
  }
  
  static String getIdlParameter(Class type,
    String name,
    boolean outputParam)
  {
    int dir;
    // Direction codes: input 2, output 20, or 8 for a void output.
    if (outputParam)
    {
      if (type.equals(Void.TYPE))
        dir = 8;
      else
        dir = 20;
    }
    else
      dir = 2;
      
    // Every array is described with the variant class's code.
    if (type.isArray())
      type = variantClass != null ? variantClass : (variantClass = loadClass(decodeString("")));
    String typeString = (String)variantTypes.get(type);
    if (typeString != null)
    {
      return "" + name + decodeString("") + typeString +
        decodeString("") + dir + decodeString("");
    }
    
    // Types without a code use a generic form when no wrapper was analysed, or a form carrying the
    // wrapper's iid both raw and formatted.
    ComWrapperGenerator wrapper = (ComWrapperGenerator)Main.classesAnalyzed.get(type);
    if (wrapper == null)
    {
      return "" + name + decodeString("") + dir + decodeString("");
    }
    else
    {
      return "" + name + decodeString("") + dir +
        decodeString("") + wrapper.iid + decodeString("") +
        formatUuid(wrapper.iid) + decodeString("") +
        decodeString("");
    }
  }
    
  static String getIdlTypeDecl(Class type, String name)
  {
    // Types in paramTypeNames use their table entry; other non-array types use their dotted name,
    // plus the wrapper's formatted iid when one was analysed.
    String primitiveDecl = (String) paramTypeNames.get(type);
    if (primitiveDecl != null)
      return primitiveDecl + "" + name + decodeString("");
    if (!type.isArray())
    {
      ComWrapperGenerator wrapper = (ComWrapperGenerator)Main.classesAnalyzed.get(type);
      if (wrapper == null)
        return "" + type.getName().replace('$', '.') +
          decodeString("") + name + decodeString("");
      else
        return "" + type.getName().replace('$', '.') +
          decodeString("") + name + 
          decodeString("") + formatUuid(wrapper.iid) + 
          decodeString("") + decodeString("");
    }
    else
    {
      // It's an array
      Class component = type.getComponentType();
      // Arrays of primitives or the three cached value classes use the component name; arrays of
      // arrays use the element two levels down; other object arrays name the component class
      // twice.
      if (component.isPrimitive() ||
        component == (stringClass != null ? stringClass : (stringClass = loadClass(decodeString(""))))||
        component == (numberClass != null ? numberClass : (numberClass = loadClass(decodeString("")))) ||
        component == (dateClass  != null ? dateClass : (dateClass = loadClass(decodeString("")))))
      {
        return "" + component.getName().replace('$', '.') + 
          decodeString("") + name + decodeString("");
      }
      else if (component.isArray())
      {
        Class componentComponent = component.getComponentType();
        return "" +
          componentComponent.getName().replace('$', '.') +
          decodeString("") + name + 
          decodeString("");
      }
      else
      {
        return "" +
          component.getName().replace('$', '.') + decodeString("") +
          decodeString("") + name + 
          decodeString("") + component.getName().replace('$', '.') + decodeString("");
      }
    }
  }

  static String getByRefTypeDecl(Class type, String name)
  {
    // Every form writes name twice; non-array types with an analysed wrapper add its iid, and all
    // arrays share one form.
    String primitiveDecl = (String) byRefTypeNames.get(type);
    if (primitiveDecl != null)
    {
      return primitiveDecl + name + decodeString("") +
        name + decodeString("");
    }

    if (!type.isArray())
    {
      ComWrapperGenerator wrapper = (ComWrapperGenerator)Main.classesAnalyzed.get(type);
      if (wrapper == null)
        return decodeString("") + name + 
          decodeString("") + name + decodeString("");
      else
        return decodeString("") +
          name + decodeString("") + name + 
          decodeString("") + wrapper.iid + decodeString("");
    }
    else
    {
      return decodeString("") +
        name + decodeString("") + name + 
        decodeString("");
    }
  }
  
  static String getReturnTypeCode(Class type)
  {
    // Any type not in returnTypeNames, which includes every reference type, gets the default code.
    String code = (String)returnTypeNames.get(type);
    if (code == null)
      code = decodeString("");
    return code;
  }
  
  static String getTypeName(Class clazz)
  {
    // Strips up to two array levels, e.g. int[] and int[][] both start from 'int', each followed
    // by its own suffix.
    if (clazz.isArray())
    {
      Class component = clazz.getComponentType();
      if (component.isArray())
      {
        Class componentComponent = component.getComponentType();
        return componentComponent.getName().replace('$', '.') + decodeString("");
      }
      else
      {
        return component.getName().replace('$', '.') + decodeString("");
      }
    }
    else
      return clazz.getName().replace('$', '.');
  }
  
  static boolean isExcludedType(Class clazz)
  {
    // isComObject sees the type as given, arrays included; the name mapping is checked on the
    // element type, so mapping a class to the empty string also excludes arrays of it.
    if (isComObject(clazz))
      return true;
    while (clazz.isArray())
    {
      clazz = clazz.getComponentType();
    }
    String mappedName = (String)nameMappings.get(clazz + "");
    if (mappedName != null && mappedName.length() == 0)
      return true;
    return false;
  }
  
  static void queueType(Class clazz)
  {
    // Arrays are reduced to their element type before any check.
    while (clazz.isArray())
    {
      clazz = clazz.getComponentType();
    }
    
    if (isExcludedType(clazz))
      return;
      
    // Primitives (void too), excluded types, known value types and types already queued or
    // analysed are not added, so each class is queued at most once.
    if (!clazz.isPrimitive() && 
      !Main.classesToAnalyze.contains(clazz) &&
      !Main.classesAnalyzed.containsKey(clazz) &&
      !knownTypes.contains(clazz))
    {
      if (debugEnabled)
        System.out.println(decodeString("") + 
          Messages.translate(Messages.ADDING_TYPE, clazz));
      Main.classesToAnalyze.addElement(clazz);
    }
    return;
  }
  
  static int getDispId(Method method)
  {
    Method baseMethod = method;
    String name = method.getName().replace('$', '.');
    Class[] params = method.getParameterTypes();
    Class clazz = method.getDeclaringClass();
    
    // Interface methods are numbered in order; class methods share the id
    // of the topmost superclass method they override.
    if (clazz.isInterface())
      return interfaceIdBase + nextInterfaceId++;
    
    try
    {
      Class superclass = clazz.getSuperclass();
      // Walks up until the variant class or the top; each superclass that still has a public
      // method with this name and parameters replaces baseMethod, and the first that lacks it ends
      // the walk through NoSuchMethodException.
      while (superclass != null && superclass != 
        (variantClass != null ? 
        variantClass : 
        (variantClass = loadClass(decodeString("")))))
      {
        baseMethod = superclass.getMethod(name, params);
        superclass = superclass.getSuperclass();
      }
    }
    catch (NoSuchMethodException ex)
    {
    }

    // Ids are cached per base method, e.g. the first class method seen gets memberIdBase + 1 (hex
    // 60030001) and any override met later reuses that id.
    Integer dispId = (Integer)dispIds.get(baseMethod);
    if (dispId == null)
    {
      dispId = new Integer(memberIdBase + nextMemberId++);
      dispIds.put(baseMethod, dispId);
    }
    return dispId.intValue();
  }
  
  static Class loadClass(String className)
  {
    try
    {
      // A missing class becomes NoClassDefFoundError, an unchecked error that callers do not have
      // to declare.
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  ComWrapperGenerator(Class sourceClass, String typeLibraryName)
  {
    if (debugEnabled)
      System.out.println(sourceClass);

    this.sourceClass = sourceClass;
    this.typeLibraryName = typeLibraryName;
    
    // If we already have a set of ids, use them.
    String[] cachedIdStrings = (String[])wrapperCache.get(sourceClass.getName().replace('$', '.'));
    if (cachedIdStrings != null)
    {
      classId = new Uuid(cachedIdStrings[0]);
      iid = new Uuid(cachedIdStrings[1]);
      eventIid = new Uuid(cachedIdStrings[2]);
    }
    else
    {
      // Store the new ids
      cachedIdStrings = new String[] {
        classId + "",
        iid + "",
        eventIid + ""
      };
      wrapperCache.put(sourceClass.getName().replace('$', '.') + "", cachedIdStrings);
    }
    
    // abstractFlag also becomes true for abstract classes and for classes lacking a public
    // no-argument constructor, since getConstructor only finds public ones; computeNames reads it,
    // so it must be set first.
    abstractFlag = sourceClass.isInterface();
    if (!abstractFlag)
      abstractFlag = (sourceClass.getModifiers() & java.lang.reflect.Modifier.ABSTRACT) != 0;
   if (!abstractFlag)
    {
      try
      {
        sourceClass.getConstructor(
          new Class[0]);
      }
      catch (NoSuchMethodException ex)
      {
        abstractFlag = true;
      }
    }
    computeNames();
    Method[] methodArray = sourceClass.getMethods();
    boolean rejectedAnyInterfaceMethods = false;
    for (int i = 0;i < methodArray.length;i++)
    {
      boolean collected = collectMethod(methodArray[i]);
      // Only the first rejected interface method is reported; names in allowedNames never trigger
      // the warning.
      if (!rejectedAnyInterfaceMethods && sourceClass.isInterface() &&
        !collected && !allowedNames.contains(methodArray[i].getName().replace('$', '.')))
      {
        System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE,
          methodArray[i]));
        rejectedAnyInterfaceMethods = true;
        wrappersWillNotCompile = true;
      }
    }
    
    Field[] fieldArray = sourceClass.getFields();
    for (int i = 0;i < fieldArray.length;i++)
    {
      collectField(fieldArray[i]);
    }
  }
  
  private void computeNames()
  {
    // Drop the package separators and capitalise each name part.
    shortName = sourceClass.getName().replace('$', '.');
    
    // Example: 'a.b.Outer$Inner' becomes 'a.b.Outer.Inner', then 'aB.Outer.Inner',
    // 'aBOuter.Inner', 'aBOuterInner', and finally 'ABOuterInner' after the first letter is
    // capitalised.
    int sepIndex = shortName.indexOf('.');
    while (sepIndex != -1)
    {
      String parentName = shortName.substring(0, sepIndex);
      String initialName = shortName.substring(sepIndex + 1);
      String convertedName = initialName.substring(0, 1).toUpperCase() +
        initialName.substring(1);
      shortName = parentName + convertedName;
      sepIndex = shortName.indexOf('.');
    }
    shortName = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
    qualifiedName = decodeString("") + sourceClass.getName().replace('$', '.') + decodeString("");
    // Only interfaces assignable to the COM base class get an event interface.
    hasEventInterface = sourceClass.isInterface() &&
      comBaseClass.isAssignableFrom(sourceClass);
    // A mapping keyed by Class.toString(), such as 'class p.Foo', overrides the derived short
    // name.
    String baseName = (String)nameMappings.get(sourceClass + "");
    
    if (baseName == null)
    {
      baseName = shortName;
    }
      
    // Abstract types get only an interface name; concrete types also get a class name and never an
    // event interface.
    if (abstractFlag)
    {
      idlInterfaceName = baseName;
      idlInterfaceName = idlInterfaceName.replace('$', '.');
      idlClassName = null;
    }
    else
    {
      idlInterfaceName = "" + baseName;
      idlInterfaceName = idlInterfaceName.replace('$', '.');
      idlClassName = baseName;
      idlClassName = idlClassName.replace('$', '.');
      hasEventInterface = false;
    }
  }
  
  private boolean collectMethod(Method method)
  {
    if (debugEnabled)
      System.out.println(decodeString("") + method);
    // Returning false lets the constructor decide whether the rejection matters for an interface.
    if (getMemberName(method) == null)
      return false;
      
    String methodName = method.getName().replace('$', '.');
    Class[] paramTypes = method.getParameterTypes();
    // Methods matching the first name pattern are dropped from classes only.
    if ((methodName.startsWith(decodeString("")) && methodName.endsWith(decodeString("")) &&
      !sourceClass.isInterface()))
      return false;
    // Single-argument methods matching the second pattern queue their argument type; classes
    // record it as an event type and do not wrap the method, while interfaces go on to wrap it
    // normally.
    if ((methodName.startsWith(decodeString("")) && methodName.endsWith(decodeString("")) &&
      paramTypes.length == 1))
    {
      // Queue the argument type; for classes, record it as an event type
      // and do not wrap the method itself.
      queueType(paramTypes[0]);
      if (!sourceClass.isInterface())
      {
        // Inserting at the front stores event types in reverse discovery order.
        eventTypes.insertElementAt(paramTypes[0], 0);
        return false;
      }
    }
    
    // Any excluded return or parameter type drops the whole method before any of its types are
    // queued.
    if (isExcludedType(method.getReturnType()))
      return false;
    
    for (int i = 0;i < paramTypes.length;i++)
    {
      if (isExcludedType(paramTypes[i]))
        return false;
    }
      
    methods.addElement(method);
    queueType(method.getReturnType());
    for (int i = 0;i < paramTypes.length;i++)
    {
      queueType(paramTypes[i]);
    }
    return true;
  }
  
  private void collectField(Field field)
  {
    if (debugEnabled)
      System.out.println(decodeString("") + field);
    String name = getMemberName(field);
    if (name == null)
      return;

    if (isExcludedType(field.getType()))
      return;

    // Only static final fields are read here; the instance argument is null because the field is
    // static.
    if (Modifier.isFinal(field.getModifiers()) &&
      Modifier.isStatic(field.getModifiers()))
    {
      try
      {
        Object value = field.get(null);
        if (value instanceof Integer ||
          value instanceof Long ||
          value instanceof Short ||
          value instanceof Byte)
        {
          // It's an integer 
          long longValue = ((Number)value).longValue();
          // Example: a static final long of 1L << 40 is outside int range, so it falls through and
          // becomes a property instead.
          if (longValue >= Integer.MIN_VALUE &&
            longValue <= Integer.MAX_VALUE)
          {
            intConstants.addElement(field);
            queueType(field.getType());
            return;
          }
        }
        else if (value instanceof String)
        {
          // String constants are recorded and then also fall through to become properties.
          stringConstants.addElement(field);
        }
      }
      catch (Exception ex)
      {
        // A value that cannot be read is reported, and the field is still added as a property.
        System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
      }
    }
      
    fields.addElement(field);
    queueType(field.getType());
  }
  
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0;i < length;i++)
    {
      int key;
      // XORs each character with one of five keys chosen by its position modulo 5, so the key
      // pattern repeats every five characters and applying the method twice returns the input.
      switch (i % 5)
      {
        case 0 :
          key = 78;
          break;
        case 1 :
          key = 63;
          break;
        case 2 :
          key = 80;
          break;
        case 3 :
          key = 116;
          break;
        default :
          key = 4;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
