/*
 * Encodes the arguments of one COM method call into a request packet and decodes them again,
 * driven by the parameter descriptions in a MemberDesc. On the calling side, buildRequest writes
 * the header and the [in] arguments, and readOutParams later fills the caller's byRef holders from
 * the response. On the serving side, readArguments decodes incoming arguments and writeOutParams
 * writes the byRef results and the return value. Each value is handled in two passes that share
 * the firstPass flag: the first pass carries fixed-size data and pointer ids, and the second
 * carries the referents. Pointer ids read in the first pass are queued in pointerIds and dequeued
 * in the same order in the second pass, and a finished read requires the queue to be empty.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
* The Object which writes the parameters to the CallMethod packet and reads back the reponse.
* Each Marshaller is dedicated to one CallMethod
*/
public class Marshaller {
  /**
   * Describes the called method: its name, its Param list, its declared parameter classes and,
   * optionally, a reflected Method whose parameter types take precedence when decoding.
   */
  MemberDesc memberDesc;
  /**
   * Written into the request header by buildRequest; it must be set through setUuid before a
   * request is built.
   */
  Uuid uuid;
  /**
   * Argument values indexed like memberDesc.params; each byRef argument is held as a one-element
   * array so a result can be stored back into it.
   */
  Object[] args;
  /**
   * The COM version written into the request header; buildRequest rejects a major version of 0, so
   * setVersion must be called first.
   */
  int majorVersion = 0, minorVersion = 0;
  static volatile int counter;
  /**
   * Reader used by every read method; readArguments and readOutParams replace it before they
   * decode anything.
   */
  PacketReader stream;
  boolean firstPass; // Values are written and read in two passes; this is true during the first one
  /**
   * FIFO of referent ids seen during a first pass; each second-pass pointer read removes the head,
   * so both passes must visit pointers in the same order.
   */
  Vector pointerIds = new Vector();
  /**
   * Lazily loaded class of the holder that receives variant enumerations in readOutParams; it is
   * looked up once and then reused.
   */
  static Class variantEnumClass;

  /**
   * Resolves the member from the interface id and operation number; the uuid parameter is only
   * used for this lookup.
   */
  Marshaller(Uuid uuid, int opnum, Object[] args)
      throws IOException, AutomationException {
    memberDesc = InterfaceDesc.getMember(uuid, opnum);
    Log.log(3, xorString("") + memberDesc);
    this.args = args;
  }

  /**
   * Used when the caller already has the member description; args and uuid are left unset.
   */
  Marshaller(MemberDesc memberDesc) throws IOException, AutomationException {
    this.memberDesc = memberDesc;
    Log.log(3, xorString("") + memberDesc);
  }

  /**
   * Provides the uuid that buildRequest writes into the request header.
   */
  void setUuid(Uuid uuid) {
    this.uuid = uuid;
  }

  String getName() {
    return memberDesc.name;
  }

  /**
   * Must be called with a non-zero major version before buildRequest.
   */
  void setVersion(int majorVersion, int minorVersion) {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  /**
   * Only the reader is stored, so memberDesc and args stay null until they are assigned.
   */
  Marshaller(PacketReader entry) {
    this.stream = entry;
  }

  /**
   * Decodes incoming [in] arguments into args and returns that array. The last Param is not given
   * a slot, so a member with three params yields two arguments. Values already present in args are
   * copied into the matching slots first.
   */
  Object[] readArguments(PacketReader response) throws IOException {
    Object[] in = args;
    args = new Object[memberDesc.params.length - 1];

    if (in != null) {
      for (int i = 0;
          i < in.length && i < args.length;
          i++) {
        args[i] = in[i];
      }
    }

    stream = response;
    // When a reflected method is present, its parameter types decide the holder component classes
    // instead of paramTypes.
    Class methodParmsDesc[] = memberDesc.paramTypes;
    if (memberDesc.method != null) {
      methodParmsDesc = memberDesc.method.getParameterTypes();
    }

    for (int i = 0;
        i < args.length;
        i++) {
      // Parameters that are not [in] only get an empty holder for the result
      if (!memberDesc.params[i].isInput()) {
        // The declared type must be an array class here, because its component type sizes a
        // one-element holder for the out value.
        args[i] = Array.newInstance(methodParmsDesc[i].getComponentType(), 1);
        continue;
      }

      Object nextParamValue = readParam(memberDesc.name, memberDesc.params[i]);

      Log.log(3, xorString("") + i + xorString("") + memberDesc.params[i].name + xorString("") + nextParamValue);

      // An ignored parameter is still read so that the stream stays in step, but its value is
      // dropped.
      if (memberDesc.params[i].isIgnored()) {
        continue;
      }

      if (memberDesc.params[i].isByRef()) {
        // We pass byRef objects always as arrays
        args[i] = Array.newInstance(methodParmsDesc[i].getComponentType(), 1);
        Array.set(args[i], 0, nextParamValue);
      } else {
        args[i] = nextParamValue;
      }
    }

    // Any id left in the queue belongs to a pointer that no second pass consumed, which means the
    // stream was decoded out of step.
    if (!pointerIds.isEmpty()) {
      throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);
    }

    return args;
  }

