/*
 * Builds and parses a third-leg authentication packet that reuses BindRequest's body layout.
 * writeHeader builds a PduHeader from the common-header value at index 6 instead of the bind type.
 * writeAuthVerifier writes a fixed verifier block and stores its size in authLength. Parsing runs
 * readBindBody inside one begin/end scope named by getOperationName.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class Auth3Request extends BindRequest {

	Auth3Request(Uuid interfaceId, int contextId, ChannelFactory channelFactory){
		super(interfaceId, contextId, channelFactory, null);
	}
	
	String getOperationName(){
		return decode2("");
	}
	
	void writeHeader(PacketWriter writer, long callId) throws IOException {
		IRpcCommonHeader commonHeaderTypes = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		PduHeader h = new PduHeader(commonHeaderTypes.getValue(6), 0, callId);
		h.write(writer);
	}
	
	/**
	 * This does not call readBindHeader, so the packet type is not checked here; the header must
	 * already have been read by the caller and passed in.
	 */
	Auth3Request(PacketReader reader, PduHeader h) throws IOException {
		reader.begin(getOperationName());
		readBindBody(reader, h);
		reader.end();
	}
	
	
	void writeAuthVerifier(PacketWriter writer) throws IOException {
		
		writer.begin(decode2(""));
		int start = writer.getPosition();
		writer.writeString(decode2(""), decode2(""));
		writer.writeUnsignedByte(0, decode2(""), decode2(""));
		writer.writeUnsignedInt(3, decode2(""), decode2(""));
		// 52 zero bytes with byte 40 set to 23; authLength also counts the string, byte and int
		// written after start.
		byte buf[] = new byte[52];
		buf[40] = 23;
		writer.writeBytes(buf, 0, buf.length, decode2(""));
		writer.end();
		authLength = writer.getPosition()-start;
	}
	
	private static String decode2(String s){
		char[] chars = s.toCharArray();
		for(int i = 0, length = chars.length; i < length; i++){
			final int j = i;
			switch(i%5){
				case 0:
					chars[j] = (char)(chars[j] ^ (char)6);
					break;
				case 1:
					chars[j] = (char)(chars[j] ^ (char)81);
					break;
				case 2:
					chars[j] = (char)(chars[j] ^ (char)91);
					break;
				case 3:
					chars[j] = (char)(chars[j] ^ (char)55);
					break;
				default:
					chars[j] = (char)(chars[j] ^ (char)32);
					break;
			}
		}
		return new String(chars);
	}	
	
}
