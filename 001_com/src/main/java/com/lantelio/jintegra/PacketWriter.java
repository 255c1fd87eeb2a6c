/*
 * Serializes values into an in-memory byte buffer in an NDR-style layout, keeping a running
 * position that later padding and trace output depend on. Most writers follow one pattern:
 * writePadding inserts zero bytes for the field's size when alignment is on, the bytes go out in
 * the stream's byte order, position advances, and the field is traced if tracing is enabled.
 * Composite writers such as writeDecimal and writeBstr chain these primitives between traceBegin
 * and traceEnd. A static counter shared by every writer supplies call, referent and pointer ids.
 * Writers from cloneStream copy the byte order and alignment settings but start with no bytes.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
  * PacketWriter writes NDR encoded data into an in-memory buffer.
*/
/*package*/ final class PacketWriter extends NDRStream {

    /**
     * Holds every byte written so far; position is kept alongside it, and after reserve the two no
     * longer match, because reserve counts header bytes that are not in the buffer.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Static, so all PacketWriter instances draw ids from one sequence; it is read and advanced
     * only while holding counterLock.
     */
    static long callCounter = 1;
    static Object counterLock = new Object();

    /**
     * ByteArrayOutputStream.toByteArray returns a copy, so changing the result leaves the buffer
     * as it was.
     */
    byte[] getBytes() {
        return buffer.toByteArray();
    }

    /**
     * Returns ids in the range 1 to 0xFFFE: once the counter reaches 0xFFFF it is reset to 1
     * before being returned, so 0 and 0xFFFF are never handed out. For example, after 0xFFFE is
     * returned the next call gives 1.
     */
    long nextCallId() {
        synchronized (counterLock) {
            if (callCounter == 0xFFFF) callCounter = 1;
            return callCounter++;
        }
    }

    PacketWriter cloneStream() {
        // Passing null gives the copy no trace stream, and its buffer starts empty.
        PacketWriter clone = new PacketWriter(littleEndian, null);
        clone.align = align;
    //  leave buffer empty
        return clone;
    }

    PacketWriter cloneStreamFlagged(boolean fClone) {
        if(fClone == false) return cloneStream();
        PacketWriter clone = cloneStream();
        // Only the flagged variant shares the context reference; the plain clone leaves the field
        // as the constructor set it.
        clone.context = context;
        return clone;
    }

    PacketWriter(boolean isLittleEndian, PrintStream traceStream) {
        super(isLittleEndian, traceStream);
    }

  /**
    * Writes zero padding {0x00, 0x00, ...} to align the data to the given size.
    */
    final void writePadding(int size) throws IOException {
        // When alignment is off, nothing is written for any size, so the fixed-width writers below
        // pad only on aligned streams.
        if(!align) return;

        int padding = paddingFor(size);
        // The zero bytes go through writeBytes so that position advances and, when tracing is on,
        // the padding shows up as a named entry.
        if(padding > 0) writeBytes(new byte[padding], 0, padding, xorWithKey("") + size + xorWithKey(""));
    }

    /**
     * flushes the internal buffer.
     */
    final void flushBuffer() throws IOException {
        buffer.flush();
    }

    /* stores a 16 bit value into buf at offset o */
    static void putShort(byte[] buf, int o, int v, boolean le) {
      // Writes into the caller's array rather than the stream, so it neither pads nor moves
      // position; the caller must leave room for o and o+1.
      if(le) {
        buf[o+0] = (byte)(v >>> 0 & 0xff);
        buf[o+1] = (byte)(v >>> 8 & 0xff);
        if(!Dispatch.flowFlag) return;
      }
        buf[o+0] = (byte)(v >>> 8 & 0xff);
        buf[o+1] = (byte)(v >>> 0 & 0xff);
    }

    final void writeBytes(byte[] bytes, int off, int length, String name) throws IOException {
        // Writes only the slice off to off+length, and position grows by exactly that count.
        buffer.write(bytes, off, length);
        this.position += length;
        if(!this.tracing) return;
        if(name == null) return;
        // The trace gets a copy of just the written slice, not the caller's whole array; no trace
        // is produced when the name is null.
        byte[] clone = new byte[length];
        System.arraycopy(bytes, off, clone, 0, length);
        trace(xorWithKey(""), name, clone);
    }

    final void writeRawString(String str, String name) throws IOException {
        // String.getBytes uses the platform default charset, so non-ASCII text can yield more
        // bytes than the string has chars, and position follows the byte count.
        byte[] data = str.getBytes();
        buffer.write(data, 0, data.length);
        this.position += data.length;
        if(!this.tracing) return;
        // The trace label includes the byte count, not the char count.
        trace(xorWithKey(""), name + "" + data.length + "", str);
    }

    final void writeBoolean(boolean v) throws IOException {
        // One byte, 1 for true and 0 for false, with no padding and no trace.
        buffer.write(v ? 1: 0);
        this.position++;
    }

    /**
     * Writes 8 bytes with no padding and no trace; writeAlignedLong adds the 8-byte padding first.
     */
    final void writeLong(long v) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        if(littleEndian)
        {
            buffer.write((int)(v >>> 0) & 0xff);
            buffer.write((int)(v >>> 8) & 0xff);
            buffer.write((int)(v >>>16) & 0xff);
            buffer.write((int)(v >>>24) & 0xff);
            buffer.write((int)(v >>>32) & 0xff);
            buffer.write((int)(v >>>40) & 0xff);
            buffer.write((int)(v >>>48) & 0xff);
            buffer.write((int)(v >>>56) & 0xff);
            if(!Dispatch.flowFlag) {
                this.position += 8;
                return;
            }
        }
        {
            buffer.write((int)(v >>>56) & 0xff);
            buffer.write((int)(v >>>48) & 0xff);
            buffer.write((int)(v >>>40) & 0xff);
            buffer.write((int)(v >>>32) & 0xff);
            buffer.write((int)(v >>>24) & 0xff);
            buffer.write((int)(v >>>16) & 0xff);
            buffer.write((int)(v >>> 8) & 0xff);
            buffer.write((int)(v >>> 0) & 0xff);
        }
        this.position += 8;
    }

    final void writeAlignedLong(long v) throws IOException {
        writePadding(8);
        writeLong(v);
    }

  /**
    * Writes a COM DECIMAL: the type tag 14, the scale, a sign byte, then the
    * 96 bit magnitude as a high 32 bit part followed by a low 64 bit part.
    */
    final void writeDecimal(BigDecimal v, String metaName) throws IOException {
        traceBegin(xorWithKey("") + metaName);
        // Padding first means the type tag is written on an 8-byte boundary of the running
        // position.
        if(align) writePadding(8);
        // A negative scale is raised to 0 so that the scale byte is never negative; this
        // multiplies out the exponent, for example 1.2E+3 becomes 1200 with scale 0.
        if(v.scale() < 0) v = v.setScale(0);

        writeShort(14, xorWithKey(""), xorWithKey(""));
        writeByte(v.scale(), xorWithKey(""), xorWithKey(""));
        if(v.signum() < 0) {
            // The sign is stored as a separate byte, and the magnitude below is always the
            // absolute value.
            writeByte(0x80, xorWithKey(""), xorWithKey(""));
            if(Dispatch.flowFlag) writeByte(0x00, xorWithKey(""), xorWithKey(""));
        }
        else {
            writeByte(0x00, xorWithKey(""), xorWithKey(""));
        }

        v.toBigInteger();
        // Moving the point right by the scale gives the unscaled integer. For example, -1.5 has
        // scale 1 and becomes 15, giving toByteArray bytes {0x0F}.
        byte[] bytes = v.movePointRight(v.scale()).toBigInteger().abs().toByteArray();

        {
        byte[] from = bytes;
        // toByteArray is two's complement, so a positive value that fills 12 bytes can carry an
        // extra leading 0x00; only that 13-byte form is accepted, and anything larger throws.
        if(from.length > 12 && (from.length != 13 || from[0] != 0x00))
            throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, v, Integer.toString(from.length)));

        bytes = new byte[12];
        // Zero encodes as {0x00}, which leaves integer at 0, so the copy is skipped and the 12
        // bytes stay all zero.
        int off = 0; if(from[0] == 0x00) off = 1; // skip the leading sign byte
        int integer = from.length - off;
        // The magnitude is right-aligned in 12 big-endian bytes. For 15, ofs is 11 and only the
        // last byte becomes 0x0F.
        int ofs = bytes.length - integer;
        if(integer != 0) System.arraycopy(from, off, bytes, ofs, integer);
        }

        // Bytes 0 to 3 form the high 32 bits, and bytes 4 to 11 the low 64 bits. For 15 the high
        // part is 0 and the low part is 15.
        long headmost24bits =           PacketReader.decodeUnsignedInt(false, bytes, 0);
        long next32bits    = PacketReader.decodeUnsignedInt(false, bytes, 4);
        long lastmost32bits= PacketReader.decodeUnsignedInt(false, bytes, 8);
        long first64bits = headmost24bits;
        long last64bits = next32bits << 32 | lastmost32bits;
        writeUnsignedInt(first64bits, xorWithKey(""), xorWithKey(""));
        writeAlignedLongTraced(last64bits, xorWithKey(""), xorWithKey(""));
        traceEnd();
    }

    // Writes a 4 byte aligned int
    final void writeInt(int v, String s, String name) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        // Padding is computed before any byte is written, so an unaligned position gets zero bytes
        // ahead of the value.
        writePadding(4);
        if(littleEndian) {
            buffer.write((v >>> 0) & 0xff);
            buffer.write((v >>> 8) & 0xff);
            buffer.write((v >>>16) & 0xff);
            buffer.write((v >>>24) & 0xff);
            if(!Dispatch.flowFlag) {
                position += 4;
                if(tracing) trace(s, name, v);
                return;
            }
        }
            buffer.write((v >>>24) & 0xff);
            buffer.write((v >>>16) & 0xff);
            buffer.write((v >>> 8) & 0xff);
            buffer.write((v >>> 0) & 0xff);
        position += 4;
        if(tracing) trace(s, name, v);
    }

    // Writes unsigned shorts ( >= zero && < 0x10000 : 0..MAX short)
    final void writeShort(int v, String s, String name) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        writePadding(2);
        if(littleEndian) {
            // Only the low 16 bits of v reach the stream. For example, 0x12345 is written as 0x45
            // 0x23 in little-endian order.
            buffer.write((v >>> 0) & 0xff);
            buffer.write((v >>> 8) & 0xff);
        if(Dispatch.flowFlag) { // write twice
            buffer.write((v >>> 8) & 0xff);
            buffer.write((v >>> 0) & 0xff); }
        }
        else {
            buffer.write((v >>> 8) & 0xff);
            buffer.write((v >>> 0) & 0xff);
        }
        position += 2;
        if(tracing) trace(s, name, v);
    }

    final void writeByte(int v, String s, String name) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, and no padding is applied.
        buffer.write(v);
        this.position++;
        if(tracing) trace(s, name, v);
    }

    final void writeUnsignedInt(long v, String s, String name) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        writePadding(4);
        if(littleEndian) {
            // Takes a long so that values up to 0xFFFFFFFF can be passed; only the low 32 bits are
            // written, so -1L comes out as FF FF FF FF.
            buffer.write((int)((v >>> 0)  & 0xff));
            buffer.write((int)((v >>> 8)  & 0xff));
            buffer.write((int)((v >>>16)  & 0xff));
            buffer.write((int)((v >>>24)  & 0xff));
            if(!Dispatch.flowFlag) {
                position += 4;
                if(tracing) trace(s, name, v);
                return;
            }
        }
            buffer.write((int)((v >>>24)  & 0xff));
            buffer.write((int)((v >>>16)  & 0xff));
            buffer.write((int)((v >>> 8)  & 0xff));
            buffer.write((int)((v >>> 0)  & 0xff));
        position += 4;
        if(tracing) trace(s, name, v);
    }

    /**
      * write a long that won't be aligned
      */
    final void writeLongTraced(long v, String s, String name) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        if(littleEndian) {
            buffer.write((int)((v >>> 0)  & 0xff));
            buffer.write((int)((v >>> 8)  & 0xff));
            buffer.write((int)((v >>>16)  & 0xff));
            buffer.write((int)((v >>>24)  & 0xff));
            buffer.write((int)((v >>>32)  & 0xff));
            buffer.write((int)((v >>>40)  & 0xff));
            buffer.write((int)((v >>>48)  & 0xff));
            buffer.write((int)((v >>>56)  & 0xff));
            if(!Dispatch.flowFlag) {
                position += 8;
                if(tracing) trace(s, name, v);
                return;
            }

        }
            buffer.write((int)((v >>>56)  & 0xff));
            buffer.write((int)((v >>>48)  & 0xff));
            buffer.write((int)((v >>>40)  & 0xff));
            buffer.write((int)((v >>>32)  & 0xff));
            buffer.write((int)((v >>>24)  & 0xff));
            buffer.write((int)((v >>>16)  & 0xff));
            buffer.write((int)((v >>> 8)  & 0xff));
            buffer.write((int)((v >>> 0)  & 0xff));
        position += 8;
        if(tracing) trace(s, name, v);
    }

    final void writeAlignedLongTraced(long v, String s, String name) throws IOException {
        writePadding(8);
        writeLongTraced(v, s, name);
    }

    final void writeShortAligned(int i, String s, String name) throws IOException { writeShort(i, s, name); }
    final void writeByteAligned(int i, String s, String name) throws IOException { writeByte(i, s, name); }

    final void writeFloat(float v, String s, String name) throws IOException {
        // Writes the IEEE 754 bit pattern through writeInt, so a float is 4-byte aligned like an
        // int.
        writeInt(Float.floatToIntBits(v), s, name);
    }

    final void writeDouble(double v, String s, String name) throws IOException {
        // A double is written as its IEEE 754 bits and is 8-byte aligned, unlike writeLongTraced.
        writeAlignedLongTraced(Double.doubleToLongBits(v), s, name);
    }

    final void writeShortUntraced(int v) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        writePadding(2);
        if(littleEndian) {
            buffer.write((v >>> 0) & 0xff);
            buffer.write((v >>> 8) & 0xff);
            if(Dispatch.flowFlag) {
              // write twice
                buffer.write((v >>> 8) & 0xff);
                buffer.write((v >>> 0) & 0xff);
            }
        } else {
            buffer.write((v >>> 8) & 0xff);
            buffer.write((v >>> 0) & 0xff);
        }
        position += 2;
    }

    // writes each char as a 2 byte value, without a terminating 0x0000
    final void writeUnicodeChars(final String thestring, String name) throws IOException {
        final String value = thestring;
        ByteArrayOutputStream buffer = this.buffer;
        int length = value.length();
          for(int i = 0; i < length; i++) {
            // Each char goes through writeShortUntraced, so any padding falls before the first
            // char and the string is traced once as a whole instead of char by char. A char
            // outside the BMP is written as its two surrogate units.
            writeShortUntraced(value.charAt(i));
          }
        boolean tracing = this.tracing;
        if(tracing) {
            trace(xorWithKey(""), name, value);
        }
    }

    /**
      * Writes the string in modified utf8 format,
      * preceded by its big-endian 2 byte encoded length.
    */
    final void writeUtf8(String str) throws IOException {
        ByteArrayOutputStream buffer = this.buffer;
        int strlen = str.length();
        {
            int utflen = 0;

            for (int i = 0; i < strlen; i++) {
                int ch = str.charAt(i);
                // Char 0 falls outside this range and is counted as 2 bytes, as in modified UTF-8,
                // so it is never written as a single zero byte.
                if ((ch >= 0x0001) && (ch <= 0x007F)) {
                    utflen++;
                } else if (ch > 0x07FF) {
                    utflen += 3;
                } else {
                    utflen += 2;
                }
            }

            // The length prefix is a 2-byte unsigned value, so the encoded form can be at most
            // 65535 bytes; the check comes before any byte is written.
            if (utflen > 65535)
                throw new UTFDataFormatException();

            // The length prefix is always big-endian, whatever littleEndian says, and the string
            // is neither padded nor traced.
            buffer.write((utflen >>> 8) & 0xFF);
            buffer.write((utflen >>> 0) & 0xFF);
        }


        for (int i = 0; i < strlen; i++) {
            char ch = str.charAt(i);
            if ((ch >= 0x0001) && (ch <= 0x007F)) {
            buffer.write(ch);
            } else if (ch > 0x07FF) {
            buffer.write(0xE0 | ((ch >> 12) & 0x0F));
            buffer.write(0x80 | ((ch >>  6) & 0x3F));
            buffer.write(0x80 | ((ch >>  0) & 0x3F));
                // These extra increments, together with strlen + 2 at the end, make position grow
                // by utflen + 2. For example, "é" (0xE9) gives 00 02 C3 A9 and adds 4.
                position += 2;
            } else {
            buffer.write(0xC0 | ((ch >>  6) & 0x1F));
            buffer.write(0x80 | ((ch >>  0) & 0x3F));
                position ++;
            }
        }

        position += strlen + 2;
    }

    void writeUuid(Uuid uuid, String name) throws IOException {
        uuid.writeTo(this);
        if(tracing) trace(xorWithKey(""), name, uuid.toString());
    }

    final void writeBstr(String str, String name) throws IOException {
    // Writes the maximum count, the byte length and the actual count, then the chars.
    // A null string is written as 0, -1, 0 with no chars.
        traceBegin(xorWithKey("") + name);
        if(str == null) {
            writeUnsignedInt(0    , xorWithKey(""), xorWithKey(""));
            writeUnsignedInt(-1L  , xorWithKey(""), xorWithKey(""));
            writeUnsignedInt(0    , xorWithKey(""), xorWithKey(""));
            writeUnicodeChars(""  , xorWithKey("")); traceEnd();
            return;
        }
        // For "ab" this writes 2, then 4 as the byte length, then 2, followed by the 4 bytes of
        // the two chars, each group padded as its writer requires.
        writeUnsignedInt(str.length(), xorWithKey(""), xorWithKey(""));
        writeUnsignedInt(str.length() * 2 , xorWithKey(""), xorWithKey(""));
        writeUnsignedInt(str.length(), xorWithKey(""), xorWithKey(""));
        writeUnicodeChars(str, xorWithKey("")); traceEnd();
    }

    final void writeDate(Date date, String name) throws IOException {
        /* double */writeDouble(NDRStream.javaDateToComDate(date), null, null);
        trace(xorWithKey(""), name, date + "");
    }

    byte[] toByteArray() {
        return getBytes();
    }

    PacketWriter newWriter() {
        return cloneStream();
    }

    PacketWriter createSubWriter() {
        return cloneStreamFlagged(true);
    }

    /** Counts the given number of bytes as written without writing them (a header that goes in front). */
    final void reserve(int count) {
        // Padding computed after this call takes the reserved bytes into account even though they
        // are not in the buffer.
        position += count;
    }

    /** Writes zero padding up to the boundary, whether alignment is on or not. */
    final void align(int boundary) throws IOException {
        // Unlike writePadding, this ignores the align flag, and passing a null name means
        // writeBytes never traces the padding.
        int padding = paddingFor(boundary);
        if(padding > 0) writeBytes(new byte[padding], 0, padding, null);
    }

    /** Sets or clears PFC_LAST_FRAG in the PDU header at the start of the buffer. */
    final void setLastFragment(boolean last) {
        // The buffer is copied, one bit in byte 3 is set or cleared, and the buffer is refilled
        // with the same length, so position does not change.
        byte[] bytes = buffer.toByteArray();
        // A buffer shorter than 4 bytes has no byte 3 and is left unchanged.
        if(bytes.length < 4) return;
        int lastFrag = ((IRpcCommonHeader)InternalInstanciator.getObj(new CommonHeaderB())).getValue(25);
        // OR sets the flag bits taken from the header object and AND with the complement clears
        // them; the other bits of byte 3 are kept.
        bytes[3] = (byte)(last ? bytes[3] | lastFrag : bytes[3] & ~lastFrag);
        buffer.reset();
        buffer.write(bytes, 0, bytes.length);
    }

    /** An NDR unsigned long: 32 bits. */
    final void writeUnsignedLong(long v, String s, String name) throws IOException {
        // Despite the name, this writes 32 bits with 4-byte alignment, the same as
        // writeUnsignedInt.
        writeUnsignedInt(v, s, name);
    }

    final void writeUnsignedShort(int v, String s, String name) throws IOException {
        writeShort(v, s, name);
    }

    final void writeUnsignedByte(int v, String s, String name) throws IOException {
        writeByte(v, s, name);
    }

    final void writeHyper(long v, String s, String name) throws IOException {
        // 8-byte aligned, whereas the three-argument writeLong below writes the same 8 bytes
        // without padding.
        writeAlignedLongTraced(v, s, name);
    }

    final void writeLong(long v, String s, String name) throws IOException {
        writeLongTraced(v, s, name);
    }

    /** The characters as single bytes, with no length and no terminator. */
    final void writeString(String str, String name) throws IOException {
        // Writes no length and no terminator; the byte count follows the platform charset, as in
        // writeRawString.
        writeRawString(str, name);
    }

    long nextReferentId() {
        return nextCallId();
    }

    long newPointerId() {
        return nextCallId();
    }

    /** Writes a new non-null referent id. */
    final void writePointer(String s, String name) throws IOException {
        // Each call takes a new id from the shared counter, so two pointers never get the same id
        // until the counter wraps.
        writeUnsignedInt(nextCallId(), s, name);
    }

    // Names of the callers for opening and closing a traced group; no bytes are written.

    final void writeLabel(String label) {
        traceBegin(label);
    }

    final void writeMarker(String label) {
        traceBegin(label);
    }

    final void flushSection() {
        traceEnd();
    }

    final void finishWrite() {
        traceEnd();
    }

    /**
     * XORs each char with a key that cycles every five positions; because XOR undoes itself,
     * applying it twice gives back the input. It returns a new string and leaves the argument
     * unchanged.
     */
    private static String xorWithKey(String name) {
        char[] chars = name.toCharArray();
        for(int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            int j = i % 5;
            int key;
            switch(j) {
                default:key = 'T';break;
                case 0: key = 'p';break;
                case 1: key = 'G';break;
                case 2: key ='F';break;
                case 3: key = 0x08;break;
            }
            chars[i] = (char)(c ^(key));
        }
        return new String(chars);
    }

}
