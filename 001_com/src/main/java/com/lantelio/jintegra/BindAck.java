/*
 * Server-side acknowledgement of an RPC bind. One constructor copies negotiated values from a
 * received BindRequest, and writeResponse serializes them, appending an NTLM verifier when the
 * request carried auth data. The other constructor parses an incoming acknowledgement, throws on a
 * bad result or acceptance, and hands any auth trailer to an AuthBase. authLength is only a
 * non-zero marker until writeResponse replaces it with the measured verifier size.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

/**
* Bind acknowledge.
*/

class BindAck implements PduCodec {

	/**
	 * Placeholder auth length: it only has to be non-zero so that writeResponse writes a verifier,
	 * which then overwrites it with the real size.
	 */
	private static final int NTLM_HEADER_SIZE = 40;

	private Uuid interfaceId;
	private int contextId;
	int 
		fragLength,
		maxRecvFrag;
	long
		assocGroup;
	byte[] sessionKey;
	String targetName;
	long securityContext;
	/**
	 * Read once when the class loads; when null, no NTLMAuthenticate is created and writeResponse
	 * falls back to a random session key.
	 */
	private static String ntlmCredentials = JIntegraSettings.getNtlmCredentials();
	boolean authenticated = false;
	final int getAuthLength() {
		return authLength;
	}
	boolean isAuthenticated(){
		return authenticated;
	}


	/*
	 * Length of authentication data.
	 */
	int authLength;
	long flags;
	
	String principalName;
	
	NTLMAuthenticate ntlmAuth;
	long callId;

	long getAssocGroup(){
		return assocGroup;
	}
	long getSecurityContext() {
		return securityContext;
	}
	
	int getFragLength(){
		return fragLength;
	}
	
	String getOperationName(){
		return decode("");
	}
	
	/**
	 * authLength stays 0 unless the request had auth data, and that alone decides whether
	 * writeResponse appends a verifier.
	 */
	BindAck(BindRequest request, long assocGroup, String principalName){
		this.interfaceId = request.getInterfaceId();
		this.contextId = request.getContextId();
		this.fragLength = request.getFragLength();
		this.maxRecvFrag = request.getMaxRecvFrag();
		this.callId = request.getCallId();
		this.assocGroup = assocGroup;
		this.principalName = principalName;
		this.securityContext = request.getSecurityContext();
		this.flags = request.getFlags();

		if(request.getAuthLength() != 0){
			this.authLength = NTLM_HEADER_SIZE;
		}
	}
	
	int getPacketType(){
		return ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(4);
	}

