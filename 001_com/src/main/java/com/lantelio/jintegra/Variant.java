/*
 * Converts between Java values and the NDR form of COM VARIANTs, both as whole VARIANTs and as
 * typed parameters. A constructor fixes vt, choosing it from the value through vtOf when given
 * VT_VARIANT. writeVariant then emits the size, the vt and the arm that writeArm picks, while
 * write and writeBody emit only the pointer form or only the referent. Reading mirrors this:
 * readVariant and read fill vt and value from readArm, which hands scalars to readScalar and
 * arrays to readSafeArray. Both directions flatten one- and two-dimensional Java arrays into
 * SAFEARRAYs in the same element order, and coerceArray later converts the elements to the type a
 * caller needs.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A COM VARIANT: a VARTYPE and a Java value. On the wire a VARIANT is a wireVARIANT
 * ([MS-OAUT] 2.2.29): clSize, rpcReserved, vt, three reserved words, the union
 * discriminant, then the value of that type, naturally aligned, followed by what it
 * points to (BSTR as FLAGGED_WORD_BLOB, interfaces as MInterfacePointer, arrays as
 * wireSAFEARRAY 2.2.30, VT_BYREF values behind a referent id).
 *
 * Java values: VT_I2/UI2 Short, VT_I4/UI4/INT/UINT Integer, VT_R4 Float, VT_R8 Double,
 * VT_CY/I8/UI8 Long, VT_DATE Date, VT_BSTR String, VT_BOOL Boolean, VT_DECIMAL BigDecimal,
 * VT_I1/UI1 Byte, VT_ERROR Long (null for a missing argument, DISP_E_PARAMNOTFOUND),
 * VT_DISPATCH/UNKNOWN the object, VT_EMPTY/NULL null, arrays Java arrays of one or two
 * dimensions.
 */
public class Variant
{
	/**
	 * VT_ARRAY and VT_BYREF are flag bits OR-ed onto a base type, which is why the code recovers
	 * the base with vt & 0xFFF or vt & ~VT_BYREF.
	 */
	static final int VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6,
		VT_DATE = 7, VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12,
		VT_UNKNOWN = 13, VT_DECIMAL = 14, VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18, VT_UI4 = 19,
		VT_I8 = 20, VT_UI8 = 21, VT_INT = 22, VT_UINT = 23, VT_ARRAY = 0x2000, VT_BYREF = 0x4000;

	/**
	 * Written for a VT_ERROR whose value is null, and turned back into null by readScalar, so a
	 * missing optional argument survives a round trip as null.
	 */
	static final long DISP_E_PARAMNOTFOUND = 2147614724L;

	// SAFEARRAY element kinds (SF_TYPE) and feature flags
	static final int SF_I1 = 16, SF_I2 = 2, SF_I4 = 3, SF_I8 = 20, SF_BSTR = 8, SF_UNKNOWN = 13,
		SF_DISPATCH = 9, SF_VARIANT = 12, SF_RECORD = 36, SF_HAVEIID = 0x800D;
	/**
	 * FADF_HAVEVARTYPE is set on every array written here, so a reader takes the element VARTYPE
	 * from the high word of cLocks and not from sfType.
	 */
	static final int FADF_HAVEVARTYPE = 0x80, FADF_BSTR = 0x100, FADF_UNKNOWN = 0x200,
		FADF_DISPATCH = 0x400, FADF_VARIANT = 0x800;

	/**
	 * Used only as a trace label for the writer and reader calls, and as the prefix of element
	 * labels (name + k).
	 */
	String name;
	int vt;
	Object value;

	Variant(String name)
	{
		this.name = name;
	}

	/** A VARIANT of the type that fits the value. */
	Variant(String name, Object value)
	{
		this(name, VT_VARIANT, value);
	}

