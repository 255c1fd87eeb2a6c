/*
 * Client RPC bind request, both written and parsed. The writing constructor takes the call id,
 * security context, presentation context and association group from a ChannelFactory. writeBody
 * serializes the header, fixed fragment limits, one presentation context with a fixed transfer
 * syntax, and an optional auth trailer whose measured size becomes authLength. The reading
 * constructor checks the packet type through readBindHeader, then readBindBody parses the body,
 * keeping flags and the security context and skipping variable-length auth parts. Subclasses
 * replace writeHeader and writeAuthVerifier to send other packet kinds.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
* Bind request.
*/

class BindRequest implements PduCodec { 
	
	static final int PROTOCOL_VERSION = 10;
	/**
	 * Both limits are written as constants; the fragLength and maxRecvFrag fields are set only by
	 * readBindBody.
	 */
	private static final int MAX_XMIT_FRAG = 5840;
	private static final int MAX_RECV_FRAG = 5840;
	private static final Uuid TRANSFER_SYNTAX = new Uuid(decode(""));
	private static final int SYNTAX_VERSION = 2;
	private Uuid interfaceId;
	private int contextId;
	private long assocGroup;
	private long callId;
	int
		fragLength,
		authLength = 0,
		maxRecvFrag;
	long flags;
	private long securityContext;

	private int presentationContextId;
	
	private AuthBase authVerifier;

	Uuid objectId;
	
	Uuid getObjectId() {return objectId;}

	long getFlags() {
		return flags;
	}
	
	long getAssocGroup() {
		return assocGroup;
	}
	
	int getFragLength() {
		return fragLength;
	}
	
	int getMaxRecvFrag() {
		return maxRecvFrag;
	}
	
	Uuid getInterfaceId() {
		return interfaceId;
	}
	
	int getContextId() {
		return contextId;
	}
	
	long getSecurityContext() {
		return securityContext;
	}
	
	long getCallId() {
		return callId;
	}	
	
