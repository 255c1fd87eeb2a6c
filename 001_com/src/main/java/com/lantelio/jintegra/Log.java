package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log
{
	private static Logger logger =
	(Logger) Manager.get(
		Log.loggerClass == null ? (Log.loggerClass=loadClass(unscramble(""))) : Log.loggerClass,
		Log.fallbackLoggerClass == null ? (Log.fallbackLoggerClass=loadClass(unscramble(""))) : Log.fallbackLoggerClass);

	// Log levels
	static final int levelNone  = 0;
	static final int levelError = 1;
	static final int levelInfo  = 2;
	static final int levelDebug = 3;

	static final String[] levelPrefixes = {unscramble(""), unscramble(""),
		unscramble(""), unscramble("")};
	static final String[] levelNames = {unscramble(""), unscramble(""),
		unscramble(""), unscramble("")};

	static SimpleDateFormat dateFormat =
		new SimpleDateFormat(unscramble(""));

	static final boolean timingEnabled = true;
	static final boolean fileLoggingEnabled = true;

	/**
	  Current client-side log level.
	  The default is 3 (debug).
	*/
	static int level = 3;
	// number of log calls after which a new log file is started (0 = never)
	static long rotationInterval = 0;
	// number of calls since the last new log file
	static long callsSinceRotation = 0;
	/**
	  The file-name that will be used if and when client-side logging
	  to file is turned on.
	*/
	static String logFileName = null;
	static boolean showMemory = JIntegraSettings.isShowMemoryEnabled();

	static Class loggerClass, fallbackLoggerClass;
	public static boolean debugMode = false;

	static
	{
		String fileName = JIntegraSettings.getLogFileName();
		int logging = JIntegraSettings.getLogLevel();
		rotationInterval = JIntegraSettings.getLogRotationInterval();
		if (logging != 0)
		{
			if (fileName != null)
			{
				logImmediately(logging, fileName);
				if (Dispatch.debugSwitch)
				{
					// Ensure that copies are sent to console
					logImmediately(logging, System.err);
				}
			}
			else
			{
				// Fall back to console
				logImmediately(logging, System.err);
			}
		}
	}

	static boolean isDebugEnabled()
	{
		return(level >= levelDebug);
	}

	/**
	  Start logging of method calls to a file.
	  @param level level of logging ({@link Log#levelNone} = 0 (none),
	  {@link Log#levelError} = 1 (limited info), {@link
		Log#levelInfo} = 2 (normal info), {@link
	  Log#levelDebug} = 3 (maximum info)).
	  @param fileName the filename of the logfile.
	*/
	public static void logImmediately(int level, String fileName)
	{
		logFileName = fileName;
		try
		{
			// If log files are rotated or a unique file name is requested
			if ((rotationInterval != 0) ||
				(JIntegraSettings.isUniqueLogFileName()))
			{
				// Create unique log file name
				int index = fileName.lastIndexOf('.');
				if (index >= 0)
				{
					String suffix = fileName.substring(index);
					fileName = fileName.substring(0,index) + currentTimestamp() + suffix;
				}
			}

			logDebug(unscramble("") + fileName);
			logImmediately(level, new PrintStream(new FileOutputStream(fileName)));
		}
		catch (IOException e)
		{
			System.err.println(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
		}
	}

	private static String currentTimestamp()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(unscramble(""));
		return dateFormat.format(new Date());
	}

	/**
	  Start logging of method calls to a stream.
	  @param level level of logging ({@link Log#levelNone} = 0 (none),
	  {@link Log#levelError} = 1 (limited info), {@link
		Log#levelInfo} = 2 (normal info), {@link
	  Log#levelDebug} = 3 (maximum info)).
	  @param out the output stream to send the log to, e.g. <code>System.out</code> for
	  the console.
	*/
	public synchronized static void logImmediately(int level, PrintStream out)
	{
		if ((level < 0) || (level > levelDebug))
		{
			throw new RuntimeException(ErrorMessages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
		}

		if (out == System.err)
		{
			logDebug(unscramble(""));
		}

		if (out == System.out)
		{
			logDebug(unscramble(""));
		}

		Log.level = level;

		logger.suggestOutput(out);
		logger.println(levelInfo, unscramble("") + BuildInfo.buildLabel +
			unscramble("") + new Date() + unscramble("") +
			Log.level + unscramble("") +
			levelNames[Log.level] + "");
		logger.println(levelInfo, unscramble("") + Dispatch.headerInfo);

		try
		{
			Object x = new Object();
			ClassLoader cl = x.getClass().getClassLoader();
			logger.println(levelInfo, unscramble("") +
				((cl == null) ? unscramble("") : cl));
		}
		catch (Throwable t)
		{
			logger.println(levelInfo, unscramble(""));
		}

		try
		{
			logger.println(levelInfo, unscramble("") +
				System.getProperty(unscramble("")));
			logger.println(levelInfo, unscramble("") +
				System.getProperty(unscramble("")));
			logger.println(levelInfo, unscramble("") +
				System.getProperty(unscramble("")));
			logger.println(levelInfo, unscramble("") +
				System.getProperty(unscramble("")));
			logger.println(levelInfo, unscramble("") +
				System.getProperty(unscramble("")) + "" +
				System.getProperty(unscramble("")) + "" +
				System.getProperty(unscramble("")));
		}
		catch (Throwable t)
		{
			logger.println(levelInfo, unscramble(""));
		}
	}

	static void logError(String text)
	{
		log(levelError, text);
	}

	/**
	  Logs a message at debug level.
	*/
	static void logDebug(String text)
	{
		log(levelDebug, text);
	}

	/**
	  Prints a stack trace. Use for debugging.
	*/
	public static void printStackTrace()
	{
		try
		{
			// This will generate a stack trace
			throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
		}
		catch (Exception e)
		{
			// Format stack trace
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();

			// Log the stack trace text
			logDebug(sw.toString());
		}
	}

	/**
	  Prints a stack trace. Use for debugging.
	*/
	public static void printStackTrace(Throwable t)
	{
		// Format stack trace
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();

		// Log the stack trace text
		logDebug(sw.toString());
	}

	static private synchronized void rotateIfDue()
	{
		if ((++callsSinceRotation) >= rotationInterval)
		{
			callsSinceRotation = 0;

			// Start a new log file, where the log goes to a file
			if (logFileName != null)
				logImmediately(level, logFileName);
		}
	}

	public static void log(int level, String text)
	{
		if (logger != null)
		{
			if (Log.level >= level)
			{
				if (rotationInterval != 0)
				{
					rotateIfDue();
				}

				String time = (showMemory ? unscramble("") +
					Runtime.getRuntime().freeMemory() + "" : "");

				logger.println(level, System.currentTimeMillis() + time + " " + levelPrefixes[level] + text);
			}
		}
	}

	public static void flush()
	{
		logger.flush();
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String unscramble(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0, n = c.length; i < n; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 41; break;
				case 1: key = 22; break;
				case 2: key = 70; break;
				case 3: key = 87; break;
				default: key = 5; break;
			}
			c[i] ^= key;
		}
		return new String(c);
	}
}
