package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 *
 * This class is used to consolidate all the user error messages.  Each message is
 * replaced by its translated text when the class is loaded, if a translator is available.
 *
 */
class ErrorMessages
{
    public static  String INTERNAL_ERROR_TRANSLATING=decryptString("");
    public static  String PRODUCT_NAME=decryptString("");
    public static  String PRODUCT_VERSION_IS=decryptString("");
    public static  String PROXY_NOT_FOUND_OR_NOT_CREATED=decryptString("");
    public static  String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID=decryptString("");
    public static  String RECEIVED_A_REQUEST_WITH_NO_IPID=decryptString("");
    public static  String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD=decryptString("");
    public static  String RECEIVED_ON=decryptString("");
    public static  String REDUCED_LOGGING=decryptString("");
    public static  String RELEASER_GOT_EXCEPTION=decryptString("");
    public static  String REM_OBJECT_EXPORTER_TO_STRING=decryptString("");
    public static  String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER=decryptString("");
    public static  String REM_OXID_RESOLVER_TO_STRING=decryptString("");
    public static  String REQUEST_HANDLER_THREAD_CREATED_FOR_CID=decryptString("");
    public static  String REQUEST_RECEIVED_FOR_UNKNOWN_OXID=decryptString("");
    public static  String REQUEST_RECEIVED_ON_UNKNOWN_SET=decryptString("");
    public static  String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT=decryptString("");
    public static  String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID=decryptString("");
    public static  String RESPONSE_LENGTH_WAS_NOT_ONE=decryptString("");
    public static  String RESPONSE_STATUS_NOT_OK=decryptString("");
    public static  String RPC_BIND_ERROR=decryptString("");
    public static  String RPC_BIND_PROTOCOL_ERROR=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_SEND_FAILED=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED=decryptString("");
    public static  String RPC_EXPECTED_BIND_BUT_GOT=decryptString("");
    public static  String RPC_FAULT_RECEIVED=decryptString("");
    public static  String RPC_PROTOCOL_ERROR=decryptString("");
    public static  String SANITY_CHECK_ON_AUTH_TYPE_FAILED=decryptString("");
    public static  String SECURITY_EXCEPTION_OPENING_SOCKET=decryptString("");
    public static  String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT=decryptString("");
    public static  String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR=decryptString("");
    public static  String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION=decryptString("");
    public static  String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE=decryptString("");
    public static  String STRUCTURE_NULL_ON_SECOND_PASS=decryptString("");
    public static  String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS=decryptString("");
    public static  String TERMINATING_WITH_EXCEPTION=decryptString("");
    public static  String THREW_NULL_POINTER_EXCEPTION=decryptString("");
    public static  String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY=decryptString("");
    public static  String TKIND_NOT_SUPPORTED=decryptString("");
    public static  String TOO_MANY_DIMENSIONS=decryptString("");
    public static  String TOO_MANY_SECURITY_BINDINGS=decryptString("");
    public static  String TOO_MANY_STRING_BINDINGS=decryptString("");
    public static  String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED=decryptString("");
    public static  String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED=decryptString("");
    public static  String UNABLE_TO_CREATE_LOG_FILE=decryptString("");
    public static  String UNABLE_TO_ESTABLISH_PURE_AUTH=decryptString("");
    public static  String UNABLE_TO_ESTABLISH_RPC_CONNECTION=decryptString("");
    public static  String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM=decryptString("");
    public static  String UNABLE_TO_RECEIVE_CALLS=decryptString("");
    public static  String UNADVISE_ON_AND_GAVE_ERROR=decryptString("");
    public static  String UNCLAIMED_POINTER_IDS=decryptString("");
    public static  String UNEXPECTED=decryptString("");
    public static  String UNEXPECTED_ERROR_AT_STAGE=decryptString("");
    public static  String UNEXPECTED_ERROR_INVOKING=decryptString("");
    public static  String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST=decryptString("");
    public static  String UNEXPECTED_INVOKING=decryptString("");
    public static  String UNEXPECTED_MESSAGE_TYPE_IN_SPDU=decryptString("");
    public static  String UNEXPECTED_USING=decryptString("");
    public static  String UNEXPECTED_USING_AND_CHECK_IF_COMPILED=decryptString("");
    public static  String UNHANDLED_ENUM_CONNECTION_POINTS_CALL=decryptString("");
    public static  String UNIMPLEMENTED=decryptString("");
    public static  String UNIMPLEMENTED_INVOCATION=decryptString("");
    public static  String UNKNOWN_ALIGNMENT_FOR=decryptString("");
    public static  String UNKNOWN_COM_INTERFACE=decryptString("");
    public static  String UNKNOWN_STRUCT_CLASS=decryptString("");
    public static  String UNKNOWN_STRUCT_UUID=decryptString("");
    public static  String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED=decryptString("");
    public static  String UNREFERENCED_NOTIFIER_GOT_EXCEPTION=decryptString("");
    public static  String VARIANT_NOT_SUPPORTED=decryptString("");
    public static  String VARIANT_NOT_SUPPORTED_FOR_PARAMETER=decryptString("");
    public static  String WRAPPER_AROUND=decryptString("");
    public static  String EXECUTOR_UNEXPECTED_ERROR=decryptString("");

