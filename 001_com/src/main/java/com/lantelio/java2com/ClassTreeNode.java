package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/** Implementation of the TreeNode class used to store reflection data from the source classes. 
	<p>A node either holds a simple list of global mapping names, or class information
	returned by a ComWrapperGenerator. This class passes requests onto the relevant data.</p>
*/
@SuppressWarnings("serial")
class ClassTreeNode extends DefaultMutableTreeNode
{
	static final int TYPE_NONE = 0;
	static final int TYPE_CLASS = 1;
	static final int TYPE_GLOBAL_MAPPING = 2;
	static final int TYPE_GROUP = 3;
	private int kind;  // see constants 
	private String displayName;
	private Vector globalNames;	// homogeneous Vector of strings (only used for mapping)
	private ComWrapperGenerator classInfo;


	/** Creates a group/mapping tree node. 
		@param nodeType		The category of node
		@param displayName	The string that will appear in the tree display
		@param globalNames	If it is a global mapping node, this gives the list of mappings.
	*/
	public ClassTreeNode(int nodeType, String displayName, Vector globalNames)
	{
		kind = nodeType;
		this.displayName = displayName;
		this.globalNames = globalNames;
	}


	/** Creates a class information node. Sorts the methods and fields for display in the tree.
		@param generator Reflection information on the Java COM server
	*/
	public ClassTreeNode(ComWrapperGenerator generator)
	{
		classInfo = generator;

		MemberComparator memberComparator = new MemberComparator(this);
		Collections.sort(classInfo.getMethods(), memberComparator);
		Collections.sort(classInfo.getFields(), memberComparator);
		String tmp = classInfo.sourceClass.toString();
		int pos = tmp.lastIndexOf("");
		if (pos != -1)
			tmp = tmp.substring(pos+1, tmp.length());
		displayName = tmp;
		kind = TYPE_CLASS;
	}
	

	/** Returns true if this type of tree node encapsulates class info. */
	public boolean isClass()
	{
		return kind==TYPE_CLASS;
	}
	
	
	/** Returns true if this type of tree node stores a collection of global mappings. */
	public boolean isGlobalMapping()
	{
		return kind==TYPE_GLOBAL_MAPPING;
	}


	/**
		Returns the field display name for the index given.
		@param rowIndex The index to be read for the display name
		@return For the global mappings nodes, this is the global name; for class names, it 
			returns the member name, plus a brief list of parameter types.
	*/
	public String getFieldName(int rowIndex)
	{
		if (isGlobalMapping())
			return (String) globalNames.get(rowIndex);
		else if (isClass())
		{
			int methodCount = classInfo.getMethods().size();
			if (rowIndex < methodCount)
			{
				// print the method name. 
				Method m = (Method) classInfo.getMethods().get(rowIndex);
				String s = m.toString();
				String paramlist = s.substring(s.indexOf('(')+1, s.indexOf(')'));
				
				return m.getName()+""+paramlist+"";  
			}
			else
			{
				// field
				Field f = (Field) classInfo.getFields().get(rowIndex-methodCount);
				return f.getName();
			}
        }
		else 
			return decrypt("");
	}

	
	public String getFieldSignature(int rowIndex)
	{
		if (isGlobalMapping())
			return getFieldName(rowIndex);
		else if (isClass())
		{
			int methodCount = classInfo.getMethods().size();
			String fullName;
			if (rowIndex < methodCount)
				fullName = classInfo.getMethods().get(rowIndex).toString();
			else
				fullName = classInfo.getFields().get(rowIndex-methodCount).toString();
			return fullName;
		}
		else 
			return "";
	}


	public int getFieldCount()
	{
		if (isGlobalMapping())
			return globalNames.size();
		else if (isClass())
			return classInfo.getMethods().size() + classInfo.getFields().size();
		return 0;
	}
	
	
	public void addField(String strMethodName){
		globalNames.add(strMethodName);
	}
	

	public void removeField(String strMethodName){
		globalNames.remove(strMethodName);
	}
	
	public void updateFieldName(String oldMethodName, String strMethodName)
	{
		globalNames.setElementAt(strMethodName, globalNames.indexOf(oldMethodName));
	}


	// properties
	
	/**
		@return The full class name of the class represented by this node.
	*/
	public String getFullClassname()
	{
		if (isClass())
			return classInfo.sourceClass.toString();
		else
			return displayName;
	}
	
	
	/** Returns the COM interface or class name of the class held by this node.
	*/
	public String getCOMName()
	{
		if (classInfo.isInterface())
			return classInfo.getIdlInterfaceName();
		else
			return classInfo.getIdlClassName();
	}


	/** Returns the display name of the class represented in this node.
	*/
	public String toString()
	{
		return displayName;
	}
	
	
	// decodes an obfuscated string constant
	private static String decrypt(String x) {
	    char[] ch=x.toCharArray();
	    for (int i=0,l=ch.length;i<l;i++) 
			ch[i]^=(i%5)==0?39:      
				(i%5)==1?38:      
				(i%5)==2?50:      
				(i%5)==3?2:37;
	    return new String(ch);
	}

}
