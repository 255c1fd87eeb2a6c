package com.lantelio.java2com;

import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One tag of a settings file, read with all the tags inside it:
 * <pre>
 *   &lt;name&gt;text&lt;/name&gt;
 *   &lt;name&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;...&lt;/name&gt;
 * </pre>
 * A tag holds either text (its value) or tags; key/value pairs among them make
 * its table.
 */
class SettingsParser
{
    static final String KEY = "key";
    static final String VALUE = "value";

    String name;

    String value = "";

    Vector children = new Vector();

    Hashtable table = new Hashtable();

    /**
     * Make an empty tag, to be filled and written.
     */

    SettingsParser(String name)
    {
        this.name = name;
    }

    /**
     * Read the next tag of the stream, up to and including its close tag.
     */

    SettingsParser(PushbackReader in) throws IOException
    {
        skipWhitespace(in);
        expect(in, '<');
        name = readName(in);
        expect(in, '>');

        StringBuffer text = new StringBuffer();
        for (;;)
        {
            int c = in.read();
            if (c == -1)
                throw new IOException(Messages.translate(Messages.CHAR_EXPECTED, "<"));
            if (c != '<')
            {
                text.append((char) c);
                continue;
            }
            int c2 = in.read();
            if (c2 == '/')
            {
                String closeName = readName(in);
                if (!closeName.equals(name))
                    throw new IOException(Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED, name, closeName));
                expect(in, '>');
                break;
            }
            if (c2 != -1)
                in.unread(c2);
            in.unread(c);
            children.addElement(new SettingsParser(in));
        }

        if (children.size() == 0)
            value = text.toString();

        // Pair each key tag with the value tag that follows it.

        for (int i = 0; i + 1 < children.size(); i += 2)
        {
            SettingsParser k = (SettingsParser) children.elementAt(i);
            SettingsParser v = (SettingsParser) children.elementAt(i + 1);
            if (!k.name.equals(KEY) || !v.name.equals(VALUE))
                break;
            table.put(k.value, v.value);
        }
    }

    /**
     * Write this tag: its value, or its child tags, or its table as key/value pairs.
     */

    void write(StringBuffer out)
    {
        out.append('<').append(name).append('>');
        if (children.size() == 0 && table.size() == 0)
            out.append(value);
        else
        {
            out.append('\n');
            for (int i = 0; i < children.size(); i++)
                ((SettingsParser) children.elementAt(i)).write(out);
            for (java.util.Enumeration en = table.keys(); en.hasMoreElements();)
            {
                Object k = en.nextElement();
                out.append('<').append(KEY).append('>').append(k).append("</").append(KEY).append('>');
                out.append('<').append(VALUE).append('>').append(table.get(k)).append("</").append(VALUE).append(">\n");
            }
        }
        out.append("</").append(name).append(">\n");
    }

    private static void skipWhitespace(PushbackReader in) throws IOException
    {
        int c;
        do
            c = in.read();
        while (c != -1 && Character.isWhitespace((char) c));
        if (c != -1)
            in.unread(c);
    }

    private static void expect(PushbackReader in, char expected) throws IOException
    {
        if (in.read() != expected)
            throw new IOException(Messages.translate(Messages.CHAR_EXPECTED, String.valueOf(expected)));
    }

    private static String readName(PushbackReader in) throws IOException
    {
        StringBuffer name = new StringBuffer();
        int c = in.read();
        while (c != -1 && Character.isJavaIdentifierPart((char) c))
        {
            name.append((char) c);
            c = in.read();
        }
        if (c != -1)
            in.unread(c);
        if (name.length() == 0)
            throw new IOException(Messages.translate(Messages.NAME_EXPECTED, String.valueOf((char) c)));
        return name.toString();
    }
}
