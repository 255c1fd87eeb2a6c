package com.lantelio.jintegra;

// Message constants, each produced by decryptString when the class loads.
class ErrorMessages
{
    static Class resourceClass;

	public static String _0X8001010AL = decryptString("");
	
	public static String _0X8001010BL = decryptString("");
	
	public static String _0X8001010CL = decryptString("");
	
	public static String _0X8001010DL = decryptString("");
	
	public static String _0X8001010EL = decryptString("");
	
	public static String _0X8001010FL = decryptString("");
	
	public static String _0X80010110L = decryptString("");
	
	public static String _0X80010111L = decryptString("");
	
	public static String _0X80010112L = decryptString("");
	
	public static String _0X80010113L = decryptString("");
	
	public static String _0X80010114L = decryptString("");
	
	public static String _0X80010115L = decryptString("");
	
	public static String _0X80010116L = decryptString("");
	
	public static String _0X80010117L = decryptString("");
	
	public static String _0X80010118L = decryptString("");
	
	public static String _0X80010119L = decryptString("");
	
	public static String _0X8001011AL = decryptString("");
	
	public static String _0X8001011BL = decryptString("");
	
	public static String _0X8001011CL = decryptString("");
	
	public static String _0X8001011DL = decryptString("");
	
	public static String _0X8001FFFFL = decryptString("");
	
	public static String _0X80090001L = decryptString("");
	
	public static String _0X80090002L = decryptString("");
	
	public static String _0X80090003L = decryptString("");
	
	public static String _0X80090004L = decryptString("");
	
	public static String _0X80090005L = decryptString("");
	
	public static String _0X80090006L = decryptString("");
	
	public static String _0X80090007L = decryptString("");
	
	public static String _0X80090008L = decryptString("");
	
	public static String _0X80090009L = decryptString("");
	
	public static String _0X8009000AL = decryptString("");
	
	public static String _0X8009000BL = decryptString("");
	
	public static String _0X8009000CL = decryptString("");
	
	public static String _0X8009000DL = decryptString("");
	
	public static String _0X8009000EL = decryptString("");
	
	public static String _0X8009000FL = decryptString("");
	
	public static String _0X80090010L = decryptString("");
	
	public static String _0X80090011L = decryptString("");
	
	public static String _0X80090012L = decryptString("");
	
	public static String _0X80090013L = decryptString("");
	
	public static String _0X80090014L = decryptString("");
	
	public static String _0X80090015L = decryptString("");
	
	public static String _0X80090016L = decryptString("");
	
	public static String _0X80090017L = decryptString("");
	
	public static String _0X80090018L = decryptString("");
	
	public static String _0X80090019L = decryptString("");
	
	public static String _0X8009001AL = decryptString("");
	
	public static String _0X8009001BL = decryptString("");
	
	public static String _0X8009001CL = decryptString("");
	
	public static String _0X8009001DL = decryptString("");
	
	public static String _0X8009001EL = decryptString("");
	
	public static String _0X8009001FL = decryptString("");
	
	public static String _0X80090020L = decryptString("");

	public static String _0X80090021L = decryptString("");
	
	public static String _0X800B0001L = decryptString("");
	
	public static String _0X800B0002L = decryptString("");
	
	public static String _0X800B0003L = decryptString("");
	
	public static String _0X800B0004L = decryptString("");
	
	public static String _0X800B0005L = decryptString("");
	
	public static String _0X800B0006L = decryptString("");
	
	public static String _0X800B0007L = decryptString("");
	
	public static String _0X800B0008L = decryptString("");
	
	public static String _0X800B0009L = decryptString("");
	
	public static String _0X800B000AL = decryptString("");
	
	public static String _0X800B000BL = decryptString("");
	
	public static String _0X800B0100L = decryptString("");
	
	public static String _0X800B0101L = decryptString("");
	
	public static String _0X800B0102L = decryptString("");
	
	public static String _0X800B0103L = decryptString("");
	
	public static String _0X800B0104L = decryptString("");
	
	public static String _0X800B0105L = decryptString("");
	
	public static String _0X800B0106L = decryptString("");
	
	public static String _0X800B0107L = decryptString("");
	
	public static String _0X800B0108L = decryptString("");
	
	public static String _0X800B0109L = decryptString("");
	
	public static String _0X800B010AL = decryptString("");

	public static String ADVISE_ON_AND_GAVE_EXCEPTION = 
	decryptString("");
	
	public static String AFTER_OBJECT_NOT_FOUND = 
	decryptString("");
	
	public static String ALL_LOCAL_PORTS_ARE_IN_USE = 
	decryptString("");
	
	public static String ARGUMENT_NOT_COM_OBJECT = 
	decryptString("");
	
	public static String ARGUMENT_NOT_REMOTE_OBJECT = 
	decryptString("");	
	
	public static String ARRAYS_OF_TYPE_NOT_SUPPORTED = 
	decryptString("");
	
	public static String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = 
	decryptString("");
	
	public static String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONVERT_DISPATCH_TO = 
	decryptString("");
	
	public static String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = 
	decryptString("");
	
	public static String ATTEMPT_TO_MARK_CONNECTION_HANDLER = 
	decryptString("");
	
	public static String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_ALL_TWICE = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_NON_EXISTENT = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = 
	decryptString("");
	
	public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_SET_NATIVE_MODE = 
	decryptString("");
	
	public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = 
	decryptString("");
}