  /**
   * Writes the response body: each byRef argument, followed by the return value when the last
   * Param is a retval.
   */
  void writeOutParams(PacketWriter buf, Object retval) throws IOException {
    // The eight reserved bytes are left for the ORPCTHAT written in front of the out values.
    buf.reserve(8); // the ORPCTHAT that goes in front

    // The loop is bounded by args.length, which is one less than the Param count, so the retval
    // slot is handled separately below.
    for (int i = 0;
        i < args.length;
        i++) {
      if (!memberDesc.params[i].isByRef()) {
        continue;
      }

      Log.log(3, xorString("") + i + xorString("") + memberDesc.params[i].name + xorString("") + Array.get(args[i], 0));

      writeParam(memberDesc.name, memberDesc.params[i], args[i], buf);
    }

    // Now process the default return parameter, if one is indicated
    int last = memberDesc.params.length - 1;
    // A retval of type 24 (VT_VOID) carries no value and is skipped.
    if (last >= 0 && memberDesc.params[last].isRetval() && memberDesc.params[last].vt != 24) {
      Log.log(3, xorString("") + retval);
      // The return value is wrapped in a one-element array, the same shape that writeParam unwraps
      // for byRef parameters.
      writeParam(memberDesc.name, memberDesc.params[last], new Object[]{retval}, buf);
    }
  }

  /**
   * Builds the request packet: a reserved prefix, a header struct and then every [in] argument in
   * Param order.
   */
  PacketWriter buildRequest() throws IOException {
    // Construct the header
    PacketWriter buf = new PacketWriter(true, null);

    if (this.majorVersion == 0)
      throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);

    // Reserves the first 40 bytes of the packet before any aligned writes begin.
    buf.reserve(40);
    buf.setAlignmentEnabled(true);

    buf.writeMarker(memberDesc.name + xorString(""));
    buf.writeMarker(xorString(""));
    buf.writeMarker(xorString(""));

    // The header holds the version shorts, then two zero words, the interface uuid and a trailing
    // zero word, and it is closed as one struct.
    buf.writeShortAligned(majorVersion, xorString(""), xorString(""));
    buf.writeShortAligned(minorVersion, xorString(""), xorString(""));
    buf.endStruct();

    buf.writeUnsignedInt(0L, xorString(""), xorString(""));
    buf.writeUnsignedInt(0L, xorString(""), xorString(""));
    buf.writeUuid(uuid, xorString(""));
    buf.writeUnsignedInt(0L, xorString(""), xorString(""));
    buf.endStruct();

    // Write the [in] arguments to the output stream
    for (int i = 0;
        i < memberDesc.params.length;
        i++) {
      // Indexing args by Param position requires args to have a slot for every [in] parameter.
      if (memberDesc.params[i].isInput()) {
        writeParam(memberDesc.name, memberDesc.params[i], args[i], buf);
      }
    }

