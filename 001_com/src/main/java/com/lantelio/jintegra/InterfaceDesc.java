package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * The description of a COM interface that a Java class implements or a proxy class calls:
 * its IID, the Java interface, and its members in vtable order. The members of an interface
 * derived from IDispatch (kind 7) start at opnum 7, after the IDispatch methods, which stay
 * served by IDispatch; those of any other interface start at opnum 3, after IUnknown.
 */
public class InterfaceDesc
{
	static Hashtable descriptorsByIid = new Hashtable();

	Uuid iid;
	Class targetClass;
	Class proxyClass;
	int typeKind;
	MemberDesc[] vtableMembers;
	MemberDesc[] dispatchMembers;

	static
	{
		// IEnumVARIANT ([MS-OAUT] 3.3): Next, Skip, Reset, Clone, served by EnumerationWrapper
		Param next = new Param("rgVar", 0x400C, Param.OUT, 8, null, Object.class);
		next.arraySizeParamIndex = 0;
		Param clone = new Param("ppEnum", 0x400D, Param.OUT, 3, InterfaceIds.IID_IENUM_VARIANT, null);
		InterfaceDesc enumVariant = new InterfaceDesc(InterfaceIds.IID_IENUM_VARIANT, EnumerationWrapper.class, null, 3,
			new MemberDesc[] {
				new MemberDesc("Next", new Class[] { Integer.TYPE, Object[].class, int[].class }, new Param[] {
					new Param("celt", 19, Param.IN, 8, null, null), next,
					new Param("pCeltFetched", 0x4013, Param.OUT, 8, null, null), new Param("", 25, 8, 8, null, null) }),
				new MemberDesc("Skip", new Class[] { Integer.TYPE }, new Param[] {
					new Param("celt", 19, Param.IN, 8, null, null), new Param("", 25, 8, 8, null, null) }),
				new MemberDesc("Reset", new Class[0], new Param[] { new Param("", 24, 8, 8, null, null) }),
				new MemberDesc("Clone", new Class[] { Object[].class }, new Param[] {
					clone, new Param("", 24, 8, 8, null, null) })
			});
	}

	/**
	 * @param proxyClass the class that calls the interface on a remote object, constructed
	 *        with the object reference; null: incoming references are wrapped in a Dispatch
	 */
	public InterfaceDesc(Uuid iid, Class targetClass, Class proxyClass, int kind, MemberDesc[] members)
	{
		this.iid = iid;
		this.targetClass = targetClass;
		this.proxyClass = proxyClass;
		this.typeKind = kind;
		if (kind == 7)
			dispatchMembers = members;
		else
			vtableMembers = members;
		descriptorsByIid.put(iid, this);
	}

	/** Makes the interface known by the name of its Java interface. */
	static void register(Uuid iid)
	{
		InterfaceDesc desc = forIid(iid);
		if (desc != null && desc.targetClass != null)
			InterfaceIds.uuidsToNames.put(iid, desc.targetClass.getName());
		InterfaceIds.iidsWeDontSupport.removeElement(iid);
	}

	static InterfaceDesc forIid(Uuid iid)
	{
		return (InterfaceDesc) descriptorsByIid.get(iid);
	}

	static MemberDesc getMember(Uuid iid, int opnum)
	{
		InterfaceDesc desc = forIid(iid);
		if (desc == null)
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.INTERFACE_IS_NULL, iid));
		return desc.getMember(opnum);
	}

	MemberDesc getMember(int opnum)
	{
		MemberDesc[] members = vtableMembers != null ? vtableMembers : dispatchMembers;
		int index = opnum - (vtableMembers != null ? 3 : 7);
		if (members == null || index < 0 || index >= members.length)
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.INTERFACE_DESC_INTERNAL_ERROR, iid, Integer.toString(opnum)));
		return members[index];
	}

	/** A Java object that calls the interface iid of an incoming object reference. */
	static Object forInterface(StdObjRef ref, Uuid iid) throws IOException
	{
		InterfaceDesc desc = iid == null ? null : forIid(iid);
		if (desc == null || desc.proxyClass == null)
			return new Dispatch(ref);
		try
		{
			return desc.proxyClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { ref });
		}
		catch (InvocationTargetException e)
		{
			if (e.getTargetException() instanceof IOException)
				throw (IOException) e.getTargetException();
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS, desc.proxyClass, e.getTargetException()));
		}
		catch (Exception e)
		{
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS, desc.proxyClass, e));
		}
	}

	public String toString()
	{
		return InterfaceIds.nameOf(iid);
	}
}
