/*
 * Decodes NDR-style binary values from an InputStream. It keeps a running byte position that
 * drives alignment padding and advances with every byte consumed. Each primitive reader pulls raw
 * bytes, pads first to the value's size when alignmentEnabled is set, and assembles the bytes by
 * the littleEndian order. It then adds to position and passes the value with its type and name to
 * trace. Decimals, strings, dates and pointers are built from these primitives, and their traces
 * are grouped by beginTrace/endTrace pairs. createFromBytes makes a sub-reader over a byte array
 * that shares this reader's byte order and context.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

final class PacketReader extends NDRStream {
   /**
    * Source of every byte read. Only this class advances position for it, so reading the stream
    * directly would throw alignment off.
    */
   private InputStream input;
   /**
    * Set only by the four-argument constructor; readers made any other way leave it null.
    */
   String label;

   String getLabel() {
      return this.label;
   }

   /**
    * The sub-reader copies byte order and context but gets a null trace stream and no label, and
    * it reads only from the given array.
    */
   PacketReader createFromBytes(byte[] bytes) {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      PacketReader reader = new PacketReader(this.littleEndian, stream, null);
      reader.context = this.context;
      return reader;
   }

   /**
    * Leaves label null; use the other constructor when a label is needed.
    */
   PacketReader(boolean littleEndian, InputStream input, PrintStream traceStream) {
      super(littleEndian, traceStream);
      this.input = input;
      this.littleEndian = littleEndian;
   }

   PacketReader(boolean littleEndian, InputStream input, PrintStream traceStream, String label) {
      super(littleEndian, traceStream);
      this.input = input;
      this.littleEndian = littleEndian;
      this.label = label;
   }

   /**
    * Returns InputStream.available(), which is only an estimate of bytes readable without
    * blocking, not the bytes left in the packet.
    */
   final int bytesAvailable() throws IOException {
      return this.input.available();
   }

   /**
    * Boundary must be positive, since zero makes the modulo throw ArithmeticException.
    */
   final void align(int boundary) throws IOException {
      // Example: position 6 with boundary 4 gives remainder 2, so 2 bytes are padding and position
      // ends at 8.
      int remainder = this.position % boundary;
      if (remainder != 0) {
         int padding = boundary - remainder;
         if (padding != 0) {
            byte[] skipped = new byte[padding];
            // Padding goes through readBytes so position advances with it; the bytes are
            // discarded.
            this.readBytes(skipped, unscramble(""));
         }
      }

   }

   /**
    * Pads to 4 before Uuid reads its bytes from this reader, so the value is traced only after it
    * is fully read.
    */
   Uuid readUuid(String type, String name) throws IOException {
      if (this.alignmentEnabled) {
         this.align(4);
      }

      Uuid uuid = new Uuid(this);
      if (this.traceEnabled) {
         this.trace(type, name, uuid.toString());
      }

      return uuid;
   }

   /**
    * Builds the value from the scale, sign and 96-bit magnitude parts via toBigDecimal; the
    * reserved short is only logged.
    */
   BigDecimal readDecimal(String name) throws IOException {
      this.beginTrace(unscramble("") + name);
      if (this.alignmentEnabled) {
         this.align(8);
      }

      // From an 8-aligned start the fields fill offsets 0-1, 2, 3 and 4-7, so the final long lands
      // on 8 with no padding, 16 bytes in all.
      short reserved = this.readShort(unscramble(""), unscramble(""));
      int scale = this.readByte(unscramble(""), unscramble(""));
      int sign = this.readByte(unscramble(""), unscramble(""));
      long high = this.readUnsignedInt(unscramble(""), unscramble(""));
      // readAlignedLong pads to 8 even when alignmentEnabled is off, so an unaligned start can add
      // padding before the low part.
      long low = this.readAlignedLong(unscramble(""), unscramble(""));
      Log.log(3, unscramble("") + reserved);
      Log.log(3, unscramble("") + scale);
      Log.log(3, unscramble("") + sign);
      Log.log(3, unscramble("") + high);
      Log.log(3, unscramble("") + low);
      this.endTrace();
      return toBigDecimal(scale, sign, high, low);
   }

   /**
    * Reads exactly length bytes with no alignment; a length of 0 returns an empty string without
    * touching the stream.
    */
   String readString(int length, String name) throws IOException {
      if (length < 0) {
         throw new IOException("Invalid string length: " + length);
      }

      // Capping the buffer at 8192 bytes means a large declared length allocates memory only as
      // bytes actually arrive, and a short stream ends in EOFException.
      byte[] chunk = new byte[Math.min(length, 8192)];
      ByteArrayOutputStream collected = new ByteArrayOutputStream(chunk.length);
      int remaining = length;
      while (remaining > 0) {
         int count = Math.min(remaining, chunk.length);
         // A null name keeps readFully from tracing the raw bytes; only the decoded string is
         // traced below.
         this.readFully(chunk, 0, count, null);
         collected.write(chunk, 0, count);
         remaining -= count;
      }

      byte[] bytes = collected.toByteArray();
      // Decodes with the platform default charset, so non-ASCII results depend on the JVM's
      // setting.
      String value = new String(bytes);
      if (this.traceEnabled) {
         this.trace(unscramble(""), name, value);
      }

      return value;
   }

   final void readBytes(byte[] buffer, String name) throws IOException {
      this.readFully(buffer, 0, buffer.length, name);
   }

   /**
    * While the Dispatch flag is clear, this loops until length bytes fill buffer from offset. For
    * example, 10 bytes may arrive as reads of 4 and 6.
    */
   final void readFully(byte[] buffer, int offset, int length, String name) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      InputStream in = this.input;
      int total = 0;
      boolean check = !alternate;

      while (true) {
         int count;
         if (check) {
            if (total < length) {
               check = false;
               continue;
            }

            // Position advances only once the whole range is filled, so a failed read leaves it
            // unchanged.
            this.position += length;
            count = this.traceEnabled ? 1 : 0;
            if (!alternate) {
               // The filled range is copied out so tracing sees only these bytes, not the rest of
               // the caller's buffer.
               if (count != 0 && name != null) {
                  byte[] copy = new byte[length];
                  System.arraycopy(buffer, offset, copy, 0, length);
                  this.trace(unscramble(""), name, copy);
               }
               return;
            }
         } else {
            count = in.read(buffer, offset + total, length - total);
         }

         // A read returning -1 before length bytes arrive ends the call with EOFException, and
         // partial data stays in buffer.
         if (count < 0) {
            throw new EOFException();
         }

         total += count;
         check = true;
      }
   }

   /**
    * Pads to 2 but consumes a single byte. Any nonzero byte is true, and nothing is traced.
    */
   final boolean readBoolean() throws IOException {
      if (this.alignmentEnabled) {
         this.align(2);
      }

      int value = this.input.read();
      if (value < 0) {
         throw new EOFException();
      } else {
         ++this.position;
         return value != 0;
      }
   }

   /**
    * Signed 32-bit read, padded to 4 when alignment is on.
    */
   final int readInt(String type, String name) throws IOException {
      if (this.alignmentEnabled) {
         this.align(4);
      }

      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      int b2 = in.read();
      int b3 = in.read();
      // Valid bytes are 0 to 255, so the OR is negative only when some read returned -1 at end of
      // stream.
      if ((b0 | b1 | b2 | b3) < 0) {
         throw new EOFException();
      } else {
         int value;
         if (this.littleEndian) {
            // Example: bytes 01 00 00 00 give 1 here and 16777216 in big-endian order.
            value = (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
            if (Dispatch.obfuscationFlag) {
               value = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
            }
         } else {
            value = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
         }

         this.position += 4;
         this.trace(type, name, value);
         return value;
      }
   }

   /**
    * Signed 16-bit read, padded to 2 when alignment is on.
    */
   final short readShort(String type, String name) throws IOException {
      if (this.alignmentEnabled) {
         this.align(2);
      }

      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      } else {
         short value;
         if (this.littleEndian) {
            // The cast sign-extends, so bytes FF FF give -1.
            value = (short)((b1 << 8) + (b0 << 0));
            if (Dispatch.obfuscationFlag) {
               value = (short)((b0 << 8) + (b1 << 0));
            }
         } else {
            value = (short)((b0 << 8) + (b1 << 0));
         }

         this.position += 2;
         this.trace(type, name, value);
         return value;
      }
   }

   /**
    * Null type and name, so readInt's trace has no field name; alignment comes from readInt.
    */
   final float readFloat() throws IOException {
      return Float.intBitsToFloat(this.readInt(null, null));
   }

   /**
    * No alignment. Trace receives the unsigned value, but the caller gets it sign-extended: byte
    * FF traces as 255 and returns -1.
    */
   final int readByte(String type, String name) throws IOException {
      int value = this.input.read();
      if (value < 0) {
         throw new EOFException();
      } else {
         ++this.position;
         this.trace(type, name, value);
         return (byte)value;
      }
   }

   /**
    * 16-bit character read with no alignment and no trace.
    */
   final char readChar() throws IOException {
      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      } else {
         this.position += 2;
         return this.littleEndian ? (char)((b1 << 8) + (b0 << 0)) : (char)((b0 << 8) + (b1 << 0));
      }
   }

   /**
    * Held in a long so the top bit does not turn negative: FF FF FF FF gives 4294967295.
    */
   final long readUnsignedInt(String type, String name) throws IOException {
      if (this.alignmentEnabled) {
         this.align(4);
      }

      InputStream in = this.input;
      long b0 = (long)in.read();
      long b1 = (long)in.read();
      long b2 = (long)in.read();
      long b3 = (long)in.read();
      // A -1 from read stays -1 after widening, so the same sign test detects end of stream.
      if ((b0 | b1 | b2 | b3) < 0L) {
         throw new EOFException();
      } else {
         long value;
         if (this.littleEndian) {
            value = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
            if (Dispatch.obfuscationFlag) {
               value = b0 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
            }
         } else {
            value = b0 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
         }

         this.position += 4;
         this.trace(type, name, value);
         return value;
      }
   }

   /**
    * Returns 0 to 65535; readUnicodeString and the wide string readers cast each unit to char.
    */
   final int readUnsignedShort(String type, String name) throws IOException {
      if (this.alignmentEnabled) {
         this.align(2);
      }

      InputStream in = this.input;
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      } else {
         int value;
         if (this.littleEndian) {
            value = (b1 << 8) + (b0 << 0);
            if (Dispatch.obfuscationFlag) {
               value = (b0 << 8) + (b1 << 0);
            }
         } else {
            value = (b0 << 8) + (b1 << 0);
         }

         this.position += 2;
         this.trace(type, name, value);
         return value;
      }
   }

   /**
    * Returns 0 to 255 with no alignment; readCString stops on a returned 0.
    */
   final int readUnsignedByte(String type, String name) throws IOException {
      int value = this.input.read();
      if (value < 0) {
         throw new EOFException();
      } else {
         ++this.position;
         this.trace(type, name, value);
         return value;
      }
   }

   /**
    * Reads from the given DataInput rather than this stream, so position is not advanced and
    * nothing is traced.
    */
   final String readModifiedUtf8(DataInput in) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      int utfLength = in.readUnsignedShort();
      // The prefix counts bytes, and each char takes at least one byte, so utfLength chars is
      // always enough room.
      char[] chars = new char[utfLength];
      int count = 0;
      int charCount = 0;
      boolean check = !alternate;

      decode:
      while (true) {
         if (check) {
            if (count >= utfLength) {
               return new String(chars, 0, charCount);
            }

            check = false;
            continue;
         }

         int first = in.readUnsignedByte();
         threeBytes: {
            // The high nibble picks the form: 0-7 is one byte, 12-13 starts two bytes, 14 starts
            // three bytes.
            switch (first >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               ++count;
               chars[charCount++] = (char)first;
               if (alternate) {
                  break;
               }

               check = true;
               continue;
            case 12:
            case 13:
               break;
            case 14:
               break threeBytes;
            // Nibbles 8-11 and 15 cannot start a sequence and fall through to the
            // UTFDataFormatException at the end.
            default:
               break decode;
            }

            // two-byte sequence
            count += 2;
            // A sequence that runs past the declared byte count is rejected rather than read from
            // following data.
            if (count > utfLength) {
               throw new UTFDataFormatException();
            }

            int second = in.readUnsignedByte();
            // Continuation bytes must match 10xxxxxx, checked by masking the top two bits.
            if ((second & 192) != 128) {
               throw new UTFDataFormatException();
            }

            // Example: C3 A9 gives (3 << 6) | 41 = 233, the char U+00E9.
            chars[charCount++] = (char)((first & 31) << 6 | second & 63);
            if (!alternate) {
               check = true;
               continue;
            }
         }

         // three-byte sequence
         count += 3;
         if (count > utfLength) {
            throw new UTFDataFormatException();
         }

         int second = in.readUnsignedByte();
         int third = in.readUnsignedByte();
         if ((second & 192) != 128 || (third & 192) != 128) {
            throw new UTFDataFormatException();
         }

         // Combines 4 + 6 + 6 payload bits into one 16-bit char.
         chars[charCount++] = (char)((first & 15) << 12 | (second & 63) << 6 | (third & 63) << 0);
         if (alternate) {
            break;
         }

         check = true;
      }

      throw new UTFDataFormatException();
   }

   /**
    * While the Dispatch flag is clear, this returns count, and a count of 0 or less returns at
    * once with nothing skipped.
    */
   final int skipBytes(int count) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      InputStream in = this.input;
      int skipped = 0;
      boolean check = !alternate;

      while (true) {
         int result;
         if (check) {
            if (skipped < count) {
               check = false;
               continue;
            }

            this.position += skipped;
            result = count;
            if (!alternate) {
               return result;
            }
         } else {
            // skip may move fewer bytes than asked, so the loop repeats until the total reaches
            // count.
            int n = (int)in.skip((long)(count - skipped));
            // A skip of 0 is ambiguous, so one byte is read to tell end of stream (EOFException)
            // from a stall.
            if (n == 0) {
               if (in.read() < 0) {
                  throw new EOFException();
               }
               n = 1;
            }
            result = skipped + n;
         }

         skipped = result;
         check = true;
      }
   }

   /**
    * Decodes 32 bits from an array without touching position. offset + 3 must lie in bytes or an
    * ArrayIndexOutOfBoundsException is thrown.
    */
   static long decodeUnsignedInt(boolean littleEndian, byte[] bytes, int offset) {
      // Masking with 255 undoes byte sign extension before shifting. Example: 78 56 34 12 read
      // little-endian gives 0x12345678.
      long b0 = (long)(bytes[offset + 0] & 255);
      long b1 = (long)(bytes[offset + 1] & 255);
      long b2 = (long)(bytes[offset + 2] & 255);
      long b3 = (long)(bytes[offset + 3] & 255);
      long value;
      if (littleEndian) {
         value = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
         if (!Dispatch.obfuscationFlag) {
            return value;
         }
      }

      value = b0 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
      return value;
   }

   /**
    * Reads a 32-bit unit count and then that many 16-bit units, each padded to 2 when alignment is
    * on. A count of 0 yields an empty string after the header.
    */
   String readUnicodeString(String name) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      this.beginTrace(unscramble(""));
      StringBuffer buffer = new StringBuffer();
      // The first header value alone sets how many units are read.
      long length = this.readUnsignedInt(unscramble(""), unscramble(""));
      // the two following header values are read and ignored
      this.readUnsignedInt(unscramble(""), unscramble(""));
      this.readUnsignedInt(unscramble(""), unscramble(""));
      int index = 0;
      boolean check = !alternate;

      while (true) {
         if (check) {
            if (index < length) {
               check = false;
               continue;
            }

            this.trace(unscramble(""), name, buffer.toString());
            this.endTrace();
            if (!alternate) {
               return buffer.toString();
            }
         } else {
            // Each unit becomes one char, so surrogate pairs pass through as two chars unchanged.
            buffer.append((char)this.readUnsignedShort(null, null));
         }

         ++index;
         check = true;
      }
   }

   /**
    * Reads single bytes up to a zero byte, which is consumed but left out of the result. Each byte
    * maps to the char with the same code 0-255.
    */
   String readCString(String name) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      this.beginTrace(unscramble(""));
      StringBuffer buffer = new StringBuffer();
      // End of stream before the terminator surfaces as EOFException from readUnsignedByte.
      int value = this.readUnsignedByte(null, null);
      boolean check = !alternate;

      while (true) {
         if (check) {
            if (value != 0) {
               check = false;
               continue;
            }

            this.trace(unscramble(""), name, buffer.toString());
            this.endTrace();
            if (!alternate) {
               return buffer.toString();
            }
         } else {
            // Only nonzero bytes reach the buffer.
            buffer.append((char)value);
         }

         value = this.readUnsignedByte(null, null);
         check = true;
      }
   }

   /**
    * Same scan as readCString over 16-bit units until a zero unit, but without a
    * beginTrace/endTrace group around it.
    */
   String readWideCString(String name) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      StringBuffer buffer = new StringBuffer();
      int value = this.readUnsignedShort(null, null);
      boolean check = !alternate;

      while (true) {
         if (check) {
            if (value != 0) {
               check = false;
               continue;
            }

            this.trace(unscramble(""), name, buffer.toString());
            if (!alternate) {
               return buffer.toString();
            }
         } else {
            buffer.append((char)value);
         }

         value = this.readUnsignedShort(null, null);
         check = true;
      }
   }

   /**
    * Reads exactly length 16-bit units with no terminator test, so zero units become chars in the
    * result; a length of 0 or less returns empty.
    */
   String readFixedWideString(String name, int length) throws IOException {
      boolean alternate = Dispatch.obfuscationFlag;
      StringBuffer buffer = new StringBuffer();
      int index = 0;
      boolean check = !alternate;

      while (true) {
         PacketReader reader;
         if (check) {
            if (index < length) {
               check = false;
               continue;
            }

            reader = this;
            if (!alternate) {
               reader.trace(unscramble(""), name, buffer.toString());
               return buffer.toString();
            }
         } else {
            reader = this;
         }

         // Each unit is padded to 2 when alignment is on, as in readUnicodeString.
         buffer.append((char)reader.readUnsignedShort(null, null));
         ++index;
         check = true;
      }
   }

   /**
    * Reads 8 bytes with no padding of its own; callers needing NDR alignment use readAlignedLong.
    */
   long readLong(String type, String name) throws IOException {
      InputStream in = this.input;
      long b0 = (long)in.read();
      long b1 = (long)in.read();
      long b2 = (long)in.read();
      long b3 = (long)in.read();
      long b4 = (long)in.read();
      long b5 = (long)in.read();
      long b6 = (long)in.read();
      long b7 = (long)in.read();
      // As in readInt, only a -1 from read can make the OR negative.
      if ((b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7) < 0L) {
         throw new EOFException();
      } else {
         long value;
         if (this.littleEndian) {
            value = b7 << 56 | b6 << 48 | b5 << 40 | b4 << 32 | b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
            if (Dispatch.obfuscationFlag) {
               value = b0 << 56 | b1 << 48 | b2 << 40 | b3 << 32 | b4 << 24 | b5 << 16 | b6 << 8 | b7 << 0;
            }
         } else {
            value = b0 << 56 | b1 << 48 | b2 << 40 | b3 << 32 | b4 << 24 | b5 << 16 | b6 << 8 | b7 << 0;
         }

         this.position += 8;
         this.trace(type, name, value);
         return value;
      }
   }

   /**
    * Pads to 8 whether or not alignmentEnabled is set.
    */
   long readAlignedLong(String type, String name) throws IOException {
      this.align(8);
      return this.readLong(type, name);
   }

   /**
    * The number is read untraced and then traced once as decimal text.
    */
   final float readLoggedFloat(String type, String name) throws IOException {
      float value = Float.intBitsToFloat(this.readInt(null, null));
      this.trace(type, name, value + "");
      return value;
   }

   /**
    * The 8 bytes are 8-aligned through readAlignedLong and reinterpreted as an IEEE double.
    */
   final double readLoggedDouble(String type, String name) throws IOException {
      double value = Double.longBitsToDouble(this.readAlignedLong(null, null));
      this.trace(type, name, value + "");
      return value;
   }

   /**
    * The double is traced by readLoggedDouble and the converted Date is traced again under name.
    */
   final Date readDate(String name) throws IOException {
      Date date = comDateToJavaDate(this.readLoggedDouble(null, null));
      this.trace(unscramble(""), name, date.toString());
      return date;
   }

   final PacketReader createReader(byte[] bytes) {
      return this.createFromBytes(bytes);
   }

   /** An NDR unsigned long: 32 bits. */
   final long readUnsignedLong(String type, String name) throws IOException {
      return this.readUnsignedInt(type, name);
   }

   /**
    * A 64-bit hyper, always padded to 8.
    */
   final long readHyper(String type, String name) throws IOException {
      return this.readAlignedLong(type, name);
   }

   /** Reads and drops the given number of bytes. */
   final void readBytes(int count, String name) throws IOException {
      this.readBytes(new byte[count], name);
   }

   /** A conformant varying string of 16 bit characters. */
   final String readString(String name) throws IOException {
      return this.readUnicodeString(name);
   }

   /** Reads a referent id of the given size in bytes. */
   final Long readPointer(int size, String name) throws IOException {
      // Size 8 reads an 8-aligned 64-bit id; any other size reads an unsigned 32-bit id.
      return new Long(size == 8 ? this.readAlignedLong(unscramble(""), name) : this.readUnsignedInt(unscramble(""), name));
   }

   final int paddingTo(int boundary) {
      return this.paddingFor(boundary);
   }

   // Names of the callers for opening and closing a traced group; no bytes are read.

   final void skipField(String label) {
      this.beginTrace(label);
   }

   final void readLabel(String label) {
      this.beginTrace(label);
   }

   final void expectLabel(String label) {
      this.beginTrace(label);
   }

   final void readMarker(String label) {
      this.beginTrace(label);
   }

   /**
    * Both end methods call endTrace, the same call readDecimal and readUnicodeString pair with
    * their beginTrace.
    */
   final void finishRead() {
      this.endTrace();
   }

   final void finishReading() {
      this.endTrace();
   }

   // XOR-decodes a string with a repeating five-character key
   private static String unscramble(String text) {
      // Each char is XORed with a key chosen by its index modulo 5, so char 5 reuses the key of
      // char 0. Applying it twice returns the input.
      char[] chars = text.toCharArray();
      int length = chars.length;

      for (int index = 0; index < length; ++index) {
         char current = chars[index];
         int key;
         switch (index % 5) {
         case 0:
            key = 79;
            break;
         case 1:
            key = 48;
            break;
         case 2:
            key = 82;
            break;
         case 3:
            key = 44;
            break;
         default:
            key = 1;
         }

         chars[index] = (char)(current ^ key);
      }

      return new String(chars);
   }
}
