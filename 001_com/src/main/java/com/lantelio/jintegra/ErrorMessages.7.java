package com.lantelio.jintegra;

class ErrorMessages
{
	static Class resourceClass;

    public static String CONFIG_BANNER = decryptString("");
    
	public static String CANNOT_FIND_PROXY = decryptString("");

		public static String CANNOT_FIND_PROXY_EXCEPTION = decryptString("");

	public static String CANNOT_FIND_OBJECT_PROXY = decryptString("");

	public static String CALL_METHOD_ON_NONEXISTANT_IPID = decryptString("");

	public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = decryptString("");

	public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = decryptString("");

	public static String COOKIE_NOT_DEFINED = decryptString("");

	public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = decryptString("");

	public static String CANNOT_READ_VT = decryptString("");

	public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = decryptString("");

	public static String BEFORE_OBJECT_NOT_FOUND = decryptString("");

	public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = decryptString("");

	public static String CREATE_INSTANCE_FAILED = decryptString("");

	public static String CANNOT_MAP_MEMID_TO_MEMBER = decryptString("");

	public static String EXPECTED_ACCEPTANCE_BUT_GOT = decryptString("");

	public static String EXPECTED_BIND_BUT_GOT = decryptString("");

	public static String EXPECTED_REQUEST_BUT_GOT = decryptString("");

	public static String EXPECTED_RESPONSE_BUT_GOT = decryptString("");

	public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = decryptString("");

	public static String CANNOT_READ_OBJREFS = decryptString("");

	public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = decryptString("");

	public static String CANNOT_CONVERT_FROM_COM_VT_TO = decryptString("");

	public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decryptString("");

	public static String FIND_CONNECTION_POINT_FAILED_ON = decryptString("");

	public static String COM_INTERFACE_NOT_SUPPORTED = decryptString("");

	public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = decryptString("");

	public static String ERROR_CALLING_INITIALIZE_COM = decryptString("");

	public static String CANNOT_FIND_CONTEXT_FOR_IID = decryptString("");

	public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = decryptString("");

	public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = decryptString("");

	public static String CANNOT_CREATE_VARIANT_FOR = decryptString("");

	public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = decryptString("");

	public static String ERROR_ACTIVATING = decryptString("");

	public static String EXPECTED_BIND_ACK_BUT_GOT = decryptString("");

	public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = decryptString("");

	public static String FAILED_TO_RELEASE = decryptString("");

	public static String CANNOT_HANDLE_COM_TYPE = decryptString("");
	
	public static String DO_NOT_KNOW_HOW_TO_MARSHAL = decryptString("");

	public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = decryptString("");

	public static String CANNOT_GET_LOCAL_HOST = decryptString("");

	public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = decryptString("");

	public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = decryptString("");

	public static String CANNOT_DISPLAY_THIS_OBJECT = decryptString("");

	public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = decryptString("");

	public static String EXCEPTION_START_OXID_RESOLVER = decryptString("");

	public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = decryptString("");

	public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = decryptString("");

	public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = decryptString("");

	public static String CANNOT_RECEIVE_CALLS = decryptString("");

	public static String CANNOT_SUBSCRIBE_TO_EVENTS = decryptString("");

	public static String COM_OBJ_REFERENCE_VIA_IID = decryptString("");

	public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = decryptString("");

	public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = decryptString("");

	public static String COM_VERSION_NOT_INITIALIZED = decryptString("");

	public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = decryptString("");

	public static String ERROR_USING_INTROSPECTION_ON = decryptString("");

	public static String ERROR_GETTING_PARAMETERS = decryptString("");

	public static String CANNOT_CREATE_INTERNAL_LOG_FILE = decryptString("");

	public static String CANNOT_CREATE_LOG_FILE = decryptString("");

	public static String CANNOT_SEND_WITH = decryptString("");

	public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = decryptString("");

	public static String FAILED_TO_CONNECT_TO_HOST = decryptString("");
	public static String CANNOT_USE_COM_OBJS = decryptString("");

	public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = decryptString("");

	public static String CANNOT_GET_JVM_VERSION_INFO = decryptString("");

	public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = decryptString("");

	public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = decryptString("");

	public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = decryptString("");

	public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = decryptString("");

	public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = decryptString("");

	public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = decryptString("");

	public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = decryptString("");

	public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = decryptString("");

	public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = decryptString("");

	public static String ERROR_RELEASING_BATCHED_OBJ_REFS = decryptString("");

	public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = decryptString("");

	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = decryptString("");

	public static String ERROR_RELEASING_ALL_OBJ_REFS = decryptString("");

	public static String ERROR_CLOSING_ALL_CONNECTIONS = decryptString("");

	public static String EXCEPTION_INVOKING_MEMBER = decryptString("");
	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = decryptString("");

	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = decryptString("");

	public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = decryptString("");

	public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = decryptString("");

	public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decryptString("");

	public static String ERROR_PERFORMING_SIMPLE_PING = decryptString("");

	public static String DOMAIN_USER_PASSWORD_INCORRECT = decryptString("");

	public static String DELIBERATE_EXCEPTION = decryptString("");

	public static String CONNECTION_LISTENER_REJECTED_CONNECTION = decryptString("");

	public static String CREATE_INSTANCE_EXCEPTION = decryptString("");
}
