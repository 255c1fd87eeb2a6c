/*
 * Turns a set of Java classes into a COM type library description, a companion stub file and
 * wrapper code, run either from a dialog or from a settings file. Classes are queued into the
 * shared static work list classesToAnalyze; analyzeClasses drains it into classesAnalyzed, keyed
 * by Class, with one ComWrapperGenerator per class. writeTypeLibrary always runs that analysis
 * first, sorts the generators by class name and then writes both output files before asking each
 * generator for its wrapper. In settings mode, main installs the class loader and wrapper cache
 * before any class is looked up, since analysis depends on both.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {

  private final static String EMPTY_STRING = "";

  // The property keys of the type library's UUID, output directory and name in a settings file.
  static final String TYPELIB_UUID_KEY = decryptString("");
  static final String OUTPUT_DIRECTORY_KEY = decryptString("");
  static final String LIBRARY_NAME_KEY = decryptString("");

  /**
   * Built once at class load, with the current version filled into the translated help message.
   */
  private final static String HELP_TEXT = Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());

  /**
   * Work queue of classes still to analyze, consumed from the front; analyzeClasses replaces it
   * with a new Vector on every run.
   */
  public static Vector classesToAnalyze;

  /**
   * Maps each analyzed Class to its generator; a class analyzed again overwrites its earlier
   * entry.
   */
  public static Hashtable classesAnalyzed;

  /**
   * Starts as a fresh random UUID in text form; main replaces it with the value from the settings
   * file.
   */
  public static String typelibUuid = new Uuid() + EMPTY_STRING;

  
  /**
   * This is a vector of what classes should be treated as structs.
   * The classes are read from a system property as a ';'-separated list.
   */
  public static Vector structClasses;

  /**
   * Fixed at class load by whether one system property is set; when true, every analyzed class
   * saves its name mappings.
   */
  public static boolean mapAll;

  static {
  	
  	structClasses = new Vector();
  	mapAll = System.getProperty(decryptString("")) != null;
  	
    try {
    	
	      // Any failure while reading or splitting the property is swallowed, so structClasses may
	      // stay empty.
	      String classList = System.getProperty(decryptString(""));
	      if (classList != null) {
	      	try {
	      		// The search always restarts at index 0 because classList is cut down to the text
	      		// after each separator, e.g. "a.B;c.D" adds a.B and leaves "c.D".
	      		for (int i = classList.indexOf(';'); i != -1; i = classList.indexOf(';')) {
	      			String className = classList.substring(0, i);
	      			try {
	      				// A class that cannot be found is reported and skipped; the remaining
	      				// names are still processed.
	      				structClasses.addElement(GenNetClassLoader.getClassForName(className));
	      			} catch (ClassNotFoundException cne) {
	      				System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, cne));
	      			}
	      			classList = classList.substring(i + 1);
	      		}
	      		// the part after the last separator
	      		try {
	      			// The text after the last separator is looked up even when it is empty, as
	      			// happens when the list ends with ';'.
	      			structClasses.addElement(GenNetClassLoader.getClassForName(classList));
	      		} catch (ClassNotFoundException cne) {
	      			System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, cne));
	      		}
	      	} catch (Exception ee) {
	      		// ignore the error
	      	}
	      }
	      
    } catch (Exception e) {
  		// ignore the error
    }
  }

  public static void main(String[] args) throws ClassNotFoundException, IOException {
    // With no arguments the dialog takes over entirely and nothing else in main runs.
    if (args.length == 0) {
      MainDialog.main(args);
      return;
    }

    if (args.length != 1) {
    	
      System.out.println(HELP_TEXT);
      
    } else if (args[0].equals(decryptString(""))) {
    	
      ClassicMainDialog.main(args);
      
    } else {
    	
      try {
      	
        // read the settings
        File settingsFile = new File(args[0]);
        // A missing settings file ends the process with status 1 before any output is written.
        if (!settingsFile.exists()) {
          System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
          System.exit(1);
        }
        String settingsFilePath = settingsFile.getPath();
        FileInputStream fis = new FileInputStream(settingsFile);
        // A path without the expected suffix is closed and ignored: main returns normally and
        // exits with no error status.
        if (!settingsFilePath.toLowerCase().endsWith(decryptString(""))) {
          fis.close();
          return;
        }
        // A two-character pushback buffer is available to the parser; the reader is closed in the
        // finally block whether or not parsing throws.
        PushbackReader r = new PushbackReader(new InputStreamReader(fis), 2);
        SettingsParser tg;
        try {
          tg = new SettingsParser(r);
        } finally {
          r.close();
        }

        Settings settings = new Settings(tg);
        // An empty class list is treated as a corrupt or missing file and ends the process with
        // status 1.
        if (settings.classes.value.length() == 0) {
          System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
          System.exit(1);
        }
        // Hashtable.get returns null for an absent key, and string concatenation then turns it
        // into the text "null".
        typelibUuid = settings.properties.table.get(TYPELIB_UUID_KEY) + EMPTY_STRING;
        if (settings.classpath != null) {
          // The custom class loader is only replaced when the settings name a class path.
          GenNetClassLoader.createClassLoader(classpathEntries(settings.classpath.value));
        }
        ComWrapperGenerator.setWrapperCache(settings.options);

        // create type library
        writeTypeLibrary
          (settings.properties.table.get(OUTPUT_DIRECTORY_KEY) + EMPTY_STRING,
            settings.classes.value,
            settings.properties.table.get(LIBRARY_NAME_KEY) + EMPTY_STRING,
            null,
            settings.fineTunedProperties);
      } catch (Exception e) {
        System.out.println(e);
        e.printStackTrace();
        System.exit(1);
      }

      System.exit(0);
    }
  }

  // The entries of a settings file's class path.
  static String[] classpathEntries(String classpath) {
    Vector ct = new Vector();
    for (StringTokenizer st = new StringTokenizer(classpath, EMPTY_STRING); st.hasMoreTokens();) {
      ct.add(st.nextToken());
    }
    return (String[])ct.toArray(new String[0]);
  }

  /**
   * Builds the generator for every class named by classesToAnalyzeString, plus any classes queued
   * while analysis runs, and returns the filled classesAnalyzed table. The string selects the
   * mode: blank scans the current folder, an archive suffix scans that archive, and anything else
   * is split into class names.
   */
  static Hashtable analyzeClasses(String classesToAnalyzeString,
                                    TextField statusTextField,
                                    String typelibrary,
                                    Hashtable fineTunedProperties)
                                     throws ClassNotFoundException, IOException {
    boolean debug = GenNetClassLoader.debug;
    // Analyze classes.
    ComWrapperGenerator.setNameMappings(fineTunedProperties);

    classesToAnalyze = new Vector();
    classesAnalyzed = new Hashtable();

    // Check what to analyze
    if (classesToAnalyzeString.trim().equals(EMPTY_STRING)) {
      // Check the files in the current folder
      String[] arr = new File(EMPTY_STRING).list();
      // File.list returns null when the folder cannot be listed, in which case nothing is queued.
      if (arr != null) {
        for (int i = 0; i < arr.length; i++) {
          if (arr[i].endsWith(decryptString(""))) {
            // The file suffix is cut off to get the class name, so only top-level names in the
            // folder itself are tried.
            ComWrapperGenerator.queueType(GenNetClassLoader.getClassForName(arr[i].substring(0, arr[i].length() - decryptString("").length())));
          }
        }
      }
    } else if (classesToAnalyzeString.trim().endsWith(decryptString(""))) {
      // analyze archive file
      ZipFile jf = new ZipFile(classesToAnalyzeString);
      try {
        for (Enumeration em = jf.entries(); em.hasMoreElements();) {
          ZipEntry je = (ZipEntry) em.nextElement();
          // skip the folders
          if (je.isDirectory()) {
            continue;
          }
          // check if it is a class
          String clname = je.getName().replace('/', '.');
          if (clname.endsWith(decryptString(""))) {
            clname = clname.substring(0, clname.length() - decryptString("").length());
            Class cls = GenNetClassLoader.getClassForName(clname);
            // Add the class to the list and remember it
            ComWrapperGenerator.queueType(cls);
          }
        }
      } finally {
        jf.close();
      }
    } else {
      // analyze user specified classes
      for (StringTokenizer st = new StringTokenizer(classesToAnalyzeString, decryptString("")); st.hasMoreTokens();) {
        String classname = st.nextToken();
        // Add the class to the list and remember it
        ComWrapperGenerator.queueType(GenNetClassLoader.getClassForName(classname));
      }
    }

    // Analyze classes one by one (new classes could be added while this step is in progress, so don't use Enumeration here)
    while (classesToAnalyze.size() != 0) {
      Class colClass = (Class) classesToAnalyze.firstElement();
      // Removing the class before analyzing it means a class that throws is not retried by this
      // loop.
      classesToAnalyze.removeElementAt(0);
      // Progress goes to the status field when a dialog supplies one, and to the console as well
      // only in debug mode.
      if (statusTextField != null) {
        statusTextField.setText(Messages.translate(Messages.ANALYZING_CLASS, colClass));
        if (debug) {
          System.out.println(Messages.translate(Messages.ANALYZING_CLASS, colClass));
        }
      } else {
        System.out.println(Messages.translate(Messages.ANALYZING_CLASS, colClass));
      }
      // Analyze the class
      try {
        ComWrapperGenerator j2c = new ComWrapperGenerator(colClass, typelibrary);
        classesAnalyzed.put(colClass, j2c);
      } catch (ExceptionInInitializerError e) {
        if (statusTextField != null) {
          statusTextField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
          if (debug) {
            System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
          }
        } else {
          System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
        }
        throw e;
      }
    }

    return classesAnalyzed;
  }

  static void writeTypeLibrary(String currentDir, String classesToCreateTypeLibraryString, String typelibrary, TextField statusTextField, Hashtable fineTunedProperties) throws ClassNotFoundException, IOException {
    boolean debug = GenNetClassLoader.debug;
    // Generate code
    ComWrapperGenerator.wrappersWillNotCompile = false;
    classesAnalyzed = analyzeClasses(classesToCreateTypeLibraryString, statusTextField, typelibrary, fineTunedProperties);

    // Order them
    Vector orderedClassesAnalyzed = new Vector();
    // Insertion sort by class name, because Hashtable enumeration order is unspecified; e.g. B, A,
    // C gives [B], then [A, B], then C is appended to give [A, B, C]. Equal names keep their
    // arrival order.
    for (Enumeration em = classesAnalyzed.elements(); em.hasMoreElements();) {
      ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
      String currentClassName = j2c.sourceClass.getName();
      boolean added = false;
      for (int i = 0, size = orderedClassesAnalyzed.size(); i < size; i++) {
        if (currentClassName.compareTo(((ComWrapperGenerator)orderedClassesAnalyzed.elementAt(i)).sourceClass.getName()) < 0) {
          orderedClassesAnalyzed.insertElementAt(j2c, i);
          added = true;
          break;
        }
      }
      if (!added) {
        orderedClassesAnalyzed.addElement(j2c);
      }
    }

    // save the name mappings of all classes
    if (mapAll) {
      for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
        ((ComWrapperGenerator) em.nextElement()).saveNameMappings();
      }
    }

    // Create IDL
    if (statusTextField != null) {
      statusTextField.setText(Messages.translate(Messages.CREATING_TYPE_LIB, typelibrary));
      if (debug) {
        System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, typelibrary));
      }
    } else {
      System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, typelibrary));
    }

    String tlbFilename = typelibrary;
    // The type library suffix is added only when the given name does not already end with it.
    if (!typelibrary.endsWith(decryptString(""))) {
      tlbFilename += decryptString("");
    }
    File outD = new File(currentDir, tlbFilename);
    PrintStream idlFile = new PrintStream(new FileOutputStream(outD));
    String description;

    idlFile.println(EMPTY_STRING);
    idlFile.println(decryptString("") + typelibUuid + decryptString(""));
    idlFile.println(decryptString(""));
    description = typelibrary + decryptString("") + classesToCreateTypeLibraryString + decryptString("");
    // When the description reaches 255 characters, characters are cut from the end of the class
    // list so that the new description is 240 characters plus the added marker. For example, a
    // length of 300 gives toReduce 60, and a 200-character class list keeps 140 characters. If the
    // class list is no longer than toReduce, the description is left as it is.
    if (description.length() >= 255) {
      int toReduce = description.length() - (240);
      if (classesToCreateTypeLibraryString.length() - toReduce > 0) {
        String newval = classesToCreateTypeLibraryString.substring(0, classesToCreateTypeLibraryString.length() - toReduce) + decryptString("");
        description = typelibrary + decryptString("") + newval + decryptString("");
      }
    }
    idlFile.println(decryptString("") + description + decryptString(""));
    idlFile.println(EMPTY_STRING);
    idlFile.println(decryptString("")+ typelibrary + decryptString(""));
    idlFile.println(decryptString(""));
    idlFile.println(EMPTY_STRING);

    idlFile.println(decryptString(""));
    // Each section is finished for every class before the next one starts, so headers, then
    // interfaces with constants, then coclasses appear as separate groups in name order.
    for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
      ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
      j2c.printHeader(idlFile);
    }
    idlFile.println(EMPTY_STRING);
    for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
      ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
      j2c.writeIdlInterface(idlFile);
      j2c.writeConstants(idlFile);
    }
    for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
      ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
      j2c.writeCoclass(idlFile);
    }

    // The stub file has a fixed name and sits in the same output directory as the type library
    // file.
    File outP = new File(currentDir, decryptString(""));
    PrintStream stubFile = new PrintStream(new FileOutputStream(outP));

    // Write package name if available
    if (!ComWrapperGenerator.userPrefix.equals(EMPTY_STRING)) {
      stubFile.println(decryptString("") + ComWrapperGenerator.userPrefix + EMPTY_STRING);
    }
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(EMPTY_STRING);
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));

    // list the classes that are not structs
    for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
      ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
      // Struct classes are left out of this listing; only the other classes are written with their
      // formatted IID.
      if (structClasses.contains(j2c.sourceClass)) {
        continue;
      }
      stubFile.println(decryptString("") + j2c.sourceClass.getName() + decryptString("") + ComWrapperGenerator.formatUuid(j2c.getIid()) + decryptString(""));
    }

    // write the structs
    if (structClasses.size() > 0) {
      for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
        ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
        if (!structClasses.contains(j2c.sourceClass)) {
          continue;
        }
        // Struct classes write to both open files and receive the library UUID, so their
        // definitions follow the coclasses in the type library file.
        j2c.writeStruct(stubFile, idlFile, typelibUuid);
      }
    }

    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(EMPTY_STRING);
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(EMPTY_STRING);
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(EMPTY_STRING);
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(decryptString(""));
    stubFile.println(EMPTY_STRING);
    idlFile.println(EMPTY_STRING);
    // Both files are closed before any wrapper is generated, so wrapper generation cannot append
    // to them.
    stubFile.close();
    idlFile.close();

    for (Enumeration em = orderedClassesAnalyzed.elements(); em.hasMoreElements();) {
      ComWrapperGenerator j2c = (ComWrapperGenerator) em.nextElement();
      j2c.generateWrapper(statusTextField, currentDir);
    }

    String msg = typelibrary + decryptString("");
    // The warning text is added only if wrapper generation set this flag during this run.
    if (ComWrapperGenerator.wrappersWillNotCompile) {
      msg = msg + decryptString("") + Messages.THERE_WERE_WARNINGS;
    }
    if (statusTextField != null) {
      statusTextField.setText(msg);
    } else {
      System.out.println(msg);
    }
  }

  /**
   * Returns a copy of s with each character XORed with a key chosen by its index modulo 5, from
   * five fixed characters; e.g. index 7 gives 7 % 5 = 2 and uses the third key. XOR is its own
   * inverse, so applying the method twice gives back the input.
   */
  private static String decryptString(String s) {
    char[] charArray = s.toCharArray();
    for (int i = 0, length = charArray.length; i < length; i++) {
      char key;
      switch (i%5) {
        case 0: key = 'r'; break;
        case 1: key = 'z'; break;
        case 2: key = 'f'; break;
        case 3: key = '7'; break;
        default: key = '_';
      }
      charArray[i] = (char)(charArray[i]^key);
    }
    return new String(charArray);
  }
}