	private static  Translate translator;
    static Class resourceClass;
    static Class managerClass;

    static
    {
        translator = (Translate) Manager.get(resourceClass==null?(resourceClass=loadClass(decryptString(""))):resourceClass , managerClass == null ? managerClass = loadClass(decryptString("")) : managerClass);
    }

// Replace every String field of this class with its translated text
static 
{
	if ( translator != null )
	{
		try
		{
			Field [] resourceMessageFields = resourceClass == null ? (resourceClass = loadClass(decryptString(""))).getDeclaredFields() : resourceClass.getDeclaredFields();
			for (int i = 0; i < resourceMessageFields.length; )
			{
				String fieldName = resourceMessageFields[i].getName();
				Object entry = resourceMessageFields[i].get(null);
				if ( entry instanceof String )
				{
					String message = (String) entry;
					resourceMessageFields[i].set(null, translator.textOf(fieldName,  message));
				}
                i++;
			}
		}
		catch( Exception e )
		{
			throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e );
		}
	}
}


	public static  String translate(String message, Object arg1 ){
		try {
			Object[] arguments = {arg1};
			    return  MessageFormat.format(message, arguments);
			} catch ( Exception any ) {
			    return  MessageFormat.format(message, new String[]{""});//Ensure that something goes out
			}
	}
	
	public static  String translate(String message, boolean arg1 ){
		Object[] arguments = {new Boolean(arg1)};
		return  MessageFormat.format(message, arguments);
	}
	public static  String translate(String message, int arg1 ){
		Object[] arguments = {new Integer(arg1)};
		return  MessageFormat.format(message, arguments);
	}

	public static  String translate(String message, int arg1, int arg2 ){
		Object[] arguments = {new Integer(arg1), new Integer(arg2)};
		return  MessageFormat.format(message, arguments);
	}

    public static  String translate(String message, Object arg1, Object arg2){
			Object[] arguments = {arg1, arg2};
			return  MessageFormat.format(message, arguments);
	}

	public static  String translate(String message, Object[] arguments){
			return  MessageFormat.format(message, arguments);
	}

	static Class loadClass(String name){
		try {
			return Class.forName(name);
		} catch ( ClassNotFoundException cnf ) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}

    // XOR each character with a key that repeats every five characters
    private static String decryptString(String str){
		char[] c = str.toCharArray();
		for(int i = 0, l = c.length; i < l; i++){
			switch(i % 5){
				case 0:
					c[i] ^= 33;
					break;
				case 1:
					c[i] ^= 29;
					break;
				case 2:
					c[i] ^= 'M';
					break;
				case 3:
					c[i] ^= 'G';
					break;
				default:
					c[i] ^= 57;
			}
		}
		return new String(c);
	}

}
