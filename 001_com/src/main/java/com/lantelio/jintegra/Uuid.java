/*
 * Represents a 128-bit identifier in three linked forms: a lowercase interned string, separate
 * timestamp, clock-sequence and node fields, and cached wire bytes. An instance built from a
 * string keeps only the string, and writeTo parses the fields from it the first time the wire form
 * is needed. Instances read from a PacketReader or DataInputStream, or generated from the clock,
 * set their fields and then build the string through toString. Generated ids share one static node
 * array filled once from the host address. Hashing and equality rest on the interned string, so
 * each constructor fixes it or the hash as its last step.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/**
* Encapsulates a Microsoft UUID which uniquely identifies objects and
* interfaces in the Microsoft world.
*/

public final class Uuid {
	/**
	 * Set by every constructor from the string form and returned unchanged by hashCode.
	 */
	private int hash; //compute once
	private long timeLow;
	private int timeMid;
	private int timeHighAndVersion;
	private int clockSeqHigh;
	private int clockSeqLow;
	/**
	 * Stays null only for instances made from a string, which tells writeTo to parse the fields
	 * first; generated ids point at localNode itself.
	 */
	private int node[] = null;
	/**
	 * Six node bytes, each 0 to 255, filled by the static block and shared by reference with every
	 * generated Uuid.
	 */
	private static int localNode[] = new int[6];
	/**
	 * Hex text of localNode, built once so toString can copy it instead of formatting the node
	 * bytes again.
	 */
	private static String nodeSuffix;
	private static Object counterLock = new Object();
	/**
	 * Guarded by counterLock; it starts at 0 and cycles through 1 to 0x3fff after the first wrap.
	 */
	private static int clockCounter = 0;
	/**
	 * Filled by the first toBytes call and returned as the same array afterwards.
	 */
	byte[] cachedBytes;
	private String cachedString = null;
	
	/**
	 * Read from settings in the static block; when true, toString delegates to oldToString.
	 */
	static boolean useOldFormat = false;
	
	/**
	 * Parses the characters from p up to e as hex, e.g.
	 * parseHex("8383e362-127f-11d2-8bd7-00a0c9283142", 9, 13) reads "127f" and returns 4735.
	 */
	private static int parseHex(String s, int p, int e) {
		return Integer.parseInt(s.substring(p, e), 16);	
	}
	
	/** Constructs a Uuid from a String representation */
	/**
	* Create a Uuid object from a String representation of a Uuid
	* e.g. 8383e362-127f-11d2-8bd7-00a0c9283142
	*/
	public Uuid(String s) {
		// Lowercasing and interning make ids that differ only in case share one String instance,
		// which equals compares by reference.
		cachedString = s.toLowerCase().intern();
		hash = cachedString.hashCode();
	}
	/**
	* For convenience, just read the numbers from the stream 
	*/
	Uuid(PacketReader reader) throws IOException {
		// Fields are read in wire order (4 bytes, 2, 2, 1, 1), followed by six node bytes; writeTo
		// emits them in the same order.
		timeLow = reader.readUnsignedInt(null, null);
		timeMid = reader.readUnsignedShort(null, null);
		timeHighAndVersion = reader.readUnsignedShort(null, null);
		clockSeqHigh = reader.readUnsignedByte(null, null);
		clockSeqLow = reader.readUnsignedByte(null, null);
		
		byte[] nodeBytes = new byte[6];
		reader.readBytes(nodeBytes, null);
		// ByteArrayInputStream.read returns each byte as 0 to 255, so node entries come out
		// unsigned.
		ByteArrayInputStream bais = new ByteArrayInputStream(nodeBytes);
		node = new int[6];
		for (int i = 0; i < 6; i++) {
			node[i] = bais.read();
		}
		// toString also fills cachedString, so equals works for stream-built ids.
		hash = toString().hashCode();
	}
		
	/**
	 * Fields are read in declaration order; readLong consumes eight bytes for timeLow, and in.read
	 * returns each node byte as 0 to 255.
	 */
	Uuid(DataInputStream in) throws IOException {
		timeLow= in.readLong();
		timeMid = in.readShort();
		timeHighAndVersion = in.readShort();
		clockSeqHigh = in.readByte();
		clockSeqLow = in.readByte();
		node = new int[6];
		for (int i = 0; i < 6; i++) {
			node[i] = in.read();
		}
		hash = toString().hashCode();
	}
	
	
	/**
	 * Builds a temporary Uuid only to have writeTo parse the string and serialise it.
	 */
	static byte[] bytesOf(String s) throws IOException {
		return new Uuid(s).toBytes();
	}

	
	/* Convert to wire format */
	
	byte[] toBytes() throws IOException
	{
		// The first call serialises through writeTo and keeps the result; callers share the
		// returned array.
		if (cachedBytes == null)
		{
			PacketWriter pw = new PacketWriter(true, null);
			writeTo(pw);
			cachedBytes = pw.getBytes();
		}
		return cachedBytes;
	}
	
