/*
 * Provides the Swing main window, which gathers the inputs of a type library generation and
 * manages settings files. A settings file loads into the fields, the class path, the wrapper
 * cache, Main.typelibUuid and the mappings table, and saving writes those same values back. The
 * last loaded or saved file is remembered for the save dialog and for the auto-save on exit.
 * Generation runs on its own thread, with its button disabled until the thread ends. The dump
 * checkbox sets static debug flags that hold for every later analysis.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The main window: the classes to analyse, the name of the IDL file and the
 * output directory; the name mappings, the generation, the settings files, the
 * licence information and the about box.
 */
@SuppressWarnings("serial")
class MainDialog extends JFrame implements ActionListener
{
    private JTextField classesField = new JTextField(40);
    private JButton classesButton = new JButton("...");
    private JTextField libraryNameField = new JTextField(40);
    private JTextField outputDirectoryField = new JTextField(System.getProperty("user.dir"), 40);
    private JButton outputDirectoryButton = new JButton("...");

    private JButton namesButton = new JButton(Messages.NAMES);
    private JButton generateButton = new JButton(Messages.GENERATE);
    private JButton loadButton = new JButton(Messages.LOAD_SETTINGS);
    private JButton saveButton = new JButton(Messages.SAVE_SETTINGS);
    private JButton licenseButton = new JButton(Messages.LICENSE_INFORMATION);
    private JButton aboutButton = new JButton(Messages.ABOUT);

    private JCheckBox dumpAnalysisBox = new JCheckBox(Messages.DUMP_ANALYSIS);
    private JCheckBox autoSaveBox = new JCheckBox(Messages.AUTO_SAVE_SETTINGS_ON_EXIT);

    private TextField statusField = new TextField();

    // The name mappings, the class path and the file of the current settings.

    private Hashtable mappings = new Hashtable();
    /**
     * The parsed class path from the last loaded settings, kept so that a save writes it back
     * unchanged; it is null when nothing has been loaded.
     */
    private SettingsParser classpath;
    /**
     * This is the last file loaded or saved, which the save dialog offers by default and which the
     * auto-save on exit targets.
     */
    private File settingsFile;

    /**
     * A single licence dialog is built with the window and shown again on each click.
     */
    private LicenseDialog licenseDialog = new LicenseDialog();

