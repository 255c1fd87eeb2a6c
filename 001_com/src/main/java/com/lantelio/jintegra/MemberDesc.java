/*
 * Describes a public method or field by name and parameter types, and binds it to a concrete class
 * through resolve, which must run before member, method or constructor are read. For a method
 * whose only parameter is a non-primitive type, resolve can also record that type's constructor
 * taking wrapperClass and a public method of that type found by name. wrapperClass is static,
 * loaded on first need and then shared by every instance. toString builds a label from the name
 * and the parameter types.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class MemberDesc
{
	String name;
	Class[] paramTypes;
	Param[] params;
	Member member;
	boolean isField;
	int flags;
	Method method;
	Constructor constructor;
	static Class wrapperClass;

	public MemberDesc(String name, Class[] paramTypes, Param[] params)
	{
		this(name, 0, paramTypes, params, false);
	}

	public MemberDesc(String name, Class[] paramTypes, Param[] params, boolean isField)
	{
		this(name, 0, paramTypes, params, isField);
	}

	public MemberDesc(String name, int flags, Class[] paramTypes, Param[] params)
	{
		this(name, flags, paramTypes, params, false);
	}

	public MemberDesc(String name, int flags, Class[] paramTypes, Param[] params, boolean isField)
	{
		this.name = name;
		this.paramTypes = paramTypes;
		this.params = params;
		this.isField = isField;
		this.flags = flags;
	}

	public synchronized void resolve(Class clazz, boolean failIfNotFound)
		throws NoSuchMethodException, NoSuchFieldException
	{
		// When Dispatch.debugSwitch is set, the name is looked up as a field even if isField is
		// false.
		if (!Dispatch.debugSwitch)
		{
			if (!isField)
			{
				// getMethod throws NoSuchMethodException when no public match exists, whatever
				// failIfNotFound says; the flag only gates the extra lookup below.
				member = clazz.getMethod(name, paramTypes);

				// If the single parameter type may be a wrapper
				if (failIfNotFound && paramTypes.length == 1 &&
					!paramTypes[0].isPrimitive())
				{
					// Look up the wrapper's constructor and accessor method
					try
					{
						constructor = paramTypes[0].getConstructor(wrapperClass == null ? (wrapperClass=loadClass(unscramble(""))) : wrapperClass);
						Method[] methods = paramTypes[0].getMethods();
						for (int i = 0; i < methods.length; i++)
						{
							// Find the accessor method by name
							if (methods[i].getName().equals(unscramble("")))
							{
								// If no method matches, method stays null while constructor may
								// already be set.
								method = methods[i];
								break;
							}
						}
					}
					catch (NoSuchMethodException e)
					{
						// No wrapper constructor: leave unwrapped
					}
				}
				return;
			}
		}
		
		member = clazz.getField(name);
	}

	public String toString()
	{
		if (!Dispatch.debugSwitch)
		{
			if (paramTypes == null)
			{
				return(name + "");
			}
		}

		String s = name + "";
		for (int i = 0; i < paramTypes.length; i++)
		{
			if (!Dispatch.debugSwitch)
			{
				if (i != 0)
				{
					s += unscramble("");
				}
			}

			s += paramTypes[i];
		}
		return(s + "");
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so callers need no try block.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String unscramble(String s)
	{
		char[] c = s.toCharArray();
		// Each char is XORed with a key cycling through five values by i % 5, so applying this
		// twice returns the input.
		for (int i = 0, n = c.length; i < n; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 33; break;
				case 1: key = 39; break;
				case 2: key = 56; break;
				case 3: key = 95; break;
				default: key = 34; break;
			}
			c[i] ^= key;
		}
		return new String(c);
	}
}
