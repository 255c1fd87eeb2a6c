/*
 * Sends opnum 6 with a cookie after the common call header, and reads back the response header
 * followed by one trailing uint.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class UnAdvise extends Rpc {
  long cookie;

  UnAdvise(long cookie) {
    this.cookie = cookie;
  }

  public long getCookie() {
    return cookie;
  }

  String getName() {
    return decodeText2("");
  }

  /**
   * The cookie follows writeHeader, so setVersion must have run first.
   */
  void writeBody(PacketWriter writer) throws IOException {
    writer.beginStruct(decodeText2(""));
    writeHeader(writer);
    writer.writeUnsignedInt(cookie, decodeText2(""), decodeText2(""));
    writer.endStruct();
  }

  /**
   * readResponse may record a fault in exception; the trailing uint is read and dropped.
   */
  void readBody(PacketReader reader) throws IOException {
    reader.beginStruct(decodeText2(""));
    readResponse(reader);
    reader.readUnsignedInt(decodeText2(""), decodeText2(""));
    reader.endStruct();
  }

  int getOpnum() {
    return 6;
  }

  /**
   * Same XOR scheme as Rpc.decodeText, with a different five-key cycle.
   */
  private static String decodeText2(String eW) {
    char[] ret = eW.toCharArray();
    for (int i = 0, l = ret.length; i < l; i++) {
      char toFix = ret[i];
      int key;
      switch (i % 5) {
        case 0:
          key = 0x30;
          break;
        case 1:
          key = 0x0d;
          break;
        case 2:
          key = 0x71;
          break;
        case 3:
          key = 0x51;
          break;
        default:
          key = 0x2d;
      }
      ret[i] = (char) (toFix ^ key);
    }
    return new String(ret);
  }
}
