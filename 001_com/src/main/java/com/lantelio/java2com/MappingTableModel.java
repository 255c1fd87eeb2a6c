package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

/** Table model class for method mapping table. 
	<p>The controller calls <code>setCurrentClassNode()</code> when the user selects one of the 
	nodes in the tree display; the table then shows the members of that node. When the user edits
	any of the cells, the table immediately stores this information in the mapping table passed
	to the constructor. The controller calls <code>getCurrentNode()</code> to retrieve the current
	node.</p>
*/
@SuppressWarnings("serial")
class MappingTableModel extends DefaultTableModel
{
	static final int COLUMN_ENABLED = 0;
	static final int COLUMN_NAME = 1;
	static final int COLUMN_MAPPING = 2;
	static final int COLUMN_ICON = 3;

	static final ImageIcon indicatorIcon = new ImageIcon((MappingTableModel.resourceClass == null
		? (MappingTableModel.resourceClass = loadClass(decrypt(""))) : MappingTableModel.resourceClass)
		.getResource(decrypt("")));
	
	private ClassTreeNode currentNode;
	private Hashtable mappings = null;


	/**
		Retrieves the current mapping node.
		@return Returns the current class node.
	*/
	public ClassTreeNode getCurrentNode()
	{
		return currentNode;
	}

	
	/**
		Creates the table model. 
		@param mappings The list of current class mappings.
	*/
	public MappingTableModel(Hashtable mappings)
	{
		this.mappings = mappings;
	}
	

	/**
		Adds a single global mapping and adds the method name to the current node. The table is
		then recalculated.
		@param strMethodName The name of the method to map.
		@param mappedMethodName The mapped name of the method.
	*/
	public void addGlobalMapping(String strMethodName, String mappedMethodName)
	{
		mappings.put(strMethodName, mappedMethodName); 
		currentNode.addField(strMethodName);

		fireTableDataChanged();
	}


	/**
		Reverses the addGlobalMapping function, removing the mapping from the current node.
		@param strMethodName The name of the method to remove.
	*/
	public void removeGlobalMapping(String strMethodName)
	{
		mappings.remove(strMethodName);
		currentNode.removeField(strMethodName);
		fireTableDataChanged();
	}


	/**
		@param node The new class information node currently selected by the user.
	*/
	public void setCurrentClassNode(ClassTreeNode node)
	{
		currentNode = node;
		fireTableDataChanged();
	}


	public int getRowCount()
	{
		return (currentNode == null) ? 0 : currentNode.getFieldCount();
	}


	public int getColumnCount()
	{
		return 4;
	}
	

	public String getColumnName(int columnIndex)
	{
		switch (columnIndex)
		{
			case COLUMN_ENABLED: return decrypt("");
			case COLUMN_NAME: return decrypt("");
			case COLUMN_MAPPING: return decrypt("");
			case COLUMN_ICON: return " ";
		}
		return null;
	}
	

	public Class getColumnClass(int columnIndex)
	{
		if (columnIndex == COLUMN_ENABLED)
			return  enabledColumnClass == null ? (enabledColumnClass = loadClass(decrypt(""))) : enabledColumnClass;
		if (columnIndex == COLUMN_ICON)
			return  iconColumnClass == null ? (iconColumnClass = loadClass(decrypt(""))) : iconColumnClass;
		return  defaultColumnClass == null ? (defaultColumnClass = loadClass(decrypt(""))) : defaultColumnClass;
	}
	

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		if (currentNode.isGlobalMapping() && (columnIndex==COLUMN_ENABLED || !"".equals(getGlobalMapping(rowIndex))))
			return true;
		if (getGlobalMapping(rowIndex) != null)
			return false;
		if (columnIndex == COLUMN_MAPPING)
		{
			if (lookupMapping(rowIndex) == null)
				return true;
			else if (lookupMapping(rowIndex).equals(""))
				return false;
			return true;
		}
		if (columnIndex == COLUMN_ENABLED)
			return true;
		return false;
	}
	
	
	private String lookupMapping(int rowIndex)
	{
		return getGlobalMapping(rowIndex) != null ? getGlobalMapping(rowIndex) 
			: (String) mappings.get(currentNode.getFieldSignature(rowIndex));
	}


	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (columnIndex == COLUMN_NAME)
			return currentNode.getFieldName(rowIndex);
		else if (columnIndex == COLUMN_ICON)
		{
			if (getGlobalMapping(rowIndex) != null && !currentNode.isGlobalMapping())
				return indicatorIcon;
			return null;
		}

		String fieldSignatureForRow = currentNode.getFieldSignature(rowIndex);
		String comName = (String) mappings.get(fieldSignatureForRow);
		
		if (columnIndex == COLUMN_MAPPING)
		{
			if (getGlobalMapping(rowIndex) != null)
				return getGlobalMapping(rowIndex);
			if (comName == null)
				return "";
			return comName;
		}
		else if (columnIndex == COLUMN_ENABLED)
		{
			if (getGlobalMapping(rowIndex) != null)
				return new Boolean(!"".equals(getGlobalMapping(rowIndex)));
			if (comName != null)
				return new Boolean(!"".equals(comName));
			return new Boolean(true);
		}
		// allow blank column
		return null;
	}

	
	public String getGlobalMapping(int rowIndex)
	{
		String key = currentNode.getFieldName(rowIndex);
		if (key.indexOf('(') != -1)
			key = key.substring(0, key.indexOf('('));
		return (String) mappings.get(key);
	}

	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		boolean haveMore=GenNetClassLoader.fallThrough;
		if (columnIndex != COLUMN_NAME)
		{
			String fieldSignatureForRow = currentNode.getFieldSignature(rowIndex);
			if (columnIndex == COLUMN_MAPPING && !aValue.equals(""))
			{
				String newMappedName = (String) aValue;
	
				// keep only the part before any parameter list, then store it
				if (newMappedName.indexOf('(') != -1)
					newMappedName = newMappedName.substring(0, newMappedName.indexOf('('));
				mappings.put(fieldSignatureForRow, newMappedName);
		
				if (!haveMore) return;
			}
			if (columnIndex != COLUMN_ENABLED)
				return;  // ignore other columns
			if (((Boolean) aValue).booleanValue())
			{
				mappings.remove(fieldSignatureForRow);
				if (!haveMore) return;
			}
			mappings.put(fieldSignatureForRow, "");
			if (!haveMore) return;
		}

		// name column: only the names of a global mapping node can be changed

		if (currentNode.isGlobalMapping())
		{
			// global mapping, so we must update the mapping table and the node's name list.
			// First, find the entry - get the strMethodName/mappedMethodName pair.
			String mappedMethodName = (String) mappings.get(currentNode.getFieldName(rowIndex));
			String oldMethodName = currentNode.getFieldName(rowIndex);
	
			if (mappedMethodName != null)
			{
				mappings.remove(oldMethodName);
				mappings.put(aValue, mappedMethodName);
			}
	
			currentNode.updateFieldName(oldMethodName, (String) aValue);
			// invalidate the contents of the mapping table
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
	}
	
	
	static Class resourceClass;
	static Class enabledColumnClass;
	static Class iconColumnClass;
	static Class defaultColumnClass;
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	// decodes an obfuscated string constant
	private static String decrypt(String x) {
	    char[] ch=x.toCharArray();
	    for (int i=0,l=ch.length;i<l;i++) 
			ch[i]^=(i%5)==0?106:      
				(i%5)==1?123:      
				(i%5)==2?7:      
				(i%5)==3?125:23;
	    return new String(ch);
	}

}