	/** A VARIANT of type vt; VT_VARIANT (12) takes the type that fits the value. */
	Variant(String name, int vt, Object value)
	{
		this.name = name;
		// A Variant given as the value is unwrapped, copying its type and value, so one Variant
		// never ends up holding another.
		if (vt == VT_VARIANT && value instanceof Variant)
		{
			this.vt = ((Variant) value).vt;
			this.value = ((Variant) value).value;
			return;
		}
		// For example new Variant("x", VT_VARIANT, new Integer(5)) gets VT_I4 (3); an explicit vt
		// is kept even when the value is of another class, and number() converts the value when it
		// is written.
		this.vt = vt == VT_VARIANT ? vtOf(value) : vt;
		this.value = value;
	}

	int getVT()
	{
		return vt;
	}

	Object getVARIANT()
	{
		return value;
	}

	/** Replaces the value and keeps the type (of a VT_BYREF variant: the value referred to). */
	void setVARIANT(Object value)
	{
		this.value = value;
	}

	public String toString()
	{
		return name + " vt=0x" + Integer.toHexString(vt) + " " + value;
	}

	// The VARTYPE that fits a Java value
	static int vtOf(Object value)
	{
		if (value == null)
			return VT_EMPTY;
		if (value instanceof Variant)
			return ((Variant) value).vt;
		// A Class value equal to EmptyVariant.TYPE is taken as VT_EMPTY and not as an object to
		// marshal.
		if (value instanceof Class && value == EmptyVariant.TYPE)
			return VT_EMPTY;
		// Looks through at most two array levels to the element class. Primitives, String and Date
		// give a typed array; any other element class, boxed types included, gives a VARIANT
		// array. So int[][] gives 0x2003, while Integer[] gives 0x200C.
		if (value.getClass().isArray())
		{
			Class c = value.getClass().getComponentType();
			if (c.isArray())
				c = c.getComponentType();
			return VT_ARRAY | (c.isPrimitive() || c == String.class || c == Date.class ? vtOfClass(c) : VT_VARIANT);
		}
		return vtOfClass(value.getClass());
	}

	/**
	 * The order of the tests matters: BigDecimal is caught before the general Number case, so only
	 * other Number classes fall to VT_R8, and any other class is sent as VT_DISPATCH.
	 */
	private static int vtOfClass(Class c)
	{
		if (c == Integer.class || c == Integer.TYPE) return VT_I4;
		if (c == Short.class || c == Short.TYPE) return VT_I2;
		if (c == Byte.class || c == Byte.TYPE) return VT_UI1;
		if (c == Long.class || c == Long.TYPE) return VT_I8;
		if (c == Float.class || c == Float.TYPE) return VT_R4;
		if (c == Double.class || c == Double.TYPE) return VT_R8;
		if (c == Boolean.class || c == Boolean.TYPE) return VT_BOOL;
		if (c == Character.class || c == Character.TYPE) return VT_UI2;
		if (c == String.class) return VT_BSTR;
		if (Date.class.isAssignableFrom(c)) return VT_DATE;
		if (BigDecimal.class.isAssignableFrom(c)) return VT_DECIMAL;
		if (Number.class.isAssignableFrom(c)) return VT_R8;
		return VT_DISPATCH;
	}

	//
	// Writing
	//

	static void writeEmpty(PacketWriter pw) throws IOException
	{
		new Variant("", VT_EMPTY, null).writeVariant(pw);
	}

	/** Writes the wireVARIANT (the referent of a VARIANT pointer). */
	void writeTo(PacketWriter pw) throws IOException
	{
		writeVariant(pw);
	}

	void writeVariant(PacketWriter pw) throws IOException
	{
		// The VARIANT is written into a sub writer behind a placeholder word, so that its whole
		// length is known before clSize is written. A 24-byte body gives clSize (24 + 7) / 8 = 3,
		// and the copy skips the 4 placeholder bytes.
		pw.writePadding(8);
		// Written aside first: clSize is the size of the whole in 8 byte units
		PacketWriter sub = pw.createSubWriter();
		sub.writeUnsignedInt(0L, null, null);
		sub.writeUnsignedInt(0L, null, null);
		sub.writeShort(vt, null, name);
		sub.writeShort(0, null, null);
		sub.writeShort(0, null, null);
		sub.writeShort(0, null, null);
		// For arrays the discriminant keeps only the flag bits: VT_ARRAY|VT_I4 (0x2003) gives
		// 0x2000.
		sub.writeUnsignedInt((vt & VT_ARRAY) != 0 ? vt & ~0xFFF : vt, null, null);
		writeArm(sub, vt, value);
		byte[] bytes = sub.getBytes();
		pw.writeUnsignedInt((bytes.length + 7) / 8, null, name);
		pw.writeBytes(bytes, 4, bytes.length - 4, null);
	}

