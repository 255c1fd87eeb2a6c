/*
 * Writes a Settings object to a temporary file and reads it back the way the batch run does. The
 * reader is wrapped in a two-character PushbackReader, parsed into a SettingsParser tree, and
 * turned into a Settings. A second case parses a file with only an empty properties section and
 * checks the defaults.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Read as Main's batch run reads a settings file.

    private static Settings read(java.io.Reader reader) throws IOException
    {
        // Two characters of pushback let the parser look ahead while it reads tags.
        PushbackReader r = new PushbackReader(reader, 2);
        SettingsParser tg = new SettingsParser(r);
        // The reader is closed before Settings is built from the parse tree, so all input must
        // already have been read when SettingsParser is constructed.
        r.close();
        return new Settings(tg);
    }

    @Test
    public void savedSettingsReadBackAsTheBatchRunReadsThem() throws IOException
    {
        Settings s = new Settings();
        s.classes.value = "a.B c.D";
        // The classpath starts out null, as the second case shows, so a node has to be created
        // before a value can be set on it.
        s.classpath = new SettingsParser(Settings.CLASSPATH);
        s.classpath.value = "/lib/x.jar";
        s.properties.table.put("name", "Lib");
        s.options.put("a.B", new String[] { "1-2", "3-4", "5-6" });
        s.fineTunedProperties.put("class a.B", "Bee");
        // An empty string is stored as the value here, and it has to survive the round trip as an
        // empty string.
        s.fineTunedProperties.put("public void a.B.run(int,java.lang.String)", "");
        s.fineTunedProperties.put("run", "Go");
        File f = folder.newFile();
        s.write(f);

        Settings t = read(new InputStreamReader(new FileInputStream(f)));
        assertEquals("a.B c.D", t.classes.value);
        assertEquals("/lib/x.jar", t.classpath.value);
        // Appending an empty string turns whatever object the table holds into text for the
        // comparison.
        assertEquals("Lib", t.properties.table.get("name") + "");
        assertArrayEquals(new String[] { "1-2", "3-4", "5-6" }, (String[]) t.options.get("a.B"));
        assertEquals(s.fineTunedProperties, t.fineTunedProperties);
    }

    @Test
    public void absentSectionsGiveEmptyClassesAndNoClasspath() throws IOException
    {
        // Omitting the classes and classpath sections gives an empty classes value and a null
        // classpath, not an empty one.
        Settings t = read(new StringReader("\n<settings>\n  <properties>\n  </properties>\n</settings>\n"));
        assertEquals("", t.classes.value);
        assertNull(t.classpath);
        assertEquals(0, t.properties.table.size());
        assertEquals(0, t.fineTunedProperties.size());
    }
}
