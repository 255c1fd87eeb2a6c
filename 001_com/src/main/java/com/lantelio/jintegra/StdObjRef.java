package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A reference to an interface of a COM object: the STDOBJREF ([MS-DCOM] 2.2.18.2) with the
 * string bindings of its OXID resolver (DUALSTRINGARRAY, 2.2.19). On the wire it travels as
 * an OBJREF ('MEOW', 2.2.18) inside an MInterfacePointer (2.2.14). A reference read from the
 * wire holds cPublicRefs public references, counted by the RemObjectExporter of its OXID
 * and given back by release. A custom OBJREF of the error object carries error information.
 */
class StdObjRef
{
	static final long OBJREF_SIGNATURE = 0x574F454DL;
	static final int OBJREF_STANDARD = 1, OBJREF_HANDLER = 2, OBJREF_CUSTOM = 4, OBJREF_EXTENDED = 8;
	static final int PUBLIC_REFS = 5;
	static final long E_FAIL = 2147500037L, E_NOINTERFACE = 2147500034L;

	Uuid iid;
	long flags;
	int cPublicRefs;
	long oxid;
	long oid;
	Uuid ipid;
	BindingTable bindings;
	RemObjectExporter exporter;
	AuthInfo authInfo;		// the credentials of the call that returned the reference, if read from a reply
	private boolean released;
	private AutomationException error;

	StdObjRef()
	{
	}

	/** A reference to an object exported by this process. */
	StdObjRef(long oid, long oxid, BindingTable bindings, Uuid ipid)
	{
		this.oid = oid;
		this.oxid = oxid;
		this.bindings = bindings;
		this.ipid = ipid;
		this.cPublicRefs = PUBLIC_REFS;
	}

	/** Reads an MInterfacePointer, preceded by its referent id if withPointer. */
	StdObjRef(boolean withPointer, PacketReader pr) throws IOException
	{
		this(withPointer, true, pr);
	}

	/**
	 * Reads an MInterfacePointer, preceded by its referent id if withPointer; if bind, a
	 * reference to another process is counted by the RemObjectExporter of its OXID.
	 */
	StdObjRef(boolean withPointer, boolean bind, PacketReader pr) throws IOException
	{
		if (withPointer)
			pr.readUnsignedInt(null, null);
		pr.readUnsignedInt(null, null);
		long size = pr.readUnsignedInt(null, null);
		if (size < 0 || size > Integer.MAX_VALUE)
			throw new IOException("Invalid OBJREF size " + size);
		byte[] data = new byte[(int) size];
		pr.readBytes(data, null);
		readObjRef(new PacketReader(true, new ByteArrayInputStream(data), null));
		authInfo = (AuthInfo) pr.context;
		if (bind && error == null && ipid != null && localProxy() == null)
			bind(bindings, OxidResolverClient.getInstance(bindings, authInfo).getPingSet(oxid), null);
	}

	/** Reads a bare STDOBJREF; the reference is not bound to its exporter yet. */
	static StdObjRef read(PacketReader pr) throws IOException
	{
		StdObjRef ref = new StdObjRef();
		ref.readStd(pr);
		return ref;
	}

	private void readStd(PacketReader pr) throws IOException
	{
		flags = pr.readUnsignedInt(null, null);
		cPublicRefs = (int) pr.readUnsignedInt(null, null);
		oxid = pr.readAlignedLong(null, null);
		oid = pr.readAlignedLong(null, null);
		ipid = pr.readUuid(null, null);
	}