	/** Writes the unique pointer to a value of this type (an array: to its SAFEARRAY). */
	void write(PacketWriter pw, String name) throws IOException
	{
		this.name = name;
		writeArm(pw, vt, value);
	}

	/** Writes what the pointer to this value refers to (an array: the wireSAFEARRAY). */
	void writeBody(PacketWriter pw, String name) throws IOException
	{
		this.name = name;
		// An array with a null value writes nothing here, because its null pointer was already
		// written by write.
		if ((vt & VT_ARRAY) != 0)
		{
			if (value != null)
				writeSafeArray(pw, vt & 0xFFF, value);
			return;
		}
		// VT_BYREF is dropped so that the referent is written as a plain value, with no second
		// referent id.
		writeArm(pw, vt & ~VT_BYREF, value);
	}

	// The value of type vt as it follows the discriminant, with what it points to
	private void writeArm(PacketWriter pw, int vt, Object v) throws IOException
	{
		// A by-reference value is a referent id followed by the value. A VARIANT referent is a
		// whole wireVARIANT with its own clSize, and any other type is its plain arm.
		if ((vt & VT_BYREF) != 0)
		{
			pw.writeUnsignedInt(pw.nextCallId(), null, name);
			if ((vt & ~VT_BYREF) == VT_VARIANT)
				new Variant(name, VT_VARIANT, v).writeVariant(pw);
			else
				writeArm(pw, vt & ~VT_BYREF, v);
			return;
		}
		if ((vt & VT_ARRAY) != 0)
		{
			// A null array becomes a null pointer (0), with no SAFEARRAY after it.
			if (v == null)
			{
				pw.writeUnsignedInt(0L, null, name);
				return;
			}
			pw.writeUnsignedInt(pw.nextCallId(), null, name);
			writeSafeArray(pw, vt & 0xFFF, v);
			return;
		}
		switch (vt)
		{
			case VT_EMPTY:
			case VT_NULL:
				return;

			// A null string becomes a null pointer; any other value goes through toString, so a
			// number is sent as its text.
			case VT_BSTR:
				if (v == null)
				{
					pw.writeUnsignedInt(0L, null, name);
					return;
				}
				pw.writeUnsignedInt(pw.nextCallId(), null, name);
				pw.writeBstr(v.toString(), name);
				return;

			case VT_DISPATCH:
			case VT_UNKNOWN:
				{
					Uuid iid = vt == VT_DISPATCH ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
					// When marshalObject returns null, a null pointer is written, just as for a
					// null value.
					StdObjRef ref = v == null ? null : ObjectExportRegistry.marshalObject(v, iid, null);
					if (ref == null)
					{
						pw.writeUnsignedInt(0L, null, name);
						return;
					}
					pw.writeUnsignedInt(pw.nextCallId(), null, name);
					ref.writeTo(pw, iid, false);
					return;
				}

			default:
				writeScalar(pw, vt, v);
		}
	}

