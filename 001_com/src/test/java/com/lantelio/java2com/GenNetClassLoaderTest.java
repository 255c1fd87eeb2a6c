package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenNetClassLoaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsClassesOnTheSettingsClasspath() throws Exception
    {
        File dir = folder.newFolder();
        File src = new File(dir, "Probe.java");
        FileWriter w = new FileWriter(src);
        w.write("package probe; public class Probe {}");
        w.close();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", dir.getPath(), src.getPath()));

        try
        {
            GenNetClassLoader.getClassForName("probe.Probe");
            fail();
        }
        catch (ClassNotFoundException expected)
        {
        }
        GenNetClassLoader.createClassLoader(new String[] { dir.getPath() });
        assertEquals("probe.Probe", GenNetClassLoader.getClassForName("probe.Probe").getName());
        assertEquals(String.class, GenNetClassLoader.getClassForName("java.lang.String"));
    }
}
