package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * The description of one parameter of a member (or one field of a structure): its name,
 * its VARIANT type and how it is passed. The last parameter of a member is its return value.
 */
public class Param
{
	static final int IN = 2, OUT = 4, RETVAL = 16;

	String name;
	int vt;
	int flags;
	int[] fixedArrayDimensions;
	int arraySizeParamIndex = -1;
	Uuid assocUuid;
	int assocKind;		// TYPEKIND of the associated type: 1 record, 3 interface, 4 dispinterface, 5 coclass
	Class assocClass;
	Field field;

	public Param(String name, int vt, int flags, int assocKind, Uuid assocUuid, Class assocClass)
	{
		this.name = name;
		this.vt = vt;
		this.flags = flags;
		this.assocKind = assocKind;
		this.assocUuid = assocUuid;
		this.assocClass = assocClass;
	}

	boolean isInput()
	{
		return (flags & IN) != 0;
	}

	/** An LCID parameter: read from the wire, but not handed to the Java member. */
	boolean isIgnored()
	{
		return (flags & 1) != 0;
	}

	/** Passed as a 1-element array: a VT_BYREF type, an [out] parameter or the return value. */
	boolean isByRef()
	{
		return (vt & 0x4000) != 0 || (flags & OUT) != 0;
	}

	boolean isRetval()
	{
		return (flags & RETVAL) != 0;
	}

	boolean isArray()
	{
		return (vt & 0x2000) != 0 || fixedArrayDimensions != null;
	}

	/** A Java object for an incoming interface pointer of the associated type. */
	Object wrap(StdObjRef ref) throws IOException
	{
		if (assocClass.isInterface())
			return InterfaceDesc.forInterface(ref, assocUuid);
		try
		{
			return assocClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { ref });
		}
		catch (InvocationTargetException e)
		{
			if (e.getTargetException() instanceof IOException)
				throw (IOException) e.getTargetException();
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e.getTargetException(), assocClass));
		}
		catch (Exception e)
		{
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, assocClass));
		}
	}

	public String toString()
	{
		return name + " vt=" + vt + " flags=" + flags;
	}
}