	// The OBJREF, little-endian and packed
	private void readObjRef(PacketReader r) throws IOException
	{
		if (r.readUnsignedInt(null, null) != OBJREF_SIGNATURE)
			throw new IOException(ErrorMessages.OBJ_REF_MEOW_NOT_FOUND);
		int kind = (int) r.readUnsignedInt(null, null);
		iid = r.readUuid(null, null);
		switch (kind)
		{
			case OBJREF_STANDARD:
				readStd(r);
				bindings = new BindingTable(r);
				return;

			case OBJREF_HANDLER:
				readStd(r);
				r.readUuid(null, null);
				bindings = new BindingTable(r);
				return;

			case OBJREF_EXTENDED:
				readStd(r);
				r.readUnsignedInt(null, null);
				bindings = new BindingTable(r);
				return;

			case OBJREF_CUSTOM:
				{
					Uuid clsid = r.readUuid(null, null);
					r.readUnsignedInt(null, null);
					r.readUnsignedInt(null, null);
					if (!clsid.equals(InterfaceIds.ERROR_HANDLER_CLSID))
					{
						Log.logError(ErrorMessages.translate(ErrorMessages.CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID, clsid));
						return;
					}
					// ErrorObjectData: version, help context, iid, then source, description and help file
					r.readUnsignedInt(null, null);
					r.readUnsignedInt(null, null);
					r.readUuid(null, null);
					String source = readErrorString(r);
					String description = readErrorString(r);
					readErrorString(r);
					error = new AutomationException(E_FAIL, source, description);
					return;
				}

			default:
				throw new IOException(ErrorMessages.OBJREF_SIG_NOT_FOUND);
		}
	}

	private static String readErrorString(PacketReader r) throws IOException
	{
		if (r.readUnsignedInt(null, null) == 0)
			return null;
		return r.readUnicodeString(null);
	}

	private static void writeErrorString(PacketWriter w, String s) throws IOException
	{
		if (s == null)
		{
			w.writeUnsignedInt(0L, null, null);
			return;
		}
		w.writeUnsignedInt(0xFFFFFFFFL, null, null);
		w.writeUnsignedInt(s.length(), null, null);
		w.writeUnsignedInt(0L, null, null);
		w.writeUnsignedInt(s.length(), null, null);
		w.writeUnicodeChars(s, null);
	}

	/** The bare STDOBJREF, as in a REMQIRESULT. */
	void write(PacketWriter pw) throws IOException
	{
		pw.writePadding(8);
		pw.writeUnsignedInt(flags, null, null);
		pw.writeUnsignedInt(cPublicRefs, null, null);
		pw.writeAlignedLongTraced(oxid, null, null);
		pw.writeAlignedLongTraced(oid, null, null);
		pw.writeUuid(ipid, null);
	}

	/** The MInterfacePointer of an OBJREF_STANDARD for iid, preceded by a referent id if withPointer. */
	void writeTo(PacketWriter pw, Uuid iid, boolean withPointer) throws IOException
	{
		PacketWriter w = new PacketWriter(true, null);
		w.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
		w.writeUnsignedInt(OBJREF_STANDARD, null, null);
		w.writeUuid(iid == null ? this.iid : iid, null);
		w.writeUnsignedInt(flags, null, null);
		w.writeUnsignedInt(cPublicRefs, null, null);
		w.writeLongTraced(oxid, null, null);
		w.writeLongTraced(oid, null, null);
		w.writeUuid(ipid, null);
		if (bindings == null)
			w.writeUnsignedInt(0L, null, null);
		else
			bindings.writeTo(w);
		writeInterfacePointer(pw, w.getBytes(), withPointer);
	}

	private static void writeInterfacePointer(PacketWriter pw, byte[] objRef, boolean withPointer) throws IOException
	{
		if (withPointer)
			pw.writeUnsignedInt(pw.nextCallId(), null, null);
		pw.writeUnsignedInt(objRef.length, null, null);
		pw.writeUnsignedInt(objRef.length, null, null);
		pw.writeBytes(objRef, 0, objRef.length, null);
	}

	/**
	 * Writes the error information of an exception as the MInterfacePointer of an
	 * OBJREF_CUSTOM of the error object (ErrorObjectData), padded to 8 bytes.
	 */
	static void writeErrorCustomObjRef(PacketWriter pw, AutomationException ae) throws IOException
	{
		PacketWriter data = new PacketWriter(true, null);
		data.writeUnsignedInt(0L, null, null);
		data.writeUnsignedInt(0L, null, null);
		data.writeUuid(InterfaceIds.NULL_UUID, null);
		writeErrorString(data, ae.getSource());
		writeErrorString(data, ae.getDescription());
		writeErrorString(data, null);
		byte[] objectData = data.getBytes();

		PacketWriter w = new PacketWriter(true, null);
		w.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
		w.writeUnsignedInt(OBJREF_CUSTOM, null, null);
		w.writeUuid(InterfaceIds.IID_IUNKNOWN, null);
		w.writeUuid(InterfaceIds.ERROR_HANDLER_CLSID, null);
		w.writeUnsignedInt(0L, null, null);
		w.writeUnsignedInt(objectData.length, null, null);
		w.writeBytes(objectData, 0, objectData.length, null);
		int padding = (8 - w.getBytes().length % 8) % 8;
		w.writeBytes(new byte[padding], 0, padding, null);
		writeInterfacePointer(pw, w.getBytes(), false);
	}