	/**
	 * Scopes nest as follows: the operation scope, then the principal-name block, then the result
	 * list, acceptance and syntax scopes. The auth trailer follows those, and the operation scope
	 * closes last.
	 */
	void writeResponse(PacketWriter writer) throws IOException {
		/*
		 * Write header
		 */
		writer.begin(getOperationName());
		
		IRpcCommonHeader commonHeaderTypes = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		PduHeader h = new PduHeader(getPacketType(), commonHeaderTypes.getValue(26), callId);
		h.write(writer);
		
		/*
		 * Write max fragment size.
		 */
		writer.writeUnsignedShort(fragLength, decode(""), decode(""));
		writer.writeUnsignedShort(maxRecvFrag, decode(""), decode(""));
		writer.writeUnsignedInt(assocGroup, decode(""), decode(""));
	
		writer.begin(decode(""));
		writer.writeUnsignedShort(principalName.length(), decode(""), decode(""));
		writer.writeString(principalName, decode(""));
	
		writer.end();
	
		/*
		 * Set is last fragment flag.
		 */
		writer.setLastFragment(true);
	
		// Aligns to a 4-byte boundary before the result list; the reading constructor aligns at
		// the same point, so writer and reader stay in step.
		writer.align(4);
	
		writer.begin(decode(""));
		writer.writeUnsignedByte(1, decode(""), decode(""));
		writer.writeUnsignedByte(0, decode(""), decode(""));
		
		writer.writeUnsignedShort(0, decode(""), decode(""));
		writer.begin(decode(""));
		writer.writeUnsignedShort(0, decode(""), decode(""));
		
		writer.writeUnsignedShort(0, decode(""), decode(""));
		writer.begin(decode(""));
		writer.writeUuid(interfaceId, decode(""));
		writer.writeUnsignedInt(contextId, decode(""), decode(""));
	
	
	
						// Closes the result, acceptance and syntax scopes; the operation scope
						// stays open until the final end().
						writer.end();
						writer.end();
						writer.end();
	
		// Bit 0x4 of the request flags selects the longer verifier form that carries the target
		// name.
		boolean isHmacSignMessage = (flags & 0x00000004L) != 0;

		if(authLength != 0) {
	
			/*
			 * Write verifier
			 */
	
			try {
				targetName = "";
				if(ntlmCredentials != null){ 
					ntlmAuth = new NTLMAuthenticate(ntlmCredentials);
					sessionKey = ntlmAuth.negotiate();
					targetName = ntlmAuth.getServerName();
				} 
			} catch(Exception e){
				Log.logError(ErrorMessages.translate(
						ErrorMessages.INITIALIZING_AUTH_EXCEPTION, e)); 
			}
			
			
			writer.begin(decode(""));
			
			writer.writeUnsignedByte(10, decode(""), decode(""));
			writer.writeUnsignedByte(2, decode(""), decode(""));
			writer.writeUnsignedByte(0, decode(""), decode(""));
			writer.writeUnsignedByte(0, decode(""), decode(""));
			writer.writeUnsignedInt(securityContext, decode(""), decode(""));
	 
			// start is taken after the 8 header bytes, so the final authLength excludes them.
			int start = writer.getPosition();
			writer.writeString(decode(""), decode(""));
			writer.align(4);
			writer.writeUnsignedInt(2, decode(""), decode(""));
	
			long localFlags;
			if(isHmacSignMessage){

				writer.writeUnsignedShort(targetName.length(), decode(""), decode(""));
				writer.writeUnsignedShort(targetName.length(), decode(""), decode(""));
				writer.writeUnsignedInt(48, decode(""), decode(""));

				// Sets bit 0x10000 and clears bit 0x1. Example: 0x00000005 | 0x10000 = 0x00010005,
				// then & ~0x1 gives 0x00010004.
				localFlags = ((flags | 0x00010000) & ~0x00000001);
				writer.writeUnsignedInt(localFlags, decode(""), decode(""));
			}
			else{
				writer.writeUnsignedShort(0, decode(""), decode(""));
				writer.writeUnsignedShort(0, decode(""), decode(""));
				writer.writeUnsignedInt(40, decode(""), decode(""));
				writer.writeUnsignedInt(flags, decode(""), decode(""));
			}
			
			
			
			// The random generator is used only when negotiation produced no key.
			if (sessionKey == null){
					sessionKey = new byte[8];
				random.nextBytes(sessionKey);
			}
	
			writer.writeBytes(sessionKey, 0, 8, decode(""));
	
			// The field now holds 8 zero bytes, so later reads of sessionKey see zeros rather than
			// the key just written.
			sessionKey = new byte[8];
			writer.writeBytes(sessionKey, 0, 8, decode(""));

			if(isHmacSignMessage){

				writer.writeUnsignedInt(0, decode(""), decode(""));

				// first character of the decimal signature length
				writer.writeUnsignedInt(new StringBuffer().append(targetName.length()).append("").toString().charAt(0), decode(""), decode(""));
				
				writer.writeString(targetName, decode(""));
			}
			writer.end();
			
			
			/*
			 * Calculate auth length.	
			 */
			authLength = writer.getPosition()-start;
			
		}
	
		// Closes the operation scope opened at the top of writeResponse.
		writer.end();
	}
	
