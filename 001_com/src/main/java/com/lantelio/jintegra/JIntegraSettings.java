/*
 * Reads runtime options for the library from a PropertySource that Manager.get returns once, when
 * the class is initialized, given two classes resolved by name. Each accessor turns a stored key
 * through decodeKey and then calls getStringProperty. Flag accessors report only whether the key
 * is present. Numeric accessors parse the text and fall back to a default. String accessors return
 * the raw value or null. Only the source and the two loaded classes are kept, so each accessor
 * call asks the source again.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

// J/Integra settings
class JIntegraSettings
{
	/**
	 * Built during class initialization. The conditional expressions fill managerType and
	 * sourceType only while they are still null, so the loaded classes are kept. An error from
	 * loadClass stops initialization of this class.
	 */
	private static PropertySource settings =
		(PropertySource)Manager.get(((JIntegraSettings.managerType!=null)?JIntegraSettings.managerType:(JIntegraSettings.managerType=loadClass(decodeKey(""))))
	       , ((JIntegraSettings.sourceType!=null)?JIntegraSettings.sourceType:(JIntegraSettings.sourceType=loadClass(decodeKey(""))))
		);

	/**
	 * XORs each char with a five-entry table that repeats, so index i uses entry i%5 (index 7 uses
	 * the third entry). The result has the input's length, and applying the method twice restores
	 * the input.
	 */
	static private String decodeKey(String v) {
		char[] cArray = v.toCharArray();
		final int l = cArray.length;
		for (int i=0; i<l; ++i) {
			cArray[i] ^= (new char[]{49,101,6,36,1})[i%5];
		}
		return new String(cArray);
	}
    /**
     * Class handles for the settings lookup; they stay null until the settings initializer loads
     * them.
     */
    static Class managerType, sourceType;

	static String getServerName()
	{
    	return getStringProperty(decodeKey(""));
	}

	static boolean isNativeEnumEnabled()
	{
		// Like every flag accessor here, this is true whenever the key is present, whatever its
		// value, so a stored value such as false still turns the flag on.
		return hasProperty(decodeKey(""));
	}

	static boolean isOldUuidFormat()
	{
		return hasProperty(decodeKey(""));
	}

	static boolean isCacheEnabled()
	{
		return hasProperty(decodeKey(""));
	}

	static boolean isTcpNoDelay()
	{
		return hasProperty(decodeKey(""));
	}

	static int getRetryCount()
	{
		// -1 comes back both when the key is absent and when its text does not parse as an int.
		return getIntProperty(decodeKey(""), -1);
	}

	static int getTimeoutSeconds()
	{
		return getIntProperty(decodeKey(""), -1);
	}

	static long getKeepAliveMillis()
	{
		// The int result widens to long, so a value outside int range fails Integer.parseInt and
		// yields the default 0.
		return getIntProperty(decodeKey(""), 00);
	}

	static int getPoolSize()
	{
		return getIntProperty(decodeKey(""), 00);
	}

	static long getIdleThreadTimeoutMillis()
	{
		return getIntProperty(decodeKey(""), 300000);  //default 5 minutes
	}

	static String getNtlmCredentials()
	{
		return getStringProperty(decodeKey(""));
	}

	static boolean isAutoReleaseEnabled()
	{
		return hasProperty(decodeKey(""));
	}

	static int getMaxThreads()
	{
		return getIntProperty(decodeKey(""), 20);
		
	}

	static boolean isLoggingEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isDebugEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isThreadContextEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isCompressionEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isBatchReleaseEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static int getEphemeralPort(int default_value)
	{
		// -1 asks for a random default: Math.random() is in [0,1), so times 3000 truncates to
		// 0..2999, giving a port from 1025 to 4024. A stored property still overrides it.
		if(default_value == -1)
		{
			default_value = 1025 + (int) (Math.random() * 3000);
		}

		return getIntProperty(decodeKey(""), default_value);
	}

	static boolean isStrictMode()
	{
		return hasProperty(decodeKey(""));
	}	

	static String getDomainName()
	{
		return getStringProperty(decodeKey(""));
	}
	
	static int getBufferSize()
	{
		return getIntProperty(decodeKey(""), 00);
	}
	
	static boolean isRetryEnabled()
	{
		return hasProperty(decodeKey(""));
	}	
	
	static boolean isShowMemoryEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isUniqueLogFileName()
	{
		return hasProperty(decodeKey(""));
	}
	
	static String getLogFileName()
	{
		return getStringProperty(decodeKey(""));
	}
	
	static int getLogLevel()
	{
		return getIntProperty(decodeKey(""), 00);
	}
	
	static boolean isLazyLoad()
	{
		return hasProperty(decodeKey(""));
	}	
	
	static boolean isVerbose()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isSecureChannel()
	{
		return hasProperty(decodeKey(""));
	}	
	
	static boolean isLocalOnly()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isUseNativeLib()
	{
		return hasProperty(decodeKey(""));
	}

	static String getLocalHostName()
	{
		// A second key is read only when the first is absent.
		String property= getStringProperty(decodeKey(""));
		if (property == null) {
			property = getStringProperty(decodeKey(""));
		}

		return property;
	}

	static int getSoTimeout()
	{
		return getIntProperty(decodeKey(""), 00);
	}	

	static boolean isAsyncDispatchEnabled()
	{
		return hasProperty(decodeKey(""));
	}
	
	static long getLogRotationInterval()
	{
		// Parses with Long.parseLong, so unlike the int accessors it accepts values outside int
		// range.
		return getLongProperty(decodeKey(""), 00);
	}

	static boolean isCallbackEnabled()
	{
		return hasProperty(decodeKey(""));
	}

	static boolean isNoDelay()
	{
		return hasProperty(decodeKey(""));
	}

	static boolean isReuseConnections()
	{
		return hasProperty(decodeKey(""));
	}
	
	static boolean isTlsEnabled()
	{
		return hasProperty(decodeKey(""));
	}	
	
	static int getFirstIntField(String name)
	{
		final String dKey = decodeKey("");
		// The lookup key is a fixed prefix followed by name; an absent value gives 100.
		final String value = getStringProperty(dKey+name);

		// Parses the text before the separator. Parsing is not wrapped as in getIntProperty, so a
		// non-numeric part throws NumberFormatException to the caller.
		if(value != null)
			return Integer.parseInt(value.substring(0, value.indexOf("")));
		else
			return 100;
	}
	
	static int getSecondIntField(String name)
	{
		final String dKey = decodeKey("");
		final String value = getStringProperty(dKey+name);

		// Skips one character past the separator and parses the rest; it returns 100 when absent
		// and throws on text that is not numeric.
		if(value != null)
			return Integer.parseInt(value.substring(value.indexOf("")+1));
		else
			return 100;
	}

	/* ---------------------------------------------------------------- */
	/* Private helper methods */
	private static String getStringProperty(String name)
	{
		// Every lookup goes to the source built at class initialization.
		return settings.getStringProperty(name);
	}


	/** Returns int property or default */
	private static int getIntProperty(String name, int defaultValue)
	{
		// Catches any Throwable, so a missing value and text such as 12a both return defaultValue.
		try {
			final String property = getStringProperty(name);
			if (property != null)
				return Integer.parseInt(property);
		}
		catch (Throwable e) {
		}
		return defaultValue;
	}

	/** Returns long property or default */
	private static long getLongProperty(String name, long defaultValue)
	{
		try {
			final String property = getStringProperty(name);
			if (property != null)
				return Long.parseLong(property);
		}
		catch (Throwable e) {
		}
		return defaultValue;
	}

	/** Returns whether the property is set */
	private static boolean hasProperty(String name)
	{
		return getStringProperty(name) != null;
	}

	static Class loadClass(String className)
	{
		try {
			// A missing class becomes NoClassDefFoundError, which is unchecked and so can escape a
			// static field initializer.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
