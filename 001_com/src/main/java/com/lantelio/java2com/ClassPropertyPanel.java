/*
 * Edits the name mappings in a split pane. On the left is a tree whose hidden root holds one node
 * of global names and one node of analysed classes; on the right is a COM name field above a table
 * of the selected node's members. Every edit goes to a copy of the constructor's mappings, which
 * is shared with the MappingTableModel and returned by getNameMappings, so the caller's table
 * changes only if the caller takes that result. valueChanged turns a tree selection into the table
 * content, the field text and the button states. actionPerformed then applies the field and the
 * add and remove buttons to the node chosen there.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The panel of the name mapping dialog: a tree of the global name mappings and
 * the analysed classes, the COM name of the selected class and a table of the
 * members of the selected node with their COM names. It edits a copy of the
 * name mappings.
 */
@SuppressWarnings("serial")
class ClassPropertyPanel extends JPanel implements ActionListener, TreeSelectionListener
{
    private Hashtable mappings;
    private JLabel messageLabel;

    private ClassTreeNode rootNode = new ClassTreeNode(ClassTreeNode.TYPE_GROUP, "", null);
    private ClassTreeNode globalNode;
    private ClassTreeNode classesNode =
        new ClassTreeNode(ClassTreeNode.TYPE_GROUP, Messages.EXISTING_CLASSES_INTERFACES, null);
    private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    private JTree tree = new JTree(treeModel);

    private MappingTableModel tableModel;
    private JTable table;
    private JTextField classNameField = new JTextField();

    private JButton addButton = new JButton(Messages.ADD);
    private JButton removeButton = new JButton(Messages.REMOVE);

    ClassPropertyPanel(Hashtable mappings, JLabel messageLabel)
    {
        super(new BorderLayout());

        // Copying the entries keeps the caller's table untouched while the user edits, for example
        // if the dialog is cancelled.
        this.mappings = new Hashtable(mappings);
        this.messageLabel = messageLabel;

        // The global mappings are those of a bare member name.

        Vector globalNames = new Vector();
        for (Enumeration en = this.mappings.keys(); en.hasMoreElements();)
        {
            // Concatenating with "" turns any key object into its text; keys that contain a space
            // are left out of the global list.
            String key = en.nextElement() + "";
            if (key.indexOf(' ') == -1)
                globalNames.addElement(key);
        }
        globalNode = new ClassTreeNode(ClassTreeNode.TYPE_GLOBAL_MAPPING, Messages.NAMES, globalNames);
        rootNode.add(globalNode);
        rootNode.add(classesNode);
        // The two group nodes are added after the model was built, so the model must reload before
        // the tree shows them.
        treeModel.reload();
        // With the root hidden, the global names and the classes appear as the top-level entries.
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(this);

        tableModel = new MappingTableModel(this.mappings);
        table = new JTable(tableModel);
        // A single renderer, coloured like the table header, is shared by every column header.
        LabelCellRenderer headerRenderer = new LabelCellRenderer(table.getTableHeader().getBackground());
        for (int i = 0; i < tableModel.getColumnCount(); i++)
            table.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        table.getColumnModel().getColumn(MappingTableModel.COLUMN_ENABLED).setMaxWidth(60);
        table.getColumnModel().getColumn(MappingTableModel.COLUMN_ICON).setMaxWidth(20);

        JPanel classNamePanel = new JPanel(new BorderLayout());
        classNamePanel.add(new JLabel(Messages.COM_NAME), BorderLayout.WEST);
        classNamePanel.add(classNameField, BorderLayout.CENTER);
        classNameField.addActionListener(this);
        // The field stays disabled until a class is selected, because actionPerformed stores its
        // text under the current node's class name.
        classNameField.setEnabled(false);

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(classNamePanel, BorderLayout.NORTH);
        tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        tablePanel.add(buttonPanel, BorderLayout.SOUTH);

        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        addButton.setEnabled(false);
        removeButton.setEnabled(false);

        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tablePanel), BorderLayout.CENTER);
    }

    /**
     * Add an analysed class to the tree.
     */

    void addClass(ComWrapperGenerator classInfo)
    {
        classesNode.add(new ClassTreeNode(classInfo));
        // Reloading rebuilds the tree's view, so the classes node is expanded again to keep the
        // new class visible.
        treeModel.reload();
        tree.expandPath(new TreePath(classesNode.getPath()));
    }

    /**
     * The name mappings as edited in this panel.
     */

    Map getNameMappings()
    {
        // This returns the edited copy itself, not a new copy, so later edits in the panel still
        // reach the caller's reference.
        return mappings;
    }

    /**
     * Show the members of the selected node. The global names can be added to
     * and removed.
     */

    public void valueChanged(TreeSelectionEvent e)
    {
        // A pending cell edit is committed first, so it is saved to the node it was made on before
        // the table switches nodes.
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();

        TreePath path = tree.getSelectionPath();
        ClassTreeNode node = path == null ? null : (ClassTreeNode) path.getLastPathComponent();
        // Only class nodes and the global node have members; any other node, such as the classes
        // group, counts as no selection.
        if (node != null && !node.isClass() && !node.isGlobalMapping())
            node = null;
        tableModel.setCurrentClassNode(node);

        boolean global = node != null && node.isGlobalMapping();
        addButton.setEnabled(global);
        removeButton.setEnabled(global);

        // A class is mapped under its full name; the field shows its mapping, else its COM name.

        boolean isClass = node != null && node.isClass();
        String className = isClass ? (String) mappings.get(node.getFullClassname()) : null;
        classNameField.setText(isClass && className == null ? node.getCOMName() : className);
        classNameField.setEnabled(isClass);

        // This cast requires the message label to sit inside a NameMappingDialog window.
        NameMappingDialog dialog = (NameMappingDialog) SwingUtilities.getWindowAncestor(messageLabel);
        if (isClass)
            dialog.displayMessage(node.getCOMName());
        else
            dialog.clearMessage();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();

        if (e.getSource() == classNameField)
            mappings.put(tableModel.getCurrentNode().getFullClassname(), classNameField.getText().trim());
        else if (e.getSource() == addButton)
        {
            // A new entry is added only when NEW_NAME is not mapped yet, so repeated clicks cannot
            // create duplicates until that entry is renamed.
            if (mappings.get(Messages.NEW_NAME) == null)
                tableModel.addGlobalMapping(Messages.NEW_NAME, Messages.NEW_NAME);
        }
        else if (e.getSource() == removeButton)
        {
            int row = table.getSelectedRow();
            // getSelectedRow returns -1 when no row is selected, and then nothing is removed.
            if (row != -1)
                tableModel.removeGlobalMapping(tableModel.getCurrentNode().getFieldName(row));
        }
    }
}
