package com.lantelio.java2com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The settings of a generation, as a settings file holds them: the classes to
 * analyse, an optional class path, the properties of the type library, the
 * ids already given to the classes' wrappers (options) and the name mappings
 * (fine tuned properties).
 */
class Settings
{
    static final String SETTINGS = "settings";
    static final String CLASSES = "classes";
    static final String CLASSPATH = "classpath";
    static final String PROPERTIES = "properties";
    static final String OPTIONS = "options";
    static final String FINE_TUNED_PROPERTIES = "fineTunedProperties";

    SettingsParser classes = new SettingsParser(CLASSES);

    SettingsParser classpath;

    SettingsParser properties = new SettingsParser(PROPERTIES);

    // Java class name -> { class id, interface id, event interface id }, the
    // wrapper cache of ComWrapperGenerator.

    Hashtable options = new Hashtable();

    // Java name -> COM name, "" to leave the type or member out.

    Hashtable fineTunedProperties = new Hashtable();

    Settings()
    {
    }

    Settings(SettingsParser root) throws IOException
    {
        if (!root.name.equals(SETTINGS))
            throw new IOException(Messages.translate(Messages.UNKNOWN_TH, root.name));

        for (int i = 0; i < root.children.size(); i++)
        {
            SettingsParser tag = (SettingsParser) root.children.elementAt(i);
            if (tag.name.equals(CLASSES))
                classes = tag;
            else if (tag.name.equals(CLASSPATH))
                classpath = tag;
            else if (tag.name.equals(PROPERTIES))
                properties = tag;
            else if (tag.name.equals(OPTIONS))
            {
                for (Enumeration en = tag.table.keys(); en.hasMoreElements();)
                {
                    Object className = en.nextElement();
                    StringTokenizer st = new StringTokenizer((String) tag.table.get(className));
                    String[] ids = new String[st.countTokens()];
                    for (int j = 0; j < ids.length; j++)
                        ids[j] = st.nextToken();
                    options.put(className, ids);
                }
            }
            else if (tag.name.equals(FINE_TUNED_PROPERTIES))
                fineTunedProperties = tag.table;
            else
                throw new IOException(Messages.translate(Messages.UNKNOWN_TH, tag.name));
        }
    }

    /**
     * Write the settings to a file, in the form that SettingsParser reads.
     */

    void write(File file) throws IOException
    {
        SettingsParser root = new SettingsParser(SETTINGS);
        root.children.addElement(classes);
        if (classpath != null)
            root.children.addElement(classpath);
        root.children.addElement(properties);

        SettingsParser tag = new SettingsParser(OPTIONS);
        for (Enumeration en = options.keys(); en.hasMoreElements();)
        {
            Object className = en.nextElement();
            String[] ids = (String[]) options.get(className);
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < ids.length; j++)
                sb.append(j == 0 ? "" : " ").append(ids[j]);
            tag.table.put(className, sb.toString());
        }
        root.children.addElement(tag);

        tag = new SettingsParser(FINE_TUNED_PROPERTIES);
        tag.table = fineTunedProperties;
        root.children.addElement(tag);

        StringBuffer out = new StringBuffer();
        root.write(out);
        Writer w = new OutputStreamWriter(new FileOutputStream(file));
        try
        {
            w.write(out.toString());
        }
        finally
        {
            w.close();
        }
    }
}
