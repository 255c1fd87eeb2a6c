package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The description of a COM structure (TKIND_RECORD) mapped to a Java class with public
 * fields: one Param a field, in their order in the structure.
 */
public class StructDesc
{
	static Hashtable descriptorsByClass = new Hashtable();

	Class targetClass;
	Param[] fields;
	private int alignment;

	public StructDesc(Class targetClass, Param[] fields)
	{
		this.targetClass = targetClass;
		this.fields = fields;
		for (int i = 0; fields != null && i < fields.length; i++)
		{
			try
			{
				fields[i].field = targetClass.getField(fields[i].name);
			}
			catch (NoSuchFieldException e)
			{
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.FIELD_NOT_FOUND_IN_STRUCT_CLASS, fields[i].name, targetClass));
			}
		}
		descriptorsByClass.put(targetClass, this);
	}

	/** The description of a structure class; the class registers it when it initialises. */
	static StructDesc forClass(Class cls)
	{
		StructDesc desc = (StructDesc) descriptorsByClass.get(cls);
		if (desc == null)
		{
			try
			{
				Class.forName(cls.getName(), true, cls.getClassLoader());
			}
			catch (ClassNotFoundException e)
			{
			}
			desc = (StructDesc) descriptorsByClass.get(cls);
			if (desc == null)
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNKNOWN_STRUCT_CLASS, cls));
		}
		return desc;
	}

	static int alignmentOf(Class cls)
	{
		return forClass(cls).alignment();
	}

	/** The NDR alignment of the structure: the largest alignment of its fields. */
	synchronized int alignment()
	{
		if (alignment == 0)
		{
			int result = 1;
			for (int i = 0; fields != null && i < fields.length; i++)
				result = Math.max(result, fields[i].isArray() && fields[i].fixedArrayDimensions == null ? 4 : Marshaller.alignmentOf(fields[i]));
			alignment = result;
		}
		return alignment;
	}

	public String toString()
	{
		return targetClass.getName();
	}
}
