/*
 * Reuses the bind acknowledgement layout for a second packet kind: only the operation name and the
 * packet type change, the type coming from the shared common-header object. One constructor builds
 * the packet from an Auth3Request; the other parses one through BindAck's reading constructor with
 * a null auth handler.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class AlterContextAck extends BindAck {
	
	String getOperationName(){
		return decode3("");
	}
	
	int getPacketType(){
		return ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(7);
	}	
	
	AlterContextAck(Auth3Request request, long assocGroup, String principalName){
		super(request, assocGroup, principalName);
	}
	
	AlterContextAck(PacketReader reader, PduHeader h) throws IOException {
		super(reader, h, null);
	}
	
	void writeEmpty(PacketReader reader) throws IOException {
		
	}
	
	/**
	 * XORs each character with one of five keys chosen by its index modulo 5, so indexes 0 and 5
	 * use the same key; the result has the input's length.
	 */
	private static String decode3(String s){
		char[] chars = s.toCharArray();
		for(int i = 0, length = chars.length; i < length; i++){
			final int j = i;
			switch(i%5){
				case 0:
					chars[j] = (char)(chars[j] ^ (char)121);
					break;
				case 1:
					chars[j] = (char)(chars[j] ^ (char)31);
					break;
				case 2:
					chars[j] = (char)(chars[j] ^ (char)88);
					break;
				case 3:
					chars[j] = (char)(chars[j] ^ (char)43);
					break;
				default:
					chars[j] = (char)(chars[j] ^ (char)113);
					break;
			}
		}
		return new String(chars);
	}	
	
}