	private void writeScalar(PacketWriter pw, int vt, Object v) throws IOException
	{
		switch (vt)
		{
			case VT_I2:
			case VT_UI2:
				// Values are narrowed by the Number conversions, so Integer 70000 sent as VT_I2
				// writes 70000 - 65536 = 4464.
				pw.writeShort(number(v, vt).shortValue(), null, name);
				return;

			case VT_I4:
			case VT_UI4:
			case VT_INT:
			case VT_UINT:
				pw.writeInt(number(v, vt).intValue(), null, name);
				return;

			case VT_R4:
				pw.writeFloat(number(v, vt).floatValue(), null, name);
				return;

			case VT_R8:
				pw.writeDouble(number(v, vt).doubleValue(), null, name);
				return;

			case VT_CY:
			case VT_I8:
			case VT_UI8:
				// All three types are written as the 64-bit integer the Long holds, with no
				// scaling.
				pw.writeAlignedLongTraced(number(v, vt).longValue(), null, name);
				return;

			case VT_DATE:
				// A value that is not a Date is taken as a COM date already in its double form and
				// is written unchanged.
				if (v instanceof Date)
					pw.writeDate((Date) v, name);
				else
					pw.writeDouble(number(v, vt).doubleValue(), null, name);
				return;

			case VT_ERROR:
				// Any other code is masked to 32 bits, so -1L is written as 0xFFFFFFFF.
				pw.writeUnsignedInt(v == null ? DISP_E_PARAMNOTFOUND : number(v, vt).longValue() & 0xFFFFFFFFL, null, name);
				return;

			case VT_BOOL:
				// VARIANT_BOOL uses -1 for true and 0 for false, so any number with a non-zero int
				// value, such as 2, is written as -1.
				pw.writeShort((v instanceof Boolean ? ((Boolean) v).booleanValue() : number(v, vt).intValue() != 0) ? -1 : 0, null, name);
				return;

			case VT_DECIMAL:
				// Other numbers go through their text, so Double 1.5 becomes BigDecimal("1.5") and
				// not the binary expansion that new BigDecimal(double) would give.
				pw.writeDecimal(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(number(v, vt).toString()), name);
				return;

			case VT_I1:
			case VT_UI1:
				// The byte is masked to 0..255, so -1 is written as 255.
				pw.writeByte(number(v, vt).byteValue() & 0xFF, null, name);
				return;

			default:
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.VARIANT_NOT_SUPPORTED_FOR_PARAMETER, name, Integer.toString(vt)));
		}
	}

	/**
	 * Maps the accepted non-numbers onto numbers: null gives 0, a Boolean gives -1 or 0 as
	 * VARIANT_BOOL does, a Character gives its code and a Date gives its COM date double. Anything
	 * else throws with the value and vt in the message.
	 */
	private static Number number(Object v, int vt)
	{
		if (v == null)
			return new Integer(0);
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof Boolean)
			return new Integer(((Boolean) v).booleanValue() ? -1 : 0);
		if (v instanceof Character)
			return new Integer(((Character) v).charValue());
		if (v instanceof Date)
			return new Double(NDRStream.javaDateToComDate((Date) v));
		throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_VARIANT_FOR, v, Integer.toString(vt)));
	}

	// The SF_TYPE of the array elements of type vt
	private static int sfTypeOf(int vt)
	{
		// Groups types by element size (1, 2, 4 or 8 bytes), so VT_BOOL shares SF_I2 and VT_R8 and
		// VT_DATE share SF_I8. readSafeArray uses the same mapping to choose how elements are
		// read.
		switch (vt)
		{
			case VT_I1: case VT_UI1:
				return SF_I1;
			case VT_I2: case VT_UI2: case VT_BOOL:
				return SF_I2;
			case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: case VT_R4: case VT_ERROR:
				return SF_I4;
			case VT_I8: case VT_UI8: case VT_R8: case VT_CY: case VT_DATE:
				return SF_I8;
			case VT_BSTR:
				return SF_BSTR;
			case VT_UNKNOWN:
				return SF_UNKNOWN;
			case VT_DISPATCH:
				return SF_DISPATCH;
			case VT_VARIANT:
				return SF_VARIANT;
			default:
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ARRAYS_OF_TYPE_NOT_SUPPORTED, Integer.toString(vt)));
		}
	}

	/**
	 * Writes a wireSAFEARRAY: the conformance, cDims, fFeatures, cbElements, cLocks (the
	 * element type in its high word), the SAFEARRAYUNION (sfType, element count, referent),
	 * the bounds (the rightmost dimension first), then the elements, the leftmost index
	 * varying fastest.
	 */
	private void writeSafeArray(PacketWriter pw, int vt, Object array) throws IOException
	{
		// n2 is the length of the first row, and an empty outer array gives n2 = 0. For int[3][4],
		// n1 = 3, n2 = 4 and count = 12.
		int sfType = sfTypeOf(vt);
		int dims = array.getClass().getComponentType().isArray() ? 2 : 1;
		if (dims == 2 && array.getClass().getComponentType().getComponentType().isArray())
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED, array));
		int n1 = Array.getLength(array);
		int n2 = dims == 1 ? 1 : (n1 == 0 ? 0 : Array.getLength(Array.get(array, 0)));
		int count = n1 * n2;
		int features = FADF_HAVEVARTYPE;
		// The default of 4 covers SF_I4 and the pointer-sized BSTR and interface elements; a
		// VARIANT element takes 16.
		int elementSize = 4;
		switch (sfType)
		{
			case SF_I1: elementSize = 1; break;
			case SF_I2: elementSize = 2; break;
			case SF_I8: elementSize = 8; break;
			case SF_BSTR: features |= FADF_BSTR; break;
			case SF_UNKNOWN: features |= FADF_UNKNOWN; break;
			case SF_DISPATCH: features |= FADF_DISPATCH; break;
			case SF_VARIANT: features |= FADF_VARIANT; elementSize = 16; break;
		}

		// The conformance of the bounds array is the dimension count.
		pw.writeUnsignedInt(dims, null, name);
		pw.writeShort(dims, null, null);
		pw.writeShort(features, null, null);
		pw.writeUnsignedInt(elementSize, null, null);
		// The element VARTYPE goes in the high word, so VT_I4 gives 0x00030000, which
		// readSafeArray recovers with locks >>> 16.
		pw.writeUnsignedInt((long) vt << 16, null, null);
		pw.writeUnsignedInt(sfType, null, null);
		pw.writeUnsignedInt(count, null, null);
		pw.writeUnsignedInt(pw.nextCallId(), null, null);
		// The bounds are written rightmost first: for a 2-D array that is the inner Java length n2
		// and then n1, each with a lower bound of 0.
		if (dims == 2)
		{
			pw.writeUnsignedInt(n2, null, null);
			pw.writeInt(0, null, null);
		}
		pw.writeUnsignedInt(n1, null, null);
		pw.writeInt(0, null, null);

		pw.writeUnsignedInt(count, null, null);
		Object[] elements = new Object[count];
		// The outer Java index is k % n1 and varies fastest. With n1 = 3, k = 0..2 take [0][0],
		// [1][0] and [2][0], then k = 3 takes [0][1]. readSafeArray stores elements in the same
		// order.
		for (int k = 0; k < count; k++)
			elements[k] = dims == 1 ? Array.get(array, k) : Array.get(Array.get(array, k % n1), k / n1);

		switch (sfType)
		{
			case SF_BSTR:
			case SF_UNKNOWN:
			case SF_DISPATCH:
				{
					// The pointers first, then what they point to
					Uuid iid = vt == VT_BSTR ? null : vt == VT_DISPATCH ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
					// Referents are worked out before anything is written, so an element that
					// marshals to null gets a null pointer in the pointer list and no referent
					// after it.
					Object[] pointees = new Object[count];
					for (int k = 0; k < count; k++)
						if (elements[k] != null)
							pointees[k] = vt == VT_BSTR ? elements[k].toString() : (Object) ObjectExportRegistry.marshalObject(elements[k], iid, null);
					for (int k = 0; k < count; k++)
						pw.writeUnsignedInt(pointees[k] == null ? 0L : pw.nextCallId(), null, null);
					for (int k = 0; k < count; k++)
					{
						if (pointees[k] instanceof String)
							pw.writeBstr((String) pointees[k], name);
						else if (pointees[k] != null)
							((StdObjRef) pointees[k]).writeTo(pw, iid, false);
					}
					return;
				}

			case SF_VARIANT:
				// Every VARIANT element gets a non-null referent id; a null element is written as
				// a VT_EMPTY wireVARIANT, because vtOf(null) is VT_EMPTY.
				for (int k = 0; k < count; k++)
					pw.writeUnsignedInt(pw.nextCallId(), null, null);
				for (int k = 0; k < count; k++)
					new Variant(name + k, VT_VARIANT, elements[k]).writeVariant(pw);
				return;

			default:
				// A null scalar element is written as 0, through number().
				for (int k = 0; k < count; k++)
					writeScalar(pw, vt, elements[k]);
		}
	}

	//
	// Reading
	//

	/** Reads a wireVARIANT (the referent of a VARIANT pointer). */
	void readFrom(PacketReader pr) throws IOException
	{
		readVariant(pr);
	}

	void readVariant(PacketReader pr) throws IOException
	{
		// Aligns only when the reader has alignment on. clSize, rpcReserved, the reserved words
		// and the discriminant are read and dropped, and only vt is kept.
		align(pr, 8);
		pr.readUnsignedInt(null, name);
		pr.readUnsignedInt(null, null);
		vt = pr.readUnsignedShort(null, name);
		pr.readUnsignedShort(null, null);
		pr.readUnsignedShort(null, null);
		pr.readUnsignedShort(null, null);
		pr.readUnsignedInt(null, null);
		// For VT_BYREF|VT_VARIANT, vt keeps the flag and value becomes the referent's value,
		// because readArm drops the inner vt.
		value = readArm(pr, vt);
	}

	/** Reads what the pointer to a value of type vt refers to (an array: the wireSAFEARRAY). */
	Object read(PacketReader pr, int vt) throws IOException
	{
		// Here vt is stored without VT_BYREF, and an array is read as a bare SAFEARRAY with no
		// pointer word, which matches what writeBody writes.
		this.vt = vt & ~VT_BYREF;
		value = (vt & VT_ARRAY) != 0 ? readSafeArray(pr, vt & 0xFFF) : readArm(pr, this.vt);
		return value;
	}

	private static void align(PacketReader pr, int boundary) throws IOException
	{
		if (pr.alignmentEnabled)
			pr.align(boundary);
	}

	private Object readArm(PacketReader pr, int vt) throws IOException
	{
		if ((vt & VT_BYREF) != 0)
		{
			// A zero referent id means a null reference, and nothing follows it.
			if (pr.readUnsignedInt(null, name) == 0)
				return null;
			if ((vt & ~VT_BYREF) == VT_VARIANT)
			{
				Variant referent = new Variant(name);
				referent.readVariant(pr);
				// Only the inner value is returned; the inner VARIANT's own vt is not kept.
				return referent.value;
			}
			return readArm(pr, vt & ~VT_BYREF);
		}
		if ((vt & VT_ARRAY) != 0)
		{
			if (pr.readUnsignedInt(null, name) == 0)
				return null;
			return readSafeArray(pr, vt & 0xFFF);
		}
		switch (vt)
		{
			case VT_EMPTY:
			case VT_NULL:
				return null;

			case VT_BSTR:
				if (pr.readUnsignedInt(null, name) == 0)
					return null;
				return pr.readUnicodeString(name);

			case VT_DISPATCH:
			case VT_UNKNOWN:
				{
					if (pr.readUnsignedInt(null, name) == 0)
						return null;
					// When resolve returns an object, that object is used; otherwise a proxy for
					// the reference's interface is built.
					StdObjRef ref = new StdObjRef(false, pr);
					Object local = ObjectExportRegistry.resolve(ref);
					return local != null ? local : InterfaceDesc.forInterface(ref, ref.iid);
				}

			default:
				return readScalar(pr, vt);
		}
	}

	private Object readScalar(PacketReader pr, int vt) throws IOException
	{
		switch (vt)
		{
			case VT_I2:
			case VT_UI2:
				return new Short(pr.readShort(null, name));

			case VT_I4:
			case VT_UI4:
			case VT_INT:
			case VT_UINT:
				return new Integer(pr.readInt(null, name));

			case VT_R4:
				return new Float(pr.readLoggedFloat(null, name));

			case VT_R8:
				return new Double(pr.readLoggedDouble(null, name));

			case VT_CY:
			case VT_I8:
			case VT_UI8:
				return new Long(pr.readAlignedLong(null, name));

			case VT_DATE:
				return pr.readDate(name);

			case VT_ERROR:
				{
					long code = pr.readUnsignedInt(null, name);
					// The inverse of writeScalar, so DISP_E_PARAMNOTFOUND reads back as null.
					return code == DISP_E_PARAMNOTFOUND ? null : new Long(code);
				}

			case VT_BOOL:
				// Any non-zero short counts as true, not only -1.
				return new Boolean(pr.readShort(null, name) != 0);

			case VT_DECIMAL:
				return pr.readDecimal(name);

			case VT_I1:
			case VT_UI1:
				// VT_UI1 values above 127 come back negative: 200 reads as -56.
				return new Byte((byte) pr.readUnsignedByte(null, name));

			default:
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
		}
	}

	// The Java class of array elements of type vt
	private static Class elementClass(int vt)
	{
		// Primitive classes are chosen so that typed arrays come back as int[], double[] and so
		// on; VT_DECIMAL, VT_ERROR, VT_VARIANT and interface elements give Object[].
		switch (vt)
		{
			case VT_I2: case VT_UI2: return Short.TYPE;
			case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: return Integer.TYPE;
			case VT_R4: return Float.TYPE;
			case VT_R8: return Double.TYPE;
			case VT_CY: case VT_I8: case VT_UI8: return Long.TYPE;
			case VT_BOOL: return Boolean.TYPE;
			case VT_I1: case VT_UI1: return Byte.TYPE;
			case VT_DATE: return Date.class;
			case VT_BSTR: return String.class;
			default: return Object.class;
		}
	}

	/** Reads a wireSAFEARRAY of elements of type vt (0: the type the array carries). */
	private Object readSafeArray(PacketReader pr, int vt) throws IOException
	{
		// Of the header, only the dimension count, the features, cLocks, sfType and the data
		// pointer are kept.
		pr.readUnsignedInt(null, name);
		int dims = pr.readUnsignedShort(null, null);
		int features = pr.readUnsignedShort(null, null);
		pr.readUnsignedInt(null, null);
		long locks = pr.readUnsignedInt(null, null);
		int sfType = (int) pr.readUnsignedInt(null, null);
		pr.readUnsignedInt(null, null);
		long dataPointer = pr.readUnsignedInt(null, null);
		// An SF_HAVEIID union carries an IID after the data pointer, which is read and dropped.
		if (sfType == SF_HAVEIID)
			pr.readUuid(null, null);
		if (sfType == SF_RECORD)
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ARRAYS_OF_TYPE_NOT_SUPPORTED, Integer.toString(sfType)));
		if (dims < 1 || dims > 2)
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED, Integer.toString(dims)));
		long[] bounds = new long[dims];
		for (int i = 0; i < dims; i++)
		{
			bounds[i] = pr.readUnsignedInt(null, null);
			pr.readInt(null, null);
		}
		// A vt of 0 means the array carries its own type: the high word of cLocks when
		// FADF_HAVEVARTYPE is set, VT_UNKNOWN for SF_HAVEIID, else sfType, whose values here equal
		// the matching VARTYPEs.
		if (vt == 0)
			vt = (features & FADF_HAVEVARTYPE) != 0 ? (int) (locks >>> 16) : sfType == SF_HAVEIID ? VT_UNKNOWN : sfType;
		// The bounds come rightmost first, so the last one read is the outer Java length. For
		// int[3][4], written as 4 then 3, bounds = {4, 3}, n1 = 3 and n2 = 4.
		int n1 = (int) bounds[dims - 1];
		int n2 = dims == 1 ? 1 : (int) bounds[0];
		// A bound above Integer.MAX_VALUE turns negative when cast and is rejected; the product is
		// checked in long, so it cannot overflow unseen.
		if (n1 < 0 || n2 < 0 || (long) n1 * n2 > Integer.MAX_VALUE)
			throw new IOException("Invalid SAFEARRAY bounds " + n1 + " x " + n2);
		int count = n1 * n2;
		Class type = elementClass(vt);
		// The array is made before the data pointer is checked, so a null data pointer gives an
		// array of the bounds' size that holds default elements.
		Object array = dims == 1 ? Array.newInstance(type, n1) : Array.newInstance(type, new int[] { n1, n2 });
		if (dataPointer == 0)
			return array;

		long actual = pr.readUnsignedInt(null, null);
		// The conformance of the element data must equal the product of the bounds.
		if (actual != count)
			throw new IOException("SAFEARRAY holds " + actual + " elements, its bounds " + count);
		Object[] elements = new Object[count];
		switch (sfTypeOf(vt))
		{
			case SF_BSTR:
			case SF_UNKNOWN:
			case SF_DISPATCH:
			case SF_VARIANT:
				{
					// The pointer list comes first, and a zero pointer leaves its element null
					// with no referent behind it.
					boolean[] present = new boolean[count];
					for (int k = 0; k < count; k++)
						present[k] = pr.readUnsignedInt(null, null) != 0;
					for (int k = 0; k < count; k++)
					{
						if (!present[k])
							continue;
						if (vt == VT_VARIANT)
						{
							Variant element = new Variant(name + k);
							element.readVariant(pr);
							elements[k] = element.value;
						}
						else if (vt == VT_BSTR)
							elements[k] = pr.readUnicodeString(name);
						else
						{
							StdObjRef ref = new StdObjRef(false, pr);
							Object local = ObjectExportRegistry.resolve(ref);
							elements[k] = local != null ? local : InterfaceDesc.forInterface(ref, ref.iid);
						}
					}
					break;
				}

			default:
				for (int k = 0; k < count; k++)
					elements[k] = readScalar(pr, vt);
		}
		// Null elements are skipped, because Array.set with null throws on a primitive array;
		// those slots keep their default values.
		for (int k = 0; k < count; k++)
		{
			if (elements[k] == null)
				continue;
			if (dims == 1)
				Array.set(array, k, elements[k]);
			else
				Array.set(Array.get(array, k % n1), k / n1, elements[k]);
		}
		return array;
	}

	/** The array (of any dimensions) with its elements converted to the given element type. */
	static Object coerceArray(Object array, Class type)
	{
		// Builds a new array of the target type at each level, and recurses into inner arrays with
		// the component type. Object[]{ Short 1, Short 2 } with int.class gives int[]{ 1, 2 }.
		// Null elements are skipped and keep the default.
		int n = Array.getLength(array);
		Object result = Array.newInstance(type, n);
		for (int i = 0; i < n; i++)
		{
			Object e = Array.get(array, i);
			if (e == null)
				continue;
			if (type.isArray() && e.getClass().isArray())
				e = coerceArray(e, type.getComponentType());
			else
				e = convert(e, type);
			Array.set(result, i, e);
		}
		return result;
	}

	private static Object convert(Object e, Class type)
	{
		if (type.isInstance(e))
			return e;
		if (type == String.class)
			return e.toString();
		// Values that are not Number, Boolean or Character are returned unchanged, and Array.set
		// then decides whether they fit.
		if (!(e instanceof Number) && !(e instanceof Boolean) && !(e instanceof Character))
			return e;
		// VT_VARIANT only labels the error message. A Boolean true becomes -1, so it converts to
		// int -1 and back to Boolean true.
		Number n = number(e, VT_VARIANT);
		if (type == Integer.TYPE || type == Integer.class) return new Integer(n.intValue());
		if (type == Short.TYPE || type == Short.class) return new Short(n.shortValue());
		if (type == Byte.TYPE || type == Byte.class) return new Byte(n.byteValue());
		if (type == Long.TYPE || type == Long.class) return new Long(n.longValue());
		if (type == Float.TYPE || type == Float.class) return new Float(n.floatValue());
		if (type == Double.TYPE || type == Double.class) return new Double(n.doubleValue());
		if (type == Boolean.TYPE || type == Boolean.class) return new Boolean(n.intValue() != 0);
		// The character comes from the int value, so 65 gives 'A'.
		if (type == Character.TYPE || type == Character.class) return new Character((char) n.intValue());
		if (type == BigDecimal.class) return new BigDecimal(n.toString());
		return e;
	}
}