    return buf;
  }

  /**
   * Writes one parameter in both passes, choosing the layout by shape: a variant array, a
   * fixed-size array, a conformant array sized by another argument, or a single value.
   */
  private void writeParam(String moniker, Param pd, Object obj, PacketWriter buf)
      throws IOException {
    Log.log(3, xorString("") + pd.name);

    // Resetting the flag matters because the previous parameter finished in its second pass.
    firstPass = true;

    // Masks out the 0x4000 byRef flag, so 0x4003 is handled as 3.
    int pdvt = pd.vt & ~0x4000;

    if (pd.isByRef()) {
      // for a byRef, we expect an array of size 1
      Log.log(3, xorString("") + pd.name);
      // The one-element holder is unwrapped here, and all writes below use the held value.
      obj = Array.get(obj, 0);
    }

    // Arrays without fixed dimensions are written as a variant array
    if (pd.isArray() && pd.fixedArrayDimensions == null) {
      // 0x2000 marks the array flag on the variant type, so an array of type 3 is written as a
      // variant of type 0x2003.
      new Variant(pd.name, pdvt | 0x2000, obj).write(buf, pd.name);
      return;
    }

    if (pd.isArray()) {
      // Fixed-size arrays send no count; padding to the element alignment is followed by every
      // element in the first pass and then every element again in the second.
      buf.writePadding(alignmentOf(pd));

      for (int i = 0;
          i < pd.fixedArrayDimensions[0];
          i++) {
        writeValue(pd, Array.get(obj, i), moniker + xorString("") + pd.name + "" + i + "", buf);
      }
      firstPass = false;

      for (int i = 0;
          i < pd.fixedArrayDimensions[0];
          i++) {
        writeValue(pd, Array.get(obj, i), moniker + xorString("") + pd.name + "" + i + "", buf);
      }

      return;
    }

    if (pd.arraySizeParamIndex != -1) {
      int preProcessedCount;
      // The size argument is itself unwrapped when it is byRef, because it is held as a
      // one-element array.
      if (memberDesc.params[pd.arraySizeParamIndex].isByRef()) {
        preProcessedCount = ((Number) Array.get(args[pd.arraySizeParamIndex], 0)).intValue();
      } else {
        preProcessedCount = ((Number) args[pd.arraySizeParamIndex]).intValue();
      }

      // Maximum count, offset and actual count: the elements of a shorter array (length_is)
      buf.writeUnsignedInt(preProcessedCount, xorString(""), xorString(""));
      buf.writeUnsignedInt(0L, xorString(""), xorString(""));
      // If the array is shorter than the size argument, only its real length is sent as the actual
      // count. For example, a size argument of 5 with a 3-element array writes the counts 5, 0 and
      // 3, followed by three elements.
      if (obj.getClass().isArray() && Array.getLength(obj) < preProcessedCount) {
        preProcessedCount = Array.getLength(obj);
      }
      buf.writeUnsignedInt(preProcessedCount, xorString(""), xorString(""));

      // A single value that is not an array is written as it is
      if (preProcessedCount == 1 && ! (obj.getClass().isArray())) {
        writeValue(pd, obj, moniker + xorString("") + pd.name, buf);
        firstPass = false;
        writeValue(pd, obj, moniker + xorString("") + pd.name, buf);
        return;
      }

      for (int i = 0;
          i < preProcessedCount;
          i++) {
        writeValue(pd, Array.get(obj, i), moniker + xorString("") + pd.name + "" + i + "", buf);
      }
      firstPass = false;

      for (int i = 0;
          i < preProcessedCount;
          i++) {
        writeValue(pd, Array.get(obj, i), moniker + xorString("") + pd.name + "" + i + "", buf);
      }

      return;
    }

    // This is simply the default case for everything else
    writeValue(pd, obj, moniker + xorString("") + pd.name, buf);
    firstPass = false;
    writeValue(pd, obj, moniker + xorString("") + pd.name, buf);
  }

  /**
   * Reads one parameter in both passes using the same shape rules as writeParam, and returns the
   * decoded value; a variant array whose pointer id is 0 returns null.
   */
  private Object readParam(String moniker, Param pd) throws IOException {
    firstPass = true;

    int pdvt = pd.vt & ~0x4000;

    if (pd.isArray()) {
      if (pd.fixedArrayDimensions == null) {
        int preCheckId = stream.readInt(pd.name + xorString(""), xorString(""));
        Log.log(3, xorString("") + preCheckId + xorString("") + pd.name);
        if (preCheckId != 0) {
          return new Variant(pd.name).read(stream, pd.vt);
        }

        return null;
      }

      // Only one dimension is supported for fixed-size arrays.
      if (pd.fixedArrayDimensions.length != 1) {
        throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
      }

      // Note, the number of elements is not sent for fixed array types.
      Object array =
          Array.newInstance(pd.field.getType().getComponentType(), pd.fixedArrayDimensions[0]);

      stream.align(alignmentOf(pd));

      for (int i = 0;
          i < pd.fixedArrayDimensions[0];
          i++) {
        // A null from the first pass means only a pointer id was queued, and the array slot keeps
        // its default value.
        Object value = readValueNamed(pd, null, pd.name + "" + i + "");
        if (value != null) {
          Array.set(array, i, value);
        }
      }

      for (int i = 0;
          i < pd.fixedArrayDimensions[0];
          i++) {
        // The second pass receives each first-pass element as its store, so scalars pass through
        // unchanged and pointers are resolved.
        Object value = readValueNamed(pd, Array.get(array, i), pd.name + "" + i + "");
        if (value != null) {
          Array.set(array, i, value);
        }
      }

      return array;
    }

    if (pd.arraySizeParamIndex != -1) {
      // Maximum count and offset are skipped, the actual count is used
      stream.readUnsignedInt(xorString(""), xorString(""));
      stream.readUnsignedInt(xorString(""), xorString(""));
      long realSize = stream.readUnsignedInt(xorString(""), xorString(""));

      firstPass = true;
      // Elements are collected as they are read, so the array only grows with the data actually present
      Vector elements = new Vector();
      for (long i = 0;
          i < realSize;
          i++) {
        elements.addElement(readValueNamed(pd, null, pd.name + "" + i + ""));
      }
      // The result array uses assocClass as its element type and has exactly as many elements as
      // were read.
      Object array = Array.newInstance(pd.assocClass, elements.size());
      for (int i = 0;
          i < elements.size();
          i++) {
        Array.set(array, i, elements.elementAt(i));
      }
      firstPass = false;

      for (int i = 0;
          i < Array.getLength(array);
          i++) {
        // Each element is replaced by its second-pass result, which completes pointer referents
        // and structs.
        Array.set(array, i, readValueNamed(pd, Array.get(array, i), pd.name + "" + i + ""));
      }

      return array;
    }

    Object pd_out;
    // A single value is read twice; the first result is passed to the second pass as its store.
    pd_out = readValueNamed(pd, null, pd.name);
    firstPass = false;
    pd_out = readValueNamed(pd, pd_out, pd.name);

    return pd_out;
  }

  /**
   * Reads a value using the parameter's own name as the label; readStruct relies on it for
   * non-array fields.
   */
  private Object readParamValue(Param pd, Object store) throws IOException {
    return readValueNamed(pd, store, pd.name);
  }

  // The first pass writes fixed size data and pointer markers, the second pass writes the referents
  private void writeValue(Param pd, Object value, String moniker, PacketWriter buf)
      throws IOException {
    // With the byRef flag masked off, this type code selects the wire layout for both passes.
    int pvt = pd.vt & ~0x4000;
    Uuid assocUuid = pd.assocUuid;

    // In the first pass, a value that is not a Number is written as 0 for numeric cases, and a
    // Character becomes its char code as a short.
    if (firstPass == true) {

      Number number;

      if (value instanceof Number) {
        number = (Number) value;
      } else {
        number = null;
      }

      if (number == null) {
        if (value instanceof Character) {
          char charValue = ((Character) value).charValue();
          number = new Short((short) (charValue));
        } else {
          number = new Long(0L);
        }
      }

      String toWrite;
      switch (pvt) {
        case 2: // VT_I2
        case 18: // VT_UI2
          buf.writeShort(number.shortValue(), moniker, xorString(""));
          return;

        case 3: // VT_I4
        case 19: // VT_UI4
        case 22: // VT_INT
        case 23: // VT_UINT
        case 24: // VT_VOID
          buf.writeInt(number.intValue(), moniker, xorString(""));
          return;

        case 4: // VT_R4
          buf.writeFloat(number.floatValue(), moniker, xorString(""));
          return;

        case 5: // VT_R8
          buf.writeDouble(number.doubleValue(), moniker, xorString(""));
          return;

        case 6: // VT_CY
        case 20: // VT_I8
        case 21: // VT_UI8
          buf.writeAlignedLongTraced(number.longValue(), moniker, xorString(""));
          return;

        case 7: // VT_DATE
          buf.writeDate((Date) value, moniker);
          return;

        case 8: // VT_BSTR
          // A BSTR is referenced by pointer, so only a 4-aligned marker is written now, and the
          // string body follows in the second pass.
          buf.writePadding(4);
          buf.writeRawString(xorString(""), xorString(""));
          return;

        case 9: // VT_DISPATCH
        case 13: // VT_UNKNOWN
          buf.writePadding(4);
          // A null interface gets pointer id 0; otherwise a fresh id from the writer marks the
          // object reference that follows in the second pass.
          buf.writeUnsignedInt(value == null ? 0L : buf.nextCallId(), xorString(""), xorString(""));
          return;

        case 10: // VT_ERROR
        case 25: // VT_HRESULT
          buf.writeUnsignedInt(number.longValue(), moniker, xorString(""));
          return;

        case 11: // VT_BOOL
          // True is written as -1 and false as 0, and a null Boolean is also written as 0.
          if (value != null) {
            buf.writeShort(
                ((Boolean) value).booleanValue() ? -1 : 0,
                moniker,
                xorString(""));
            return;
          }

          buf.writeShort(0, moniker, xorString(""));
          return;

        case 12: // VT_VARIANT
          buf.writePadding(4);
          buf.writeRawString(xorString(""), xorString(""));
          return;

        case 14: // VT_DECIMAL
          buf.writeDecimal((BigDecimal) value, moniker);
          return;

        case 16: // VT_I1
        case 17: // VT_UI1
          buf.writeByteAligned(number.byteValue(), moniker, xorString(""));
          return;

        case 29: // VT_USERDEFINED
          // A user-defined type of kind 1 is an inline struct, and every other kind is sent as an
          // interface pointer.
          if (pd.assocKind == 1) {
            writeStruct(value, buf);
            return;
          }

          buf.writePadding(4);
          buf.writeUnsignedInt(value == null ? 0L : buf.nextCallId(), xorString(""), xorString(""));
          return;

        case 30: // VT_LPSTR
          toWrite = (String) value;

          // A null string is sent as an empty one.
          if (toWrite == null) {
            toWrite = "";
          }

          // Make sure that we write the terminator
          if (toWrite.length() == 0 || (toWrite.charAt(toWrite.length() - 1) != '\0')) {
            toWrite = toWrite + "";
          }

          // The maximum count and the actual count are both the string length, and they surround a
          // zero offset.
          buf.writeUnsignedInt(toWrite.length(), xorString(""), xorString(""));
          // We write an offset (which is always zero)
          buf.writeUnsignedInt(0L, xorString(""), xorString(""));
          buf.writeUnsignedInt(toWrite.length(), xorString(""), xorString(""));
          buf.writeRawString(toWrite, moniker);
          return;

        case 31: // VT_LPWSTR
          toWrite = (String) value;

          if (toWrite == null) {
            toWrite = "";
          }

          // Make sure that we write the terminator
          if (toWrite.length() == 0 || (toWrite.charAt(toWrite.length() - 1) != '\0')) {
            toWrite = toWrite + "";
          }

          buf.writeUnsignedInt(toWrite.length(), xorString(""), xorString(""));
          // We write an offset (which is always zero)
          buf.writeUnsignedInt(0L, xorString(""), xorString(""));
          // This is the count of characters, not bytes
          buf.writeUnsignedInt(toWrite.length(), xorString(""), xorString(""));

          // The characters are written as UTF-16 code units, one per Java char.
          buf.writeUnicodeChars(toWrite, moniker);
          return;

        case 36: // VT_RECORD
          writeStruct(value, buf);
          return;

        default:
          // Type codes with no layout here are rejected and reported with the value's label and
          // number.
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, moniker, Integer.toString(pvt)));
      }
    }

    // Second pass: only pointer referents and structs write anything, while scalars and counted
    // strings were already completed in the first pass.
    switch (pvt) {
      case 8: // VT_BSTR
        buf.writeBstr((String) value, moniker);
        return;

      case 9: // VT_DISPATCH
        if (value != null) {
          // A dispatch pointer without its own interface id is marshalled as IDispatch; a null
          // value writes nothing because its id was 0.
          Uuid iid = assocUuid == null ? InterfaceIds.IID_IDISPATCH : assocUuid;
          ObjectExportRegistry.marshalObject(value, iid, null).writeTo(buf, iid, false);
        }
        return;

      case 12: // VT_VARIANT
        {
          // A missing value is sent as VT_ERROR DISP_E_PARAMNOTFOUND
          Variant variantValue;
          if (value == null) {
            // A missing variant is sent as VT_ERROR holding DISP_E_PARAMNOTFOUND, so the receiver
            // sees an omitted optional argument.
            variantValue = new Variant(moniker, 10, Variant.DISP_E_PARAMNOTFOUND);
          } else {
            variantValue = new Variant(moniker, 12, value);
          }
          // The variant body is aligned to 8 bytes before it is written.
          buf.writePadding(8);
          variantValue.writeVariant(buf);
          return;
        }

      case 13: // VT_UNKNOWN
        if (value != null) {
          // An unknown pointer without its own interface id is marshalled as IUnknown.
          Uuid iid = assocUuid == null ? InterfaceIds.IID_IUNKNOWN : assocUuid;
          ObjectExportRegistry.marshalObject(value, iid, null).writeTo(buf, iid, false);
        }
        return;

      case 29: // VT_USERDEFINED
        if (pd.assocKind == 1) {
          writeStruct(value, buf);
          return;
        }

        if (value != null) {
          ObjectExportRegistry.marshalObject(value, assocUuid, null).writeTo(buf, assocUuid, false);
        }
        return;

      case 36: // VT_RECORD
        writeStruct(value, buf);
        return;

      default:
        return;
    }
  }

  /**
   * Writes every field of a struct in declaration order, using the current pass for each field. A
   * class without field descriptions is rejected. Padding is written only in the first pass, so
   * the second pass appends referents without realigning the struct.
   */
  void writeStruct(Object o, PacketWriter buf) throws IOException {
    StructDesc desc = StructDesc.forClass(o.getClass());
    Param fields[] = desc.fields;
    if (fields == null) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, desc));
    }

    // Alignment for the struct itself.
    if (firstPass == true) {
      buf.writePadding(desc.alignment());
    }
    buf.writeMarker(xorString("") + desc.targetClass);

    for (int i = 0;
        i < fields.length;
        i++) {
      Log.log(3, xorString("") + fields[i]);

      Object fieldValue;
      try {
        fieldValue = fields[i].field.get(o);
      } catch (IllegalAccessException ex) {
        Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
      }

      int pvt = fields[i].vt & ~0x4000;

      if (fields[i].isArray()) {
        if (fields[i].fixedArrayDimensions == null) {
          // A variant-array field writes only a marker in the first pass; in the second pass the
          // array body is encoded into a separate writer and appended after 4-byte padding.
          if (firstPass == true) {
            buf.writePadding(4);
            buf.writeRawString(xorString(""), xorString(""));
          } else {
            // The variant array is written to a separate buffer and then appended
            Variant variant = new Variant(fields[i].name, pvt | 0x2000, fieldValue);
            PacketWriter subWriter = buf.createSubWriter();
            variant.writeBody(subWriter, fields[i].name);
            buf.writePadding(4);
            byte[] bArray = subWriter.getBytes();
            buf.writeBytes(bArray, 0, bArray.length, xorString(""));
          }
        } else if (firstPass == true) {
          // Fixed-size array fields pad to their element alignment once and then write each
          // element, with each pass handled the same way.
          buf.writePadding(alignmentOf(fields[i]));
          for (int j = 0;
              j < fields[i].fixedArrayDimensions[0];
              j++) {
            writeValue(fields[i], Array.get(fieldValue, j), fields[i].name, buf);
          }
        } else {
          for (int j = 0;
              j < fields[i].fixedArrayDimensions[0];
              j++) {
            writeValue(fields[i], Array.get(fieldValue, j), fields[i].name + "" + j + "", buf);
          }
        }

        continue;
      }

      // Plain fields go through writeValue, which may recurse back into writeStruct for nested
      // records.
      writeValue(fields[i], fieldValue, fields[i].name, buf);
    }
    // Closing the struct keeps the writer's struct bookkeeping paired with this call.
    buf.endStruct();
  }

  /**
   * Reads the byRef results from a response and stores each one into element 0 of the caller's
   * holder in args. Non-byRef parameters are skipped, and the retval is not read here.
   */
  void readOutParams(PacketReader buf) throws IOException {
    stream = buf;
    for (int i = 0;
        i < memberDesc.params.length;
        i++) {
      if (memberDesc.params[i].isByRef() == false) {
        continue;
      }

      Object nextParamValue = readParam(memberDesc.name, memberDesc.params[i]);

      Log.log(3, xorString("") + i + xorString("") + memberDesc.params[i].name + xorString("") + nextParamValue);

      try {
        // A missing holder is replaced with a fresh one-element Object array so the value can
        // still be stored.
        if (args[i] == null) {
          args[i] = new Object[]{null};
        }

        Array.set(args[i], 0, nextParamValue);
      } catch (IllegalArgumentException iaEx) {
        if (args[i].getClass() == (variantEnumClass == null ? (variantEnumClass = classForName(xorString(""))) : variantEnumClass)) {
          Array.set(args[i], 0, new VariantEnumeration(nextParamValue));
          continue;
        }

        Class tc = args[i].getClass().getComponentType();
        if (tc.isArray() && nextParamValue.getClass().isArray()) {
          try {
            Array.set(args[i], 0, Variant.coerceArray(nextParamValue, tc.getComponentType()));
          } catch (Throwable ex) {
            Object[] data = new Object[]{nextParamValue, args[i], memberDesc.params[i]};
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, data));
          }
        } else {
          Object[] data = new Object[]{nextParamValue, args[i], memberDesc.params[i]};
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, data));
        }
      }
    }

    if (pointerIds.isEmpty() == false) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, pointerIds));
    }
  }

  Marshaller() {}

  /**
   * Reads one struct in the current pass and returns it. The first pass creates a new instance
   * through the no-argument constructor, and the second pass fills in referents on the instance
   * passed in. A null instance in the second pass is an error.
   */
  Object readStruct(Class cls, Object obj) throws IOException {
    StructDesc desc = StructDesc.forClass(cls);
    Param fields[] = desc.fields;
    if (fields == null) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, cls));
    }

    if (firstPass == true) {
      stream.align(desc.alignment());
    }
    // The marker label includes the pass, so the two reads of one struct are distinguished.
    stream.readMarker(xorString("") + desc.targetClass + xorString("") + firstPass);
    if (obj == null) {
      if (! (firstPass)) {
        throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);
      }

      try {
        obj = cls.newInstance();
      } catch (InstantiationException ex) {
        Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, cls));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, cls));
      } catch (IllegalAccessException ex) {
        Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, cls));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, cls));
      }
    }

    for (int i = 0;
        i < fields.length;
        i++) {
      Log.log(3, xorString("") + fields[i]);

      Object nextParamValue = null;
      if (fields[i].isArray()) {
        if (fields[i].fixedArrayDimensions != null) {
          if (fields[i].fixedArrayDimensions.length != 1) {
            throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
          }

          // Note, the number of elements is not sent for fixed array types.
          if (firstPass) {
            Log.log(3, xorString("") + fields[i].field);
            // In the first pass a new array of the declared size is created; in the second pass
            // the array already stored in the field is reused, so its first-pass elements can
            // serve as stores.
            nextParamValue = Array.newInstance(fields[i].field.getType().getComponentType(), fields[i].fixedArrayDimensions[0]);
          } else {
            Log.log(3, xorString("") + fields[i].field);
            try {
              nextParamValue = fields[i].field.get(obj);
              if (nextParamValue == null) {
                Log.logError(ErrorMessages.translate(ErrorMessages.INTERNAL_ERROR_ON, obj));
              }
            } catch (IllegalAccessException ex) {
              Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
              throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
            }
          }

          if (firstPass) {
            stream.align(alignmentOf(fields[i]));
          }

          for (int j = 0;
              j < fields[i].fixedArrayDimensions[0];
              j++) {
            Object nextArrayValue = null;
            if (firstPass == false) {
              nextArrayValue = Array.get(nextParamValue, j);
            }

            Object value = readValueNamed(fields[i], nextArrayValue, fields[i].name + "" + j + "");
            if (value != null) {
              Array.set(nextParamValue, j, value);
            }
          }
        } else if (firstPass == true) {
          // Variant arrays only carry a pointer id on the first pass
          int preCheckId = stream.readInt(fields[i].name + xorString(""), xorString(""));
          Log.log(3, xorString("") + preCheckId + xorString("") + fields[i].name);

          pointerIds.addElement(new Integer(preCheckId));
        } else {
          int preCheckId = ((Integer) pointerIds.firstElement()).intValue();
          pointerIds.removeElementAt(0);
          Log.log(3, xorString("") + preCheckId + xorString("") + fields[i].name);

          if (preCheckId != 0) {
            nextParamValue = new Variant(fields[i].name).read(stream, fields[i].vt);
          }
        }
      } else {
        // In the second pass, the field's current value is passed as the store, so scalars come
        // back unchanged and nested structs are completed in place.
        if (firstPass == false) {
          try {
            nextParamValue = fields[i].field.get(obj);
          } catch (IllegalAccessException ex) {
            Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
          }
        }

        nextParamValue = readParamValue(fields[i], nextParamValue);
      }

      // A null result never overwrites a field, so first-pass placeholders for pointers leave the
      // field at its default value.
      if (nextParamValue != null) {
        try {
          Log.log(3, xorString("") + fields[i].name + xorString("") + nextParamValue);
          fields[i].field.set(obj, nextParamValue);
        } catch (IllegalAccessException ex) {
          Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, ex, fields[i].field));
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, ex, fields[i].field));
        }
      }
    }
    stream.endStruct();

    return obj;
  }

  /**
   * Reads one value of the Param's type in the current pass. The first pass returns scalars and
   * inline structs directly but only queues the id of any pointer type and returns null. The
   * second pass returns obj for scalars, completes structs, and reads pointer referents in queue
   * order.
   */
  private Object readValueNamed(Param pd, Object obj, String name) throws IOException {
    int pvt = pd.vt & ~0x4000;

    if (firstPass == true) {
      switch (pvt) {
        case 2: // VT_I2
        case 18: // VT_UI2
          return new Short(stream.readShort(xorString(""), name));

        case 3: // VT_I4
        case 19: // VT_UI4
        case 22: // VT_INT
        case 23: // VT_UINT
          return new Integer(stream.readInt(xorString(""), name));

        case 4: // VT_R4
          return new Float(stream.readLoggedFloat(xorString(""), name));

        case 5: // VT_R8
          return new Double(stream.readLoggedDouble(xorString(""), name));

        case 6: // VT_CY
        case 20: // VT_I8
        case 21: // VT_UI8
          return new Long(stream.readAlignedLong(xorString(""), name));

        case 7: // VT_DATE
          return stream.readDate(name);

        case 8: // VT_BSTR
        case 9: // VT_DISPATCH
        case 12: // VT_VARIANT
        case 13: // VT_UNKNOWN
          break;

        case 10: // VT_ERROR
        case 25: // VT_HRESULT
          return new Long(stream.readUnsignedInt(name, xorString("")));

        case 11: // VT_BOOL
          return new Boolean(stream.readShort(name, xorString("")) != 0);

        case 14: // VT_DECIMAL
          return stream.readDecimal(name);

        case 16: // VT_I1
        case 17: // VT_UI1
          return new Byte((byte) stream.readUnsignedByte(xorString(""), name));

        case 29: // VT_USERDEFINED
          {
            // Interfaces, dispatch interfaces and coclasses are sent as pointers
            if (pd.assocKind != 4 && pd.assocKind != 3 && pd.assocKind != 5) {
              if (pd.assocKind == 1) {
                return readStruct(pd.assocClass, obj);
              }
              throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(pd.assocKind), pd));
            }
            int preCheckId = stream.readInt(name + xorString(""), xorString(""));
            Log.log(3, xorString("") + preCheckId + xorString("") + name);

            pointerIds.addElement(new Integer(preCheckId));
            return null;
          }

        case 30: // VT_LPSTR
          {
            // toLength rejects counts that cannot be a Java length. The offset and the actual
            // count are then skipped, because the first count sizes the read.
            int bytes = toLength(stream.readUnsignedInt(xorString(""), xorString("")));
            stream.readUnsignedInt(xorString(""), xorString(""));
            stream.readUnsignedInt(xorString(""), xorString(""));
            String str = stream.readString(bytes, name);
            // One trailing NUL is stripped; for example, 4 bytes holding abc followed by a NUL
            // yield abc.
            if (bytes != 0 && str.charAt(bytes - 1) == '\0') {
              str = str.substring(0, bytes - 1);
            }
            return str;
          }

        case 31: // VT_LPWSTR
          {
            // The count is in UTF-16 units, and a trailing NUL unit is removed as it is for narrow
            // strings.
            int wideChars = toLength(stream.readUnsignedInt(xorString(""), xorString("")));
            stream.readUnsignedInt(xorString(""), xorString(""));
            stream.readUnsignedInt(xorString(""), xorString(""));
            String str = stream.readFixedWideString(name, wideChars);
            if (wideChars != 0 && str.charAt(wideChars - 1) == '\0') {
              str = str.substring(0, wideChars - 1);
            }
            return str;
          }

        case 36: // VT_RECORD
          return readStruct(pd.assocClass, obj);

        default:
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(pvt)));
      }

      // Pointer types only carry a referent id on the first pass
      int preCheckId = stream.readInt(name + xorString(""), xorString(""));
      Log.log(3, xorString("") + preCheckId + xorString("") + name);

      pointerIds.addElement(new Integer(preCheckId));
      return null;
    }

    // Types whose data was fully read in the first pass return the value from that pass unchanged.
    switch (pvt) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 25:
      case 30:
      case 31:
        // Already read on the first pass
        return obj;

      case 36: // VT_RECORD
        return readStruct(pd.assocClass, obj);

      case 29: // VT_USERDEFINED
        if (pd.assocKind == 1) {
          return readStruct(pd.assocClass, obj);
        }
        break;

      default:
        break;
    }

    // Every other type is a pointer, so the next queued id is consumed; id 0 means a null pointer
    // with no referent in the stream.
    int preCheckId = ((Integer) pointerIds.firstElement()).intValue();
    pointerIds.removeElementAt(0);
    if (preCheckId == 0) {
      return null;
    }

    switch (pvt) {
      case 8: // VT_BSTR
        return stream.readUnicodeString(name);

      case 9: // VT_DISPATCH
      case 13: // VT_UNKNOWN
        {
          StdObjRef ref = new StdObjRef(false, stream);
          Object pUnk = ObjectExportRegistry.resolve(ref);
          // An object exported by this process resolves to itself; otherwise a proxy is built for
          // the reference's own interface id.
          return pUnk == null ? InterfaceDesc.forInterface(ref, ref.iid) : pUnk;
        }

      case 12: // VT_VARIANT
        {
          Variant var = new Variant(name);
          // align at 8
          stream.align(8);
          var.readVariant(stream);
          return var.getVARIANT();
        }

      case 29: // VT_USERDEFINED
        {
          if (pd.assocKind != 4 && pd.assocKind != 3 && pd.assocKind != 5) {
            if (pd.assocKind == 1) {
              return readStruct(pd.assocClass, obj);
            }
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(pd.assocKind), pd));
          }
          StdObjRef ref = new StdObjRef(false, stream);
          Object pUnk = ObjectExportRegistry.resolve(ref);

          if (pUnk != null) {
            return pUnk;
          }

          // A Param with its own class wraps the reference in that type; otherwise a proxy is
          // built for the declared interface id.
          if (pd.assocClass != null) {
            return pd.wrap(ref);
          }

          return InterfaceDesc.forInterface(ref, pd.assocUuid);
        }

      default:
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(pvt)));
    }
  }

  // Returns the correct data alignment for a type
  static int alignmentOf(Param var) {
    // Returns the wire alignment for one element of the Param's type, with the byRef flag masked,
    // so 0x4002 gives 2. Structs and records fall through: arrays of them align to 4, and a single
    // one uses the struct class's own alignment. Unknown types are logged and get 0.
    switch (var.vt & ~0x4000) {
      case 2: // VT_I2
      case 11: // VT_BOOL
      case 18: // VT_UI2
        return 2;

      case 3: // VT_I4
      case 4: // VT_R4
      case 8: // VT_BSTR
      case 9: // VT_DISPATCH
      case 10: // VT_ERROR
      case 13: // VT_UNKNOWN
      case 19: // VT_UI4
      case 22: // VT_INT
      case 23: // VT_UINT
      case 25: // VT_HRESULT
        return 4;

      case 5: // VT_R8
      case 6: // VT_CY
      case 7: // VT_DATE
      case 12: // VT_VARIANT
      case 20: // VT_I8
      case 21: // VT_UI8
        return 8;

      case 16: // VT_I1
      case 17: // VT_UI1
        return 1;

      case 29: // VT_USERDEFINED
        if (var.assocKind != 4 && var.assocKind != 3 && var.assocKind != 5) {
          break;
        }
        return 4;

      case 36: // VT_RECORD
        break;

      default:
        Log.logError(ErrorMessages.translate(ErrorMessages.UNKNOWN_ALIGNMENT_FOR, var));
        return 0;
    }

    if (var.isArray()) {
      return 4;
    }
    return StructDesc.alignmentOf(var.assocClass);
  }

  /**
   * Narrows a count read from the stream to an int, and rejects anything over Integer.MAX_VALUE;
   * for example, 2147483648 causes an IOException.
   */
  private static int toLength(long count) throws IOException {
    if (count < 0 || count > Integer.MAX_VALUE) {
      throw new IOException("Invalid length: " + count);
    }
    return (int) count;
  }

  /**
   * Loads a class by name and turns a missing class into the unchecked NoClassDefFoundError, so
   * callers need no checked exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * XORs each character with one of five constants chosen by its index modulo 5; applying it twice
   * returns the input.
   */
  private static String xorString(String string) {
    char[] chars = string.toCharArray();
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      int letter = chars[i];
      switch (i % 5) {
        case 0: letter = letter ^ 52; break;
        case 1: letter = letter ^ 18; break;
        case 2: letter = letter ^ 9; break;
        case 3: letter = letter ^ 92; break;
        default: letter = letter ^ 66;
      }
      chars[i] = (char) letter;
    }
    return new String (chars);
  }

}
