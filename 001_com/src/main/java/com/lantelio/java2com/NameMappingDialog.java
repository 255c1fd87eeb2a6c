package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This dialog is used to map java class names, fields and method names to
 * com names.  The classes are shown in a ClassPropertyPanel.
 */

class NameMappingDialog extends Dialog implements ActionListener
{
    // The name mappings, each key/value pair representing a java name and
    // the com name.  They are only changed when OK is pressed.

    private Hashtable mappings;

    // OK and cancel buttons.

    private JButton okButton = new JButton(decode(""));
    private JButton cancelButton = new JButton(Messages.CANCEL);

    // The main dialog panel.

    ClassPropertyPanel propertyPanel;

    // The message label and its icon.

    JLabel messageLabel = null;
    ImageIcon messageIcon = new ImageIcon((iconOwner == null
            ? (iconOwner = loadClassOrFail(decode(""))) : iconOwner)
            .getResource(decode("")));

    // Cached class used to look up the message icon resource.

    static Class iconOwner;

    /**
     * The NameMappingDialog constructor saves the name mappings and creates
     * the ClassPropertyPanel with all of the classes and the message label.
     */

    NameMappingDialog(Frame parent, Hashtable classInfos, Hashtable mappings)
    {
        super(parent, true);

        setTitle(decode(""));

        // Save the name mappings which will be modified on 'OK' and unchanged
        // on cancel.

        this.mappings = mappings;

        // Panel holding the class properties.

        setLayout(new BorderLayout());

        JPanel classPanel = new JPanel();
        classPanel.setBorder(BorderFactory.createTitledBorder(decode("")));

        messageLabel = new JLabel("", null, JLabel.LEFT);
        messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        messageLabel.setFont(new Font(decode(""), Font.BOLD, 10));

        propertyPanel = new ClassPropertyPanel(mappings, messageLabel);

        classPanel.setLayout(new BorderLayout());
        classPanel.add(propertyPanel, decode(""));

        add(classPanel, decode(""));

        // Add the ok and cancel buttons and the window listener.

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 0.0;
        
        c.gridx = 0;
        
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 10, 2, 2);
        buttonPanel.add(messageLabel, c);
        c.gridx = 1;
        c.weightx = 0.0;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.EAST;
        buttonPanel.add(cancelButton, c);
        c.gridx = 2;
        buttonPanel.add(okButton, c);
        
        add(buttonPanel, decode(""));

        setSize(600, 400);

        // add all of the currently loaded classes with their fields and
        // methods, sorted.

        Vector vClassInfo = new Vector(classInfos.values());
        Collections.sort(vClassInfo, new ClassInfoComparator(this));
        for (int i = 0; i < vClassInfo.size(); i++)
        {
            ComWrapperGenerator cwg = (ComWrapperGenerator) vClassInfo.get(i);
            propertyPanel.addClass(cwg);
        }

        CloseWindowListener cwl = new CloseWindowListener(this);
        addWindowListener(cwl);
    }

    /**
     * Display a message in the messageLabel.
     */

    public void displayMessage(String message)
    {
        messageLabel.setText(message);
        messageLabel.setIcon(messageIcon);
    }

    /**
     * Clear the message from the messageLabel.
     */

    public void clearMessage()
    {
        messageLabel.setText("");
        messageLabel.setIcon(null);
    }

    public void actionPerformed(ActionEvent event)
    {
        // If the OK button was clicked, copy the name mappings from the
        // property panel and close the dialog.

        if (event.getSource() == okButton)
        {
            // Replace the current mappings with those of the property panel.
            
            mappings.clear();
            mappings.putAll(propertyPanel.getNameMappings());

            // Last, dispose the dialog.

            dispose();
        }

        else if (event.getSource() == cancelButton)
            dispose();
    }
    
    // Loads a class by name, rethrowing a missing class as an error.

    static Class loadClassOrFail(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // XOR-decodes an obfuscated string constant.

    private static String decode(String s)
    {
        char ca[] = s.toCharArray();
        int l = ca.length;
        for (int i = 0; i < l; i++)
            ca[i] ^= _mnemonics [i % 5];
        return new String(ca);
    }

    // XOR key used by decode.

    private static int _mnemonics [] = { 0x6A, 0x2B, 0x47, 0x69, 0x16 };
}