	/**
	* Create a Uuid object representing a newly generated UUID on this computer
	*/
	public Uuid() {
		
		// The millisecond clock is split across the time fields, e.g. millis 0x0000012345678AB
		// gives timeLow 0x45678AB, timeMid 0x0123 and a time-high part of 0, which becomes 0x1000
		// once the version bit is set.
		long millis = System.currentTimeMillis();
		//See if we can avoid using some synchronization in here...
		int clockSequence = 0;
		// The lock hands each concurrent caller its own counter value; the first call gets 0 and
		// after 0x3fff the next gets 1.
		synchronized (counterLock) {
			if (clockCounter >= 0x4000) // 2^14
				clockCounter = 1;
			clockSequence = clockCounter;
			clockCounter++;
		}
		timeLow = millis & 0xffffffffL;

		timeMid = (int)((millis >>> 32) & 0xffffL); 

		timeHighAndVersion = (int)((millis >>> 48) & 0x0fffL); // Mask off the 4 MSBs

		timeHighAndVersion |= (1 << 12); //Set it to Version 1

		// The 14-bit sequence is split into two parts, e.g. 0x2A5B gives low 0x5B and high 0x2A,
		// and high becomes 0xAA after the variant bits are set.
		clockSeqLow = clockSequence & 0xff;
		clockSeqHigh = (clockSequence >>> 8) & 0x3f;
		
		clockSeqHigh |= 0x80; //Set variant bits
		
		// Sharing the array by reference is what lets toString detect a local id with ==.
		node = localNode;
		hash = toString().hashCode();
	}
	
