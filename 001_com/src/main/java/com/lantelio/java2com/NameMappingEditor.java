package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * NameMappingEditor is a simple dialog to map a java name to a com name.
 */

class NameMappingEditor extends Dialog implements ItemListener, ActionListener, TextListener
{
    private Hashtable classInfos;
    private Hashtable nameMappings;

    // Name mapping entry fields.  The class is initially selected from
    // the list of loaded classes.  The member is the name of a field
    // or method that is owned by the selected class.  Methods are listed
    // with their signature.  The com name field is the desired name of
    // the corresponding com member.

    private Choice classChoice = new Choice();
    private Choice memberChoice = new Choice();
    private TextField memberField = new TextField();
    Panel memberPanel = new Panel();
    private Vector memberList;
    private TextField comNameField = new TextField();

    // The list of existing mappings along with the 2 buttons to add
    // the mapping to the list.

    private List mappingList = new List(15);
    private Button addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
    private Button addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);

    // The remove, close and cancel buttons.

    private Button removeButton = new Button(Messages.REMOVE_SELECTED);
    private Button closeButton = new Button(Messages.CLOSE);
    private Button cancelButton = new Button(Messages.CANCEL);

    /**
     * NameMappingEditor initially displays a list of the java classes that
     * have been loaded and the existing java->com mappings.  You can delete
     * mappings but changes are not committed unless you press the close button.
     */

    NameMappingEditor(Frame parent, Hashtable classInfos, Hashtable nameMappings)
    {
        super(parent, true);

        setTitle(Messages.NAMES_DIALOG_TITLE);

        // Save the hashtables.

        this.classInfos = classInfos;
        this.nameMappings = nameMappings;

        // Create the dialog display region.

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        Panel p = new Panel(new BorderLayout());
        p.add(new Label(Messages.JAVA_CLASS_INTERFACE), decode(""));
        p.add(classChoice, decode(""));
        gbl.setConstraints(p, gbc);
        add(p);

        p = new Panel(new BorderLayout());
        p.add(new Label(Messages.MEMBER), decode(""));
        memberPanel.setLayout(new CardLayout());
        memberPanel.add(decode(""), memberField);
        memberPanel.add(decode(""), memberChoice);
        p.add(memberPanel, decode(""));
        gbl.setConstraints(p, gbc);
        add(p);

        p = new Panel(new BorderLayout());
        p.add(new Label(Messages.COM_NAME), decode(""));
        p.add(comNameField, decode(""));
        gbl.setConstraints(p, gbc);
        add(p);

        p = new Panel(new FlowLayout());
        p.add(addClassButton);
        p.add(addMemberButton);
        gbl.setConstraints(p, gbc);
        add(p);

        Label l = new Label(Messages.EXISTING_NAME_CHANGES);
        gbl.setConstraints(l, gbc);
        add(l);
        gbl.setConstraints(mappingList, gbc);
        add(mappingList);

        p = new Panel(new FlowLayout());
        p.add(removeButton);
        p.add(closeButton);
        p.add(cancelButton);
        gbl.setConstraints(p, gbc);
        add(p);

        // Enter all of the currently loaded classes in the class choice box.

        classChoice.add("");

        // first add the classes that have been loaded.

        Enumeration en = classInfos.keys();
        while (en.hasMoreElements())
        {
            Class c = (Class) en.nextElement();
            insertClassName(c.getName());
        }

        // Enter all of the existing mapping changes into the list so that they
        // can be removed.

        en = nameMappings.keys();

        while (en.hasMoreElements())
        {

            String mk = en.nextElement() + "";
            String key, item;

            if (mk.indexOf(" ") == -1){
                key = decode("") + mk ;
            } else {
                key = mk;
            }

            item = key + decode("") + nameMappings.get(mk) + "";

            addMappingItem(item);
        }

        // Add the necessary item listeners.

        classChoice.addItemListener(this);
        memberChoice.addItemListener(this);
        mappingList.addItemListener(this);

        addClassButton.addActionListener(this);
        addMemberButton.addActionListener(this);
        removeButton.addActionListener(this);
        closeButton.addActionListener(this);
        cancelButton.addActionListener(this);

        comNameField.addTextListener(this);
        memberField.addTextListener(this);

        // Disable all of the buttons.

        addClassButton.setEnabled(false);
        addMemberButton.setEnabled(false);
        removeButton.setEnabled(false);

        pack();
    }

    /**
     * The comNameField and/or the memberField have changed.  Make sure the
     * fields contain valid values and update the button states.
     */

    public void textValueChanged(TextEvent e)
    {
        boolean comNameValid = isComNameValid();

        // If no class is selected the add class button is always
        // disabled and a member mapping also needs a valid member name.

        if (classChoice.getSelectedItem().equals(""))
        {
            addClassButton.setEnabled(false);
            addMemberButton.setEnabled(isMemberNameValid() && comNameValid);
        }

        else
        {
            addClassButton.setEnabled(comNameValid);
            addMemberButton.setEnabled(comNameValid);
        }
    }

    /**
     * Make sure the member name is not empty and contains only valid java
     * identifier characters.
     */

    private boolean isMemberNameValid()
    {
        char ca[] = memberField.getText().trim().toCharArray();
        boolean valid = ca.length != 0;

        for (int i = 0; i < ca.length; i++)
        {
            if (!Character.isJavaIdentifierPart(ca[i]))
                return false;
        }

        return valid;
    }

    /**
     * Make sure the com name contains only valid java identifier characters.
     */

    private boolean isComNameValid()
    {
        char ca[] = comNameField.getText().trim().toCharArray();
        boolean valid = true;

        for (int i = 0; i < ca.length; i++)
        {
            if (!Character.isJavaIdentifierPart(ca[i]))
                return false;
        }

        return valid;
    }

    /**
     * Insert a class name in the class choice list sorted alphabetically.
     */

    void insertClassName(String name)
    {
        int count = classChoice.getItemCount();
        int i;

        for (i = 0; i < count; i++)
        {
            if (name.compareTo(classChoice.getItem(i)) < 0){
               classChoice.insert(name, i);
               return;
            }
        }

        classChoice.add(name);
    }

    /**
     * Add a java name to com name mapping item to the list sorted alphabetically.
     */

    int addMappingItem(String item)
    {
        int count = mappingList.getItemCount();
        int i;

        for (i = 0; i < count; i++)
        {
            if (item.compareTo(mappingList.getItem(i)) < 0)
            {
                mappingList.addItem(item, i);
                return i;
            }
        }

        mappingList.add(item);
        return mappingList.getItemCount() - 1;
    }


    /**
     * We will receive events from the close, cancel, add and remove buttons.
     */

    public void actionPerformed(ActionEvent event)
    {
        // If the close button was clicked, rebuild the name mappings
        // from the entries of the mapping list.

        if (event.getSource() == closeButton)
        {
            // Remove all of the mappings that might exist since they will
            // all be rebuilt.

            nameMappings.clear();

            // Put in the mappings.

            String mi[] = mappingList.getItems();
            for (int i = 0; i < mi.length; i++)
            {
                // Get the java name in front of the separator.

                String jn = mi[i].substring(0, mi[i].indexOf(decode("")));

                // Remove the two character prefix added to bare member names.

                if (jn.startsWith(decode("")))
                    jn = jn.substring(2);

                // Get the com name behind the separator, minus its last
                // character.

                String cn = mi[i].substring(mi[i].indexOf(decode("")) + 3);
                cn = cn.substring(0, cn.length() - 1);

                nameMappings.put(jn, cn);
            }

            // Last, dispose the dialog.

            dispose();
        }

        else if (event.getSource() == cancelButton)
            dispose();

        // If the add class name button was clicked, try to add a mapping
        // entry for a class name.

        else if (event.getSource() == addClassButton)
        {
            String cn = classChoice.getSelectedItem();

            // Don't add anything if we are unable to load the class.

            try
            {
                String ns = GenNetClassLoader.getClassForName(cn) + "";

                // Remove map entry for this java name if it exists.

                String[] mi = mappingList.getItems();
                for (int i = 0; i < mi.length; i++)
                {
                    if (mi[i].startsWith(ns + decode("")))
                    {
                        mappingList.remove(i);
                        break;
                    }
                }

                // Add the new mapping.

                int indx = addMappingItem(ns + decode("") + comNameField.getText().trim() + "");

                // Select the new item in the list.

                mappingList.select(indx);
                removeButton.setEnabled(true);
            }

            catch (ClassNotFoundException e)
            {
                return;
            }
        }

        // If the add member name button was clicked, try to add a mapping
        // entry for the member name.

        else if (event.getSource() == addMemberButton)
        {
            String javaName;

            if (classChoice.getSelectedItem().equals(""))
            {
                // A member name typed without a class gets a prefix.

                javaName = decode("") + memberField.getText();
            }

            // A class without listed members has no member to map.

            else if (memberChoice.getSelectedIndex() < 0)
                return;

            else
                javaName = memberList.elementAt(memberChoice.getSelectedIndex()) + "";

            String mk = javaName + decode("");

            // Remove map entry for this java name if it exists.

            String[] mi = mappingList.getItems();
            for (int i = 0; i < mi.length; i++)
            {
                if (mi[i].startsWith(mk))
                {
                    // Map entry found.  Remove it.

                    mappingList.remove(i);
                    break;
                }
            }

            // Add the new mapping.

            int indx = addMappingItem(mk + "" + comNameField.getText().trim() + "");

            // Select the new item in the list.

            mappingList.select(indx);
            removeButton.setEnabled(true);
        }

        // If the remove button was pressed, remove the selected mapping
        // entry.

        else if (event.getSource() == removeButton)
        {
            int index = mappingList.getSelectedIndex();
            mappingList.remove(index);

            // Select the item that took the place of the removed one, or the
            // last item if the removed one was at the end of the list.

            if (index >= mappingList.getItemCount())
                index = mappingList.getItemCount() - 1;

            if (index >= 0)
                mappingList.select(index);
            else
                removeButton.setEnabled(false);
        }
    }

    /**
     * We will receive events from the class and member choice boxes. The member
     * choice and member field share the same display area.  They are toggled by
     * using the java.awt.CardLayout.
     */

    public void itemStateChanged(ItemEvent e)
    {
        // If the event is from the class choice box, create the member list and
        // enter the field and method signatures in the member choice box.

        if (e.getSource() == classChoice)
        {
            // Clear the com name text box

            comNameField.setText("");

            // Clear the member list.

            memberChoice.removeAll();
            memberList = null;

            String cn = classChoice.getSelectedItem();

            if (cn.equals(""))
            {
                ((CardLayout) (memberPanel.getLayout())).show(memberPanel, decode(""));
                addClassButton.setEnabled(false);
            }

            else
            {
                // A class is selected, so its name can be mapped.

                addClassButton.setEnabled(true);

                // Change the member name entry field to allow selection of a
                // class member name.

                ((CardLayout)(memberPanel.getLayout())).show(memberPanel, decode(""));

                // Add all of the methods (with signature) and all of the fields to the
                // memberChoice

                try
                {
                    Class targetClass = GenNetClassLoader.getClassForName(cn);
                    ComWrapperGenerator cwg = (ComWrapperGenerator) classInfos.get(targetClass);

                    // First, list all of the methods with signature.  Add the method
                    // object to the memberList which is kept in parallel with the
                    // memberChoice.

                    Vector methodVector = cwg.getMethods();
                    memberList = new Vector();

                    Enumeration en = methodVector.elements();
                    while (en.hasMoreElements())
                    {
                        Method m = (Method) en.nextElement();

                        String ms = m + "";
                        ms = ms.substring(ms.indexOf(""));
                        ms = ms.substring(0, ms.indexOf("")+1);

                        memberChoice.add(m.getName() + ms);
                        memberList.addElement(m);
                    }

                    // Now add all of the fields.

                    Vector fieldVector = cwg.getFields();
                    en = fieldVector.elements();
                    while (en.hasMoreElements())
                    {
                        Field f = (Field) en.nextElement();
                        memberChoice.add(f.getName());
                        memberList.addElement(f);
                    }
                }

                catch (ClassNotFoundException ee)
                {
                    // Ignored.
                }

                addClassButton.setEnabled(true);
            }
        }

        // If this is from the member choice list, clear the com name text field.

        else if (e.getSource() == memberChoice)
            comNameField.setText("");

        // An entry of the mapping list was selected.

        else if (e.getSource() == mappingList)
        {
            // Since there is a button for deleting a selected entry and
            // one of the entries are selected in the list, this button
            // can be enabled.

            removeButton.setEnabled(true);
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

    private static int _mnemonics [] = { 0x33, 0x13, 0x32, 0x5F, 0x60 };
}