    public static void main(String[] args)
    {
        // The window is built and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new MainDialog().setVisible(true);
            }
        });
    }

    MainDialog()
    {
        super(Messages.MAIN_DIALOG_TITLE);

        JPanel fields = new JPanel(new GridBagLayout());
        ClassicMainDialog.addRow(fields, 0, new JLabel(Messages.JAVA_CLASSES_AND_INTERFACES), classesField, classesButton);
        ClassicMainDialog.addRow(fields, 1, new JLabel(Messages.NAME_OF_GENERATED_IDL_FILE), libraryNameField, null);
        ClassicMainDialog.addRow(fields, 2, new JLabel(Messages.OUTPUT_DIRECTORY), outputDirectoryField, outputDirectoryButton);

        JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
        boxes.add(dumpAnalysisBox);
        boxes.add(autoSaveBox);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(namesButton);
        buttons.add(generateButton);
        buttons.add(loadButton);
        buttons.add(saveButton);
        buttons.add(licenseButton);
        buttons.add(aboutButton);

        // The three rows (checkboxes, buttons, status) each get an equal share of the height.
        JPanel south = new JPanel(new GridLayout(3, 1));
        south.add(boxes);
        south.add(buttons);
        south.add(statusField);
        statusField.setEditable(false);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);

        // One listener serves every button; actionPerformed tells them apart by their source.
        JButton[] all = { classesButton, outputDirectoryButton, namesButton, generateButton,
            loadButton, saveButton, licenseButton, aboutButton };
        for (int i = 0; i < all.length; i++)
            all[i].addActionListener(this);
        dumpAnalysisBox.addActionListener(this);

        // With the default close operation disabled, the listener below alone decides what closing
        // does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // If no file has been loaded or saved yet, settingsFile is null, so the save
                // dialog opens; if the user cancels it, nothing is saved and the window still
                // closes.
                if (autoSaveBox.isSelected())
                    saveSettings(settingsFile);
                dispose();
                System.exit(0);
            }
        });

        pack();
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source == classesButton)
        {
            FileDialog fd = new FileDialog(this, Messages.CLASS_DIALOG_TITLE, FileDialog.LOAD);
            fd.setVisible(true);
            // getFile returns null when the dialog is cancelled.
            if (fd.getFile() != null)
                classesField.setText(new File(fd.getDirectory(), fd.getFile()).getPath());
        }

        else if (source == outputDirectoryButton)
        {
            JFileChooser chooser = new JFileChooser(outputDirectoryField.getText());
            chooser.setDialogTitle(Messages.OUTPUT_DIRECTORY_DIALOG_TITLE);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showDialog(this, Messages.OK) == JFileChooser.APPROVE_OPTION)
                outputDirectoryField.setText(chooser.getSelectedFile().getPath());
        }

        else if (source == dumpAnalysisBox)
        {
            // Both debug flags are static, so the choice applies to every analysis and generation
            // that follows.
            GenNetClassLoader.debug = dumpAnalysisBox.isSelected();
            ComWrapperGenerator.debugEnabled = dumpAnalysisBox.isSelected();
        }

        else if (source == namesButton)
        {
            try
            {
                Hashtable classInfos = Main.analyzeClasses(classesField.getText(), statusField,
                    libraryNameField.getText().trim(), mappings);
                new NameMappingDialog(this, classInfos, mappings).setVisible(true);
            }
            catch (Exception ex)
            {
                showException(ex);
            }
        }

        else if (source == generateButton)
        {
            // The variable is declared final so that the generation thread below can read it.
            final String libraryName = libraryNameField.getText().trim();
            String error = checkLibraryName(libraryName);
            if (error != null)
            {
                statusField.setText(error);
                return;
            }
            // The button stays disabled while a generation runs; the finally block re-enables it
            // even when writing fails.
            generateButton.setEnabled(false);
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Main.writeTypeLibrary(outputDirectoryField.getText().trim(), classesField.getText(),
                            libraryName, statusField, mappings);
                    }
                    catch (Exception ex)
                    {
                        showException(ex);
                    }
                    finally
                    {
                        generateButton.setEnabled(true);
                    }
                }
            }.start();
        }

        else if (source == loadButton)
        {
            FileDialog fd = new FileDialog(this, Messages.LOAD_SETTINGS_DIALOG_TITLE, FileDialog.LOAD);
            fd.setVisible(true);
            if (fd.getFile() != null)
                loadSettings(new File(fd.getDirectory(), fd.getFile()));
        }

        else if (source == saveButton)
            saveSettings(null);

        else if (source == licenseButton)
            licenseDialog.show();

        else if (source == aboutButton)
            showAbout();
    }

    /**
     * The error message for a type library name that cannot be used, or null.
     */

    static String checkLibraryName(String libraryName)
    {
        // For example, "My Lib" returns the whitespace message at index 2, "" returns the
        // not-specified message, and "MyLib" returns null.
        if (libraryName.length() == 0)
            return Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED;
        for (int i = 0; i < libraryName.length(); i++)
        {
            if (Character.isWhitespace(libraryName.charAt(i)))
                return Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE;
        }
        return null;
    }

    private void showException(Exception ex)
    {
        statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
        // The stack trace also goes to standard error, because the status field shows only the
        // message.
        ex.printStackTrace();
    }

    private void loadSettings(File file)
    {
        try
        {
            // The two-character pushback buffer lets SettingsParser unread up to two characters
            // while it reads.
            PushbackReader r = new PushbackReader(new InputStreamReader(new FileInputStream(file)), 2);
            Settings settings;
            try
            {
                settings = new Settings(new SettingsParser(r));
            }
            finally
            {
                // The reader is closed even when parsing throws; the exception then reaches the
                // catch below, and the fields stay unchanged.
                r.close();
            }

            classesField.setText(settings.classes.value);
            // Concatenating with "" turns each property into text; a missing key yields the four
            // letters null.
            Main.typelibUuid = settings.properties.table.get(Main.TYPELIB_UUID_KEY) + "";
            outputDirectoryField.setText(settings.properties.table.get(Main.OUTPUT_DIRECTORY_KEY) + "");
            libraryNameField.setText(settings.properties.table.get(Main.LIBRARY_NAME_KEY) + "");

            classpath = settings.classpath;
            // The class loader is replaced only when the settings carry a class path; otherwise
            // the one created by an earlier load stays in use.
            if (classpath != null)
                GenNetClassLoader.createClassLoader(Main.classpathEntries(classpath.value));
            ComWrapperGenerator.setWrapperCache(settings.options);
            // The loaded table replaces the current mappings, so later name dialogs and
            // generations work on it.
            mappings = settings.fineTunedProperties;

            // settingsFile is set only after every step above has succeeded, so a failed load
            // keeps the previous file.
            settingsFile = file;
            statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM, file));
        }
        catch (Exception ex)
        {
            showException(ex);
        }
    }

    /**
     * Save the settings to the given file, or to one the user chooses when null.
     */

    private void saveSettings(File file)
    {
        if (file == null)
        {
            FileDialog fd = new FileDialog(this, Messages.SAVE_SETTINGS_DIALOG_TITLE, FileDialog.SAVE);
            if (settingsFile != null)
            {
                fd.setDirectory(settingsFile.getParent());
                fd.setFile(settingsFile.getName());
            }
            fd.setVisible(true);
            // A cancelled dialog saves nothing.
            if (fd.getFile() == null)
                return;
            file = new File(fd.getDirectory(), fd.getFile());
        }

        // The settings are built from the fields, the kept class path and the static globals,
        // mirroring what loadSettings reads.
        Settings settings = new Settings();
        settings.classes.value = classesField.getText();
        settings.classpath = classpath;
        settings.properties.table.put(Main.TYPELIB_UUID_KEY, Main.typelibUuid);
        settings.properties.table.put(Main.OUTPUT_DIRECTORY_KEY, outputDirectoryField.getText().trim());
        settings.properties.table.put(Main.LIBRARY_NAME_KEY, libraryNameField.getText().trim());
        settings.options = ComWrapperGenerator.getWrapperCache();
        settings.fineTunedProperties = mappings;
        try
        {
            settings.write(file);
            // settingsFile is updated only after a successful write, so auto-save targets the last
            // file that was written.
            settingsFile = file;
            statusField.setText(Messages.translate(Messages.SETTINGS_SAVED_TO, file));
        }
        catch (IOException ex)
        {
            showException(ex);
        }
    }

    private void showAbout()
    {
        // The dialog is modal, so setVisible below blocks until OK disposes it.
        final JDialog about = new JDialog(this, Messages.ABOUT_DIALOG_TITLE, true);
        JPanel text = new JPanel(new GridLayout(5, 1));
        text.add(new JLabel(Messages.ABOUT_PRODUCT_NAME));
        text.add(new JLabel(Messages.ABOUT_TOOL_NAME));
        text.add(new JLabel(Messages.translate(Messages.PRODUCT_VERSION, Version.getVersion())));
        text.add(new JLabel(Messages.ABOUT_COPYRIGHT_1));
        text.add(new JLabel(Messages.ABOUT_COPYRIGHT_2));
        JButton ok = new JButton(Messages.OK);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                about.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(ok);
        about.getContentPane().add(text, BorderLayout.CENTER);
        about.getContentPane().add(buttons, BorderLayout.SOUTH);
        about.pack();
        about.setLocationRelativeTo(this);
        about.setVisible(true);
    }
}
