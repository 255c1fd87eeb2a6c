/*
 * Provides the plain AWT main window. It takes the classes to analyse, the IDL file name and an
 * output directory. One mappings table lives for the whole life of the window: the names button
 * analyses the classes and opens the mapping editor on that table, and the generate button
 * validates the library name and writes the type library with the same table, so edited names
 * carry into generation. addRow is static so that MainDialog can lay out its form the same way.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * The older main window: the classes to analyse, the name of the IDL file, the
 * output directory, the name mapping editor and the generation.
 */
@SuppressWarnings("serial")
class ClassicMainDialog extends Frame implements ActionListener
{
    private TextField classesField = new TextField(40);
    private TextField libraryNameField = new TextField(40);
    private TextField outputDirectoryField = new TextField(System.getProperty("user.dir"), 40);
    private Button outputDirectoryButton = new Button("...");

    private Button namesButton = new Button(Messages.NAMES);
    private Button generateButton = new Button(Messages.GENERATE);

    private TextField statusField = new TextField();

    private Hashtable mappings = new Hashtable();

    public static void main(String[] args)
    {
        // The window is built and shown on the calling thread rather than being passed to the
        // event queue.
        new ClassicMainDialog().setVisible(true);
    }

    ClassicMainDialog()
    {
        super(Messages.MAIN_DIALOG_TITLE);

        Panel fields = new Panel(new GridBagLayout());
        addRow(fields, 0, new Label(Messages.JAVA_CLASSES_AND_INTERFACES), classesField, null);
        addRow(fields, 1, new Label(Messages.NAME_OF_GENERATED_IDL_FILE), libraryNameField, null);
        addRow(fields, 2, new Label(Messages.OUTPUT_DIRECTORY), outputDirectoryField, outputDirectoryButton);

        Panel buttons = new Panel(new FlowLayout());
        buttons.add(namesButton);
        buttons.add(generateButton);

        Panel south = new Panel(new BorderLayout());
        south.add(buttons, BorderLayout.NORTH);
        south.add(statusField, BorderLayout.SOUTH);
        statusField.setEditable(false);

        add(fields, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        outputDirectoryButton.addActionListener(this);
        namesButton.addActionListener(this);
        generateButton.addActionListener(this);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
                // Closing this window ends the whole JVM, not just the window.
                System.exit(0);
            }
        });

        // pack sizes the frame to the preferred sizes of the rows laid out above.
        pack();
    }

    /** Lays out one labelled row of a form: label, field and an optional button. */
    static void addRow(Container panel, int row, Component label, Component field, Component button)
    {
        // One constraints object serves the whole row; GridBagLayout keeps its own copy on each
        // add, so later changes affect only the components added after them.
        GridBagConstraints c = new GridBagConstraints();
        // gridx stays RELATIVE, so the label, the field and the button fill successive columns of
        // the same row.
        c.gridy = row;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        panel.add(label, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        // The field alone takes the extra width when the window widens, because its weightx is 1.
        c.weightx = 1.0;
        panel.add(field, c);
        if (button != null)
        {
            // The button is reset to no fill and no weight, so it keeps its preferred size.
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            panel.add(button, c);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source == outputDirectoryButton)
        {
            // AWT chooses files only: the directory of the chosen file is taken.

            FileDialog fd = new FileDialog(this, Messages.OUTPUT_DIRECTORY_DIALOG_TITLE, FileDialog.LOAD);
            fd.setDirectory(outputDirectoryField.getText());
            fd.setVisible(true);
            // getDirectory returns null when the dialog is cancelled, and then the field keeps its
            // old text.
            if (fd.getDirectory() != null)
                outputDirectoryField.setText(fd.getDirectory());
        }

        else if (source == namesButton)
        {
            try
            {
                // The classes are analysed again from the current field text on every click; the
                // results live only as long as the editor.
                Hashtable classInfos = Main.analyzeClasses(classesField.getText(), statusField,
                    libraryNameField.getText().trim(), mappings);
                new NameMappingEditor(this, classInfos, mappings).setVisible(true);
            }
            catch (Exception ex)
            {
                statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
            }
        }

        else if (source == generateButton)
        {
            String libraryName = libraryNameField.getText().trim();
            // checkLibraryName returns a message for an empty name or one containing whitespace;
            // generation runs only when it returns null.
            String error = MainDialog.checkLibraryName(libraryName);
            if (error != null)
            {
                statusField.setText(error);
                return;
            }
            try
            {
                // Generation runs on the event thread, so the window does not respond until it
                // returns.
                Main.writeTypeLibrary(outputDirectoryField.getText().trim(), classesField.getText(),
                    libraryName, statusField, mappings);
            }
            catch (Exception ex)
            {
                statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
            }
        }
    }
}
