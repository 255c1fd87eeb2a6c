/*
 * Holds interface and diagnostic texts as public static String fields, each set by decode when the
 * class loads. Static initialization then obtains a Translate from Manager.get, using two classes
 * resolved by name. If a translator is returned, every String-valued field declared by
 * resourceClass is replaced with translator.textOf(fieldName, currentText). The translate
 * overloads are thin wrappers that box their arguments for MessageFormat.format.
 */
package com.lantelio.java2com;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class Messages
{
    public static String
        PRODUCT_VERSION = decode (""),
        ABOUT = decode (""),
        ABOUT_COPYRIGHT_1 = decode (""),
        ABOUT_COPYRIGHT_2 = decode (""),
        ABOUT_DIALOG_TITLE = decode (""),
        ABOUT_PRODUCT_NAME = decode (""),
        ABOUT_TOOL_NAME = decode (""),
        ADD = decode (""),
        ADD_CLASS_NAME_MAP = decode (""),
        ADD_MEMBER_NAME_MAP = decode (""),
        ADDING_TYPE = decode (""),
        ANALYZING_CLASS = decode (""),
        AUTO_SAVE_SETTINGS_ON_EXIT = decode (""),
        CANCEL = decode (""),
        CANNOT_FIND_WRAPPER_FOR = decode (""),
        CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE = decode (""),
        CHAR_EXPECTED = decode (""),
        CLASS_DIALOG_TITLE = decode (""),
        CLOSE = decode (""),
        CLOSE_TAG_NAME_NOT_MATCHED = decode (""),
        COM_NAME = decode (""),
        COMPANY = decode (""),
        CONTACT_EMAIL = decode (""),
        CREATING_TYPE_LIB = decode (""),
        CREATING_WRAPPER_FOR = decode (""),
        DUMP_ANALYSIS = decode (""),
        EXISTING_CLASSES_INTERFACES = decode (""),
        EXISTING_NAME_CHANGES = decode (""),
        GENERATE = decode (""),
        GENERATED_WRAPPERS_WILL_NOT_COMPILE = decode (""),
        INTERNAL_ERROR_TRANSLATING = decode (""),
        JAVA_CLASS_INTERFACE = decode (""),
        JAVA_CLASSES_AND_INTERFACES = decode (""),
        LICENSE_CODE = decode (""),
        LICENSE_INFORMATION = decode (""),
        LOAD = decode (""),
        LOAD_LICENSE_DIALOG_TITLE = decode (""),
        LOAD_SETTINGS = decode (""),
        LOAD_SETTINGS_DIALOG_TITLE = decode (""),
        MAIN_DIALOG_TITLE = decode (""),
        MAIN_HELP_MESSAGE = decode (""),
        MEMBER = decode (""),
        METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD = decode (""),
        METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC = decode (""),
        NAME_EXPECTED = decode (""),
        NAME_OF_GENERATED_IDL_FILE = decode (""),
        NAMES = decode (""),
        NAMES_DIALOG_TITLE = decode (""),
        NEW_NAME = decode (""),
        OK = decode (""),
        OUTPUT_DIRECTORY = decode (""),
        OUTPUT_DIRECTORY_DIALOG_TITLE = decode (""),
        REMOVE = decode (""),
        REMOVE_SELECTED = decode (""),
        SAVE = decode (""),
        SAVE_LICENSE_DIALOG_TITLE = decode (""),
        SAVE_SETTINGS = decode (""),
        SAVE_SETTINGS_DIALOG_TITLE = decode (""),
        SETTINGS_FILE_NOT_EXIST = decode (""),
        SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED = decode (""),
        SETTINGS_LOADED_FROM = decode (""),
        SETTINGS_SAVED_TO = decode (""),
        THERE_WERE_WARNINGS = decode (""),
        TYPE_LIBRARY_NAME_NOT_SPECIFIED = decode (""),
        TYPE_LIBRARY_NAME_NO_WHITESPACE = decode (""),
        UNEXPECTED_EXCEPTION = decode (""),
        UNEXPECTED_EXCEPTION_TEXT = decode (""),
        UNKNOWN_TH = decode (""),
        WAS_GENERATED_BY_COM2JAVA = decode (""),
        YES = decode ("");

    /**
     * Static initializers run in source order, so the string fields are set before this line and
     * the static block runs after it. resourceClass and translatorClass have no initializer, which
     * lets the values cached here survive. Giving them one would reset them to null.
     */
    private static Translate translator =
        (Translate)Manager.get (
            Messages.resourceClass != null ? Messages.resourceClass : (Messages.resourceClass = classForName(decode(""))), 
            Messages.translatorClass != null ? Messages.translatorClass : (Messages.translatorClass = classForName(decode("")))
        );

    static Class resourceClass;

    static Class translatorClass;

    static
    { 
        // A null translator leaves every field with its decoded default text.
        if (translator != null)
        try
        {
            Field fields[] = 
                (resourceClass != null ? resourceClass : (resourceClass = classForName(decode("")))).
                getDeclaredFields();

            for (int i = 0; i < fields.length; i++)
            {
                String id = fields[i].getName ();
                // Fields are read with a null receiver, so each declared field of resourceClass
                // must be static or get throws. Non-String fields, such as the Class caches, are
                // skipped by the instanceof check.
                Object o = fields[i].get (null);
                if (o instanceof String)
                {
                    String text = (String) o;
                    fields[i].set (null, 
                        translator.textOf (id, text));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure aborts class initialization. The message uses INTERNAL_ERROR_TRANSLATING
            // as it stands at that moment, which may already have been translated.
            throw new RuntimeException 
                (
                    INTERNAL_ERROR_TRANSLATING + e
                );
        }
    }

    /**
     * A value typed as Object is wrapped as the single argument {0}. For example, translate("Saved
     * {0}", "a.txt") gives "Saved a.txt".
     */
    public static String translate(String pattern, Object arguments)
    {
        return MessageFormat.format(pattern, arguments);
    }

    public static String translate(String pattern, boolean arg0)
    {
        // Primitives are boxed for MessageFormat. For example, translate("{0} of {1}", 3, 7)
        // through the two-int overload gives "3 of 7".
        return MessageFormat.format(pattern, new Boolean(arg0));
    }

    public static String translate(String pattern, int arg0)
    {
        return MessageFormat.format(pattern, new Integer(arg0));
    }

    public static String translate(String pattern, int arg0, int arg1)
    {
        return MessageFormat.format(pattern, new Integer(arg0), new Integer(arg1));
    }

    public static String translate(String pattern, Object arg0, Object arg1)
    {
        return MessageFormat.format(pattern, arg0, arg1);
    }

    public static String translate(String pattern, Object[] arguments)
    {
        // An Object[] is passed through as the full argument list, so element i fills {i}.
        return MessageFormat.format(pattern, arguments);
    }

    static Class classForName (String name)
    {
        Class c;
        try 
        {
            c = Class.forName (name);
        }
        catch (ClassNotFoundException e)
        {
            // Converts the checked exception to an Error, so the lookup can run inside the field
            // initializer expressions above.
            throw new NoClassDefFoundError (e.getMessage ());
        }
        return c;
    }

    private static String decode (String s) 
    {
        char[] cs = s.toCharArray();

        for (int i = 0, len = cs.length; i < len; i++)
        {
            // The same XOR scheme as the other decode methods, with this class's own five
            // constants cycling by index mod 5.
            cs[i] ^= ((i%5) == 0 ? 0x12 : ((i%5) == 1 ? 0x1c : ((i%5) == 2 ? 0x18 : ((i%5) == 3 ? 0x44 : 0x18))));
        }

        return new String(cs);
    }
}