	/**
	 * Throws unless the message type equals the common-header value at index 3, logging the error
	 * first.
	 */
	PduHeader readBindHeader(PacketReader reader) throws IOException {
		PduHeader h = new PduHeader(reader);
		IRpcCommonHeader commonHeaderTypes = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		if(h.getMessageType() != commonHeaderTypes.getValue(3)) {
			Log.logError(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(h.getMessageType())));
			throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.EXPECTED_BIND_BUT_GOT,
				Integer.toString(h.getMessageType())
			));
		}
		return h;
	}
	
	/**
	 * Call id and auth length come from the header that has already been read, so the reader must
	 * be positioned just after it.
	 */
	void readBindBody(PacketReader reader, PduHeader h) throws IOException {
			
		callId = h.getCallId();
		authLength = h.getAuthLength();
		
		fragLength = reader.readUnsignedShort(decode(""), decode(""));
		maxRecvFrag = reader.readUnsignedShort(decode(""), decode(""));
		assocGroup = reader.readUnsignedInt(decode(""), decode(""));
	
		reader.begin(decode(""));
		
		reader.readUnsignedByte(decode(""), decode(""));
	
		reader.readUnsignedByte(decode(""), decode(""));
	
		reader.readUnsignedShort(decode(""), decode(""));
	
		/*
		 * Read interface version.
		 */
		reader.begin(decode(""));
		
		// The byte after this id must be 1; any other value logs and throws.
		presentationContextId = reader.readUnsignedShort(decode(""),decode(""));
	
		if(reader.readUnsignedByte(decode(""), decode("")) != 1)  {
			Log.logError(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
			throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
		}
	
		reader.readUnsignedByte(decode(""), decode(""));
			
		/*
		 * Read object ID
		 */
		reader.begin(decode(""));
		// The first UUID becomes objectId and the second becomes interfaceId. Four scopes are open
		// at this point and are closed together below.
		objectId = reader.readUuid(decode(""), decode(""));
	
		reader.readUnsignedInt(decode(""), decode(""));
	
		/*
		 * Read interface ID
		 */
		reader.begin(decode(""));
		interfaceId = reader.readUuid(decode(""), decode(""));
	
		/*
		 * Read context ID
		 */
		contextId = (int)reader.readUnsignedInt(decode(""), decode(""));

		reader.end();
		reader.end();
		reader.end();
		reader.end();
	
		/*
		 * If there is an auth verifier, read it.
		 */
		if (authLength != 0)  {
	
			reader.begin(decode(""));
	
			reader.readUnsignedByte(decode(""), decode(""));
			reader.readUnsignedByte(decode(""), decode(""));
			reader.readUnsignedByte(decode(""), decode(""));
			reader.readUnsignedByte(decode(""), decode(""));
	
			securityContext = reader.readUnsignedInt(decode(""), decode(""));
			
			// Skips 7 bytes, then aligns to 4, so how many bytes are skipped in total depends on
			// the current position.
			reader.readBytes(7, decode(""));
	
			reader.align(4);
			
			reader.readUnsignedInt(decode(""), decode(""));
			
			flags = reader.readUnsignedInt(decode(""), decode(""));
			
			boolean reauthenticate = false;
			// This bit is removed from the stored flags and only causes 8 extra bytes to be
			// skipped below. Example: 0x02001005 becomes 0x00001005.
			if((flags & 0x02000000) != 0) {
				reauthenticate = true;
				flags &= ~0x02000000;
			}						
			
			int principalNameLength = 0;

			// When bit 0x1000 is set, a short, a short and an int follow; only the first short is
			// kept. The block for bit 0x2000 works the same way.
			if((flags & 0x00001000) != 0){
				principalNameLength = reader.readUnsignedShort(decode(""), decode(""));
				reader.readUnsignedShort(decode(""), decode(""));
				reader.readUnsignedInt(decode(""), decode(""));
			} 
			
			int ntlmSignatureLength=0;
		
			if((flags & 0x00002000) != 0){
				ntlmSignatureLength = reader.readUnsignedShort(decode(""), decode(""));
				reader.readUnsignedShort(decode(""), decode(""));
				reader.readUnsignedInt(decode(""), decode(""));
			}
			
			// Skip order: 8 bytes if bit 0x02000000 was set, then the signature bytes, then the
			// principal-name bytes; each length is 0 when its flag is clear.
			if(reauthenticate) reader.readBytes(8, decode(""));
			reader.readBytes(ntlmSignatureLength, decode(""));
			reader.readBytes(principalNameLength, decode(""));

			reader.end();
		}
	}
	
	/**
	 * Leaves every field at its default; Auth3Request's reading constructor relies on this and
	 * then fills the fields through readBindBody.
	 */
	BindRequest(){}

	/**
	 * Header and body are read inside one scope named by getOperationName.
	 */
	BindRequest(PacketReader reader) throws IOException {
		reader.begin(getOperationName());
		
		PduHeader h = readBindHeader(reader);
		
		IRpcCommonHeader commonHeaderTypes = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		if(h.getMessageType() != commonHeaderTypes.getValue(3)) {
			Log.logError(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(h.getMessageType())));
			throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.EXPECTED_BIND_BUT_GOT,
				Integer.toString(h.getMessageType())
			));
		}
		
		readBindBody(reader, h);

		reader.end();
	}

	/**
	 * channelFactory must be non-null. authVerifier may be null, in which case writeBody writes no
	 * auth trailer.
	 */
	BindRequest(Uuid interfaceId, int contextId, ChannelFactory channelFactory, AuthBase authVerifier){
		this.interfaceId = interfaceId;
		this.contextId = contextId;
		this.callId = channelFactory.getCallId();
		this.securityContext = channelFactory.getSecurityContext();
		this.presentationContextId = channelFactory.getContextId(interfaceId);
		this.assocGroup = channelFactory.getAssocGroup();
		this.authVerifier = authVerifier;
	}
	
	final int getAuthLength() {
		return authLength;
	}
	
	void writeHeader(PacketWriter writer, long callId) throws IOException {
		IRpcCommonHeader commonHeaderTypes = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		PduHeader h = new PduHeader(commonHeaderTypes.getValue(3), 0, callId);
		h.write(writer);
	}
	
	
	String getOperationName(){
		return decode("");
	}
	
	/**
	 * Writes the header through the overridable writeHeader, then four nested scopes that close
	 * together; the operation scope is never closed here.
	 */
	final void writeBody(PacketWriter writer) throws IOException {
		
		writer.begin(getOperationName());
		
		writeHeader(writer, callId);
		
		writer.writeUnsignedShort(MAX_XMIT_FRAG, decode(""), decode(""));
		writer.writeUnsignedShort(MAX_RECV_FRAG, decode(""), decode(""));
		writer.writeUnsignedInt(assocGroup, decode(""), decode(""));
	
		writer.begin(decode(""));
		writer.writeUnsignedByte(1, decode(""), decode(""));
		writer.writeUnsignedByte(0, decode(""), decode(""));	
		writer.writeUnsignedShort(0, decode(""), decode(""));
		
		writer.begin(decode(""));
		writer.writeUnsignedShort(presentationContextId, decode(""), decode(""));
	
		writer.writeUnsignedByte(1, decode(""), decode(""));	
		writer.writeUnsignedByte(0, decode(""), decode(""));	
		
		writer.begin(decode(""));
		writer.writeUuid(interfaceId, decode(""));	
		writer.writeUnsignedInt(contextId, decode(""), decode(""));
	
		writer.begin(decode(""));
		writer.writeUuid(TRANSFER_SYNTAX, decode(""));
		writer.writeUnsignedInt(SYNTAX_VERSION, decode(""), decode(""));
		
				
		writer.end();
		writer.end();
		writer.end();
		writer.end();
		
		// A null verifier or a NullAuth skips the trailer, leaving authLength unchanged (0 unless
		// already set).
		if(authVerifier != null && !(authVerifier instanceof NullAuth)){
			writer.begin(decode(""));
			writer.writeUnsignedByte(10, decode(""), decode(""));
			writer.writeUnsignedByte(2, decode(""), decode(""));
			writer.writeUnsignedByte(0, decode(""), decode(""));
			writer.writeUnsignedByte(0, decode(""), decode(""));
			writer.writeUnsignedInt(securityContext, decode(""), decode(""));
	
			writeAuthVerifier(writer);
			writer.end();
		}
	}
	
	
	/**
	 * authLength is the byte count produced by authVerifier.write, excluding the 8 header bytes
	 * that writeBody writes first.
	 */
	void writeAuthVerifier(PacketWriter writer) throws IOException {
		int start = writer.getPosition();
		authVerifier.write(writer);
		authLength = writer.getPosition()-start;
	}
	
	/**
	 * XORs each character with one of five keys chosen by its index modulo 5; the result has the
	 * input's length.
	 */
	private static String decode(String s){
		char[] chars = s.toCharArray();
		for(int i = 0, length = chars.length; i < length; i++){
			final int j = i;
			switch(i%5){
				case 0:
					chars[j] = (char)(chars[j] ^ (char)6);
					break;
				case 1:
					chars[j] = (char)(chars[j] ^ (char)64);
					break;
				case 2:
					chars[j] = (char)(chars[j] ^ (char)43);
					break;
				case 3:
					chars[j] = (char)(chars[j] ^ (char)9);
					break;
				default:
					chars[j] = (char)(chars[j] ^ (char)71);
					break;
			}
		}
		return new String(chars);
	}	

}