	/**
	 * Reads fields in the order writeResponse writes them. The principal-name bytes are read and
	 * discarded.
	 */
	BindAck(PacketReader reader, PduHeader h, AuthBase authBase) throws IOException {
		
		reader.begin(getOperationName());
		
		fragLength = reader.readUnsignedShort(decode(""), decode(""));
	
		maxRecvFrag = reader.readUnsignedShort(decode(""), decode(""));
	
		assocGroup = reader.readUnsignedInt(decode(""), decode(""));
		
		reader.begin(decode(""));
		reader.readBytes(reader.readUnsignedShort(decode(""), decode("")), decode(""));

		reader.end();
		
		reader.align(4);
		
		reader.begin(decode(""));
	
		int result = reader.readUnsignedByte(decode(""), decode(""));
		reader.readUnsignedByte(decode(""), decode(""));
		reader.readUnsignedShort(decode(""), decode(""));
	
		// Any result other than 1 throws before the acceptance block is read.
		if (result != 1){
				throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT,
				Integer.toString(result)
			));
		}
		
		/*
		 * Read acceptance.
		 */
		reader.begin(decode(""));
	
		int acceptance = reader.readUnsignedShort(decode(""), decode(""));
		int reason = reader.readUnsignedShort(decode(""), decode(""));
	
		// A non-zero acceptance is logged and then thrown, with both acceptance and reason in the
		// message.
		if (acceptance != 0){
			Log.logError(ErrorMessages.translate(
				ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT,
				acceptance,
				reason
			));
			throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT,
				acceptance,
				reason
			));
		}
	
		/*
		 * Skip past transmission syntax.
		 */
		reader.begin(decode(""));
		
		reader.readUuid(decode(""), decode(""));
		reader.readUnsignedInt(decode(""), decode(""));
		
		reader.end();
		reader.end();
		reader.end();
	
		// The trailer is read only when the header's auth length is non-zero, and authBase must
		// then be non-null.
		if(h.getAuthLength() != 0){
			readAuthBody(reader, authBase);
		}
	
						// Closes the operation scope opened at the start of the constructor.
						reader.end();
	
	}
	
	/**
	 * Skips four single-byte fields, keeps the security context, then delegates to
	 * readAuthVerifier so that subclasses can change how the verifier is parsed.
	 */
	void readAuthBody(PacketReader reader, AuthBase authBase) throws IOException {

		reader.begin(decode(""));
	
		reader.readUnsignedByte(decode(""), decode(""));
		reader.readUnsignedByte(decode(""), decode(""));
		reader.readUnsignedByte(decode(""), decode(""));
		reader.readUnsignedByte(decode(""), decode(""));
	
		securityContext = reader.readUnsignedInt(decode(""), decode(""));
			
		readAuthVerifier(reader, authBase);
	
		reader.end();
	}
	
	void readAuthVerifier(PacketReader reader, AuthBase authBase) throws IOException {
		authBase.read(reader);
	}	
	
	/**
	 * XORs each character with one of five keys chosen by its index modulo 5; the output keeps the
	 * input's length.
	 */
	private static String decode(String s){
		char[] chars = s.toCharArray();
		for(int i = 0, length = chars.length; i < length; i++){
			final int j = i;
			switch(i%5){
				case 0:
					chars[j] = (char)(chars[j] ^ (char)48);
					break;
				case 1:
					chars[j] = (char)(chars[j] ^ (char)5);
					break;
				case 2:
					chars[j] = (char)(chars[j] ^ (char)54);
					break;
				case 3:
					chars[j] = (char)(chars[j] ^ (char)97);
					break;
				default:
					chars[j] = (char)(chars[j] ^ (char)49);
					break;
			}
		}
		return new String(chars);
	}	
	
	/**
	 * A single SecureRandom shared by all instances, used only to fill a missing session key.
	 */
	static Random random = new SecureRandom();
}