	/** The error information of a custom OBJREF of the error object, else null. */
	AutomationException getAutomationException()
	{
		return error;
	}

	Uuid getInterfaceId()
	{
		return iid;
	}

	int getCPublicRefs()
	{
		return cPublicRefs;
	}

	BindingTable getBindings()
	{
		return bindings;
	}

	// The export of this process the reference points to, or null
	private ComProxy localProxy()
	{
		if (ipid == null || oxid != ObjectExportRegistry.getStartTime())
			return null;
		ComProxy proxy = ObjectExportRegistry.findByIpid(ipid);
		return proxy != null && proxy == ObjectExportRegistry.findByOid(new Long(oid)) ? proxy : null;
	}

	/** The Java object if the reference points into this process, else null. */
	Object getObject()
	{
		ComProxy proxy = localProxy();
		return proxy == null ? null : proxy.target;
	}

	/** Counts the public references of a STDOBJREF at the exporter it was obtained from. */
	void bind(BindingTable bindings, RemObjectExporter exporter, Uuid sourceIpid)
	{
		this.bindings = bindings;
		this.exporter = exporter;
		exporter.addReference(ipid, oid, cPublicRefs);
	}

	/** A reference to the interface iid of the same object, with public references of its own. */
	StdObjRef forInterface(Uuid iid, AuthInfo authInfo) throws IOException
	{
		if (iid == null)
			iid = this.iid;
		ComProxy proxy = localProxy();
		if (proxy != null)
		{
			StdObjRef ref = proxy.queryInterface(iid);
			if (ref != null)
				ref.iid = iid;
			return ref;
		}
		return queryInterface(iid, authInfo);
	}

	/** IRemUnknown::RemQueryInterface for iid; null if the object does not support it. */
	StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException
	{
		return exporter(authInfo).queryInterface(iid, ipid, authInfo);
	}

	/** Calls the Rpc on this interface pointer, as interface iid. */
	void invoke(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException
	{
		exporter(authInfo).invokeWith(ipid, rpc, iid, authInfo);
	}

	private RemObjectExporter exporter(AuthInfo authInfo) throws IOException
	{
		if (exporter == null)
		{
			if (bindings == null)
				throw new AutomationException(E_NOINTERFACE);
			bind(bindings, OxidResolverClient.getInstance(bindings, authInfo).getPingSet(oxid), null);
		}
		if (exporter.authInfo == null)
			exporter.authInfo = authInfo;
		return exporter;
	}

	/** Gives the public references back, once. */
	void release(AuthInfo authInfo)
	{
		synchronized (this)
		{
			if (released)
				return;
			released = true;
		}
		ComProxy proxy = localProxy();
		if (proxy != null)
		{
			proxy.release(cPublicRefs);
			return;
		}
		if (exporter == null)
			return;
		try
		{
			exporter.releaseRemote(ipid, oid, cPublicRefs, false, authInfo);
		}
		catch (IOException e)
		{
			Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, e));
		}
	}

	/** COM identity: the same object of the same exporter. */
	public boolean equals(Object o)
	{
		return o instanceof StdObjRef && ((StdObjRef) o).oid == oid && ((StdObjRef) o).oxid == oxid;
	}

	public int hashCode()
	{
		return (int) (oid ^ (oid >>> 32) ^ oxid);
	}

	public String toString()
	{
		return "oxid=" + Long.toHexString(oxid) + " oid=" + Long.toHexString(oid) + " ipid=" + ipid + " iid=" + iid + " refs=" + cPublicRefs;
	}
}