	static {
				
		// A four-byte address fills only localNode[0..3], leaving the last two entries 0, and
		// longer addresses are cut to six bytes; if lookup fails, six random bytes are used after
		// logging.
		byte ipAddress[] = null;
		try {
			ipAddress = InetAddress.getLocalHost().getAddress();
		} catch (Throwable t) {
			Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, t));
			//Randomize
			ipAddress = new byte[6];
			new Random().nextBytes(ipAddress);
		}
		for (int i = 0; i < ipAddress.length && i < localNode.length; i++) {
			localNode[i] = ipAddress[i] & 0xff;
		}
		
		// Builds nodeSuffix from all six localNode entries.
		StringBuffer nodeBuffer = new StringBuffer();
		for (int i = 0; i < localNode.length; i++) {
			nodeBuffer.append((localNode[i] < 16) ? "" : "");
			nodeBuffer.append(Integer.toHexString(localNode[i] & 0xff));
		}
		
		nodeSuffix = nodeBuffer.toString();
		useOldFormat = false;
		useOldFormat = JIntegraSettings.isOldUuidFormat();
	}

	
	/**
	 * Returns the cached string if one exists; otherwise concatenates the hex of each field in
	 * order, then interns and caches the result.
	 */
	public String oldToString() {
		if (cachedString != null)
			return cachedString;
		//Must use fixed widths independent of VM
		StringBuffer buffer = new StringBuffer(36);
		StringBuffer hexBuffer = null;
		hexBuffer = new StringBuffer(Long.toHexString(timeLow));
		switch (hexBuffer.length()) {
			case 1: hexBuffer.insert(0, decodeString("")); break;
			case 2: hexBuffer.insert(0, decodeString("")); break;
			case 3: hexBuffer.insert(0, decodeString("")); break;
			case 4: hexBuffer.insert(0, decodeString("")); break;
			case 5: hexBuffer.insert(0, decodeString("")); break;
			case 6: hexBuffer.insert(0, decodeString("")); break;
			case 7: hexBuffer.insert(0, ""); break;
		}
		buffer.append(hexBuffer + "");
		
		hexBuffer = new StringBuffer(Integer.toHexString(timeMid));
		switch (hexBuffer.length()) {
			case 1: hexBuffer.insert(0, decodeString("")); break;
			case 2: hexBuffer.insert(0, decodeString("")); break;
			case 3: hexBuffer.insert(0, ""); break;
		} 
		buffer.append(hexBuffer + "");

		hexBuffer = new StringBuffer(Integer.toHexString(timeHighAndVersion));
		switch (hexBuffer.length()) {
			case 1: hexBuffer.insert(0, decodeString("")); break;
			case 2: hexBuffer.insert(0, decodeString("")); break;
			case 3: hexBuffer.insert(0, ""); break;
		} 
		buffer.append(hexBuffer + "");

		hexBuffer = new StringBuffer(Integer.toHexString(clockSeqHigh));
		if (hexBuffer.length() == 1) hexBuffer.insert(0, "");
		buffer.append(hexBuffer);
			
		hexBuffer = new StringBuffer(Integer.toHexString(clockSeqLow));
		if (hexBuffer.length() == 1) hexBuffer.insert(0, "");
		buffer.append(hexBuffer + "");

		// Generated ids reuse the precomputed suffix; others format their own node bytes.
		if (node == localNode) {
			buffer.append(nodeSuffix);
		} else {
		for (int i = 0; i < node.length; i++) {
			buffer.append((node[i] < 16) ? "" : "");
			buffer.append(Integer.toHexString(node[i] & 0xff));
			}
		}
		cachedString = buffer.toString().intern();
		return cachedString;
	}
		
	/**
	 * Each field's hex is right-aligned so that it ends at a fixed index (8, 13, 18, 21, 23), with
	 * the node starting at 24, e.g. timeMid 0x127f has length 4 and is copied at 13 - 4 = 9.
	 */
	public String toString() {
		if (cachedString != null)
			return cachedString;
		if (useOldFormat) return oldToString();
		//Must use fixed widths independent of VM
		
		char[] uuidChars = {};
		char[] tmpChars = Long.toHexString(timeLow).toCharArray();
		System.arraycopy(tmpChars, 0, uuidChars, 8 - tmpChars.length, tmpChars.length);
		tmpChars = Integer.toHexString(timeMid).toCharArray();
		System.arraycopy(tmpChars, 0, uuidChars, 13 - tmpChars.length, tmpChars.length);
		tmpChars = Integer.toHexString(timeHighAndVersion).toCharArray();
		System.arraycopy(tmpChars, 0, uuidChars, 18 - tmpChars.length, tmpChars.length);
		
		tmpChars = Integer.toHexString(clockSeqHigh).toCharArray();
		System.arraycopy(tmpChars, 0, uuidChars, 21 - tmpChars.length, tmpChars.length);
		tmpChars = Integer.toHexString(clockSeqLow).toCharArray();
		System.arraycopy(tmpChars, 0, uuidChars, 23 - tmpChars.length, tmpChars.length);

		if (node == localNode) {
			tmpChars = nodeSuffix.toCharArray();
			System.arraycopy(tmpChars, 0, uuidChars, 24, tmpChars.length); 
		} else {
			StringBuffer nodeBuffer = new StringBuffer();
			for (int i = 0; i < node.length; i++) {
				nodeBuffer.append((node[i] < 16) ? "" : "");
				nodeBuffer.append(Integer.toHexString(node[i] & 0xff));
			}
			tmpChars = nodeBuffer.toString().toCharArray();
			System.arraycopy(tmpChars, 0, uuidChars, 24, tmpChars.length); 
		}
		// Interning the result keeps reference comparison in equals valid.
		cachedString = new String(uuidChars).intern();
		return cachedString;
	}

	/**
	 * A null node means only the string is known, so the fields are parsed from fixed positions
	 * that skip the dashes at 8, 13, 18 and 23; e.g. clockSeqHigh comes from chars 19 to 21, "8b"
	 * in the documented example.
	 */
	final void writeTo(PacketWriter pw) throws IOException 
	{
		if (node == null)
		{
			timeLow = Long.valueOf(cachedString.substring(0, 8), 16);
			timeMid = parseHex(cachedString, 9, 13);
			timeHighAndVersion = parseHex(cachedString, 14, 18);
			clockSeqHigh = parseHex(cachedString, 19, 21);
			clockSeqLow = parseHex(cachedString, 21, 23);
			node = new int[6];
			for (int i = 0; i < node.length; i++)
				node[i] = parseHex(cachedString, 24+i*2, 24+i*2+2);
		}
		pw.writeUnsignedInt(timeLow, null, null);
		pw.writeShortAligned((int) (timeMid), null, null);
		pw.writeShortAligned((int) (timeHighAndVersion), null, null);
		pw.writeByteAligned((int) (clockSeqHigh), null, null);
		pw.writeByteAligned((int) (clockSeqLow), null, null);
		for (int i = 0; i < node.length; i++)
			pw.writeByteAligned((int) (node[i]), null, null);
	}
	public int hashCode() 
	{
		return hash;
	}
	/**
	 * Two ids are equal exactly when their interned, lowercased strings are the same instance.
	 */
	public boolean equals(Object that)
	{
		return ((Uuid) that).cachedString == this.cachedString;
	}
	
   /**
    * XORs each char with one of five keys chosen by index modulo 5; because XOR undoes itself,
    * applying it twice returns the input.
    */
   private static String decodeString(String s) {char[] c = s.toCharArray();
   	for (int i = 0, l = c.length; i < l; i++) {
   		switch (i % 5) {
   			case 0: c[i] = (char) (c[i] ^ 'l'); break;
   			case 1: c[i] = (char) (c[i] ^ '>'); break;
   			case 2: c[i] = (char) (c[i] ^ 17); break;
   			case 3 : c[i] = (char) (c[i] ^ 60); break;
   			default : c[i] = (char) (c[i] ^ 86); break;
   		}
   	}
   	return new String(c);
   }
}
