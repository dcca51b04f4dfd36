package com.nornevo.tracealyzer.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug global convenience methods to debug messages during development.
 */
public final class Debug
{
	/**
	 * Indicates whether or not to show new version features.
	 */
	private static final boolean SHOW_NEW_VERSION = false;
	
	/**
	 * Defines the file used for debugging.
	 */
	private static final String DEBUG_PATH;

	/**
	 * Indicates wheter or not to output debug logging to a file.
	 */
	private static final boolean DEBUG_TO_FILE = true;

	/**
	 * Gets the debug logging state.
	 */
	private static final boolean IS_DEBUG;

	/**
	 * Gets the state of the Debug Spam option for verbose logging.
	 */
	private static final boolean IS_DEBUG_SPAM = false;

	/**
	 * Determines whether or not to log XML during debugging.
	 */
	private static final boolean DEBUG_LOG_XML = true;

	/**
	 * Gets a global lock for file I/O.
	 */
	private final static Object fileLock = new Object();

	/**
	 * Determines the debug file path and enables debugging if that file exists and is writable.
	 */
	static
	{
		// Save the result
		boolean isDebug = false;

		// Defines an initial folder and file name
		String folder = OSFolders.getUserDocumentFolder();
		// Logging is enabled only if this file already exists and is writable at class load. If
		// the folder is null, the String join drops it and the path becomes the bare filename,
		// resolved against the working directory.
		String filename = "com.nornevo.tracealyzer.log";

		// Builds the log path
		DEBUG_PATH = StringUtils.join(File.separator, true, folder, filename);

		// Checks if current user has permission to write to the debug file
		try
		{
			// Any exception here leaves debugging off instead of failing class initialization.
			File file = new File(DEBUG_PATH);

			if (file.exists() && file.canWrite())
			{
				isDebug = true;
			}
		}
		catch (Exception ex)
		{
			// Ignore
		}

		// Set the result
		IS_DEBUG = isDebug;
	}

	/**
	 * Determines whether or not to show new version features.
	 * 
	 * @return true to show new version features; otherwise false.
	 */
	public static boolean showNewVersion()
	{
		return SHOW_NEW_VERSION;
	}

	/**
	 * Indicates whether or not to output debug logging.
	 */
	public static boolean isDebug()
	{
		// Spam mode forces debug logging on, whether or not the log file exists.
		if (Debug.isDebugSpam())
		{
			return true;
		}
		return Debug.IS_DEBUG;
	}

	/**
	 * Indicates whether or not to output debug logging with XML.
	 */
	public static boolean logXml()
	{
		// XML logging also requires debug logging to be enabled.
		if (Debug.isDebug())
		{
			return Debug.DEBUG_LOG_XML;
		}
		return false;
	}

	/**
	 * Gets the state of the Debug Spam option for verbose logging.
	 */
	public static boolean isDebugSpam()
	{
		return Debug.IS_DEBUG_SPAM;
	}

	/**
	 * Indicates whether or not the operating system is Windows.
	 */
	public static boolean isWindows()
	{
		if (OSFolders.getOS() == OSFolders.OS.WINDOWS)
		{
			return true;
		}
		return false;
	}

	/**
	 * Prevents a default instance of the Debug class from being created.
	 */
	private Debug()
	{
	}

	/**
	 * Outputs the message to the debug log file if debugging is enabled.
	 * 
	 * @param caller
	 *            Defines what type of instance invoked the method to determine the Class name. If the argument is a Class type, the Class Name is taken; otherwise
	 *            the Class name is taken the object type.
	 * @param method
	 *            Method in the class that is being debugged.
	 * @param text
	 *            Message to be output to
	 */
	public static void println(Object caller, String method, String text)
	{
		if (Debug.isDebug())
		{
			Debug.printToFile(caller, method, text);
		}
	}

	/**
	 * Outputs the exception to the debug log file if debugging is enabled.
	 * 
	 * @param caller
	 *            Defines what type of instance invoked the method to determine the Class name. If the argument is a Class type, the Class Name is taken; otherwise
	 *            the Class name is taken the object type.
	 * @param method
	 *            Method in the class that is being debugged.
	 * @param ex
	 *            Exception to be output
	 */
	public static void println(Object caller, String method, Exception ex)
	{
		if (Debug.isDebug() && (ex != null))
		{
			String text = Debug.formatException(ex, 10);
			Debug.printToFile(caller, method, text);
		}
	}

	/**
	 * Outputs the message to the debug log file if verbose logging is enabled.
	 * 
	 * @param caller
	 *            Defines what type of instance invoked the method to determine the Class name. If the argument is a Class type, the Class Name is taken; otherwise
	 *            the Class name is taken the object type.
	 * @param method
	 *            Method in the class that is being debugged.
	 * @param text
	 *            Message to be output to
	 */
	public static void printlnSpam(Object caller, String method, String text)
	{
		if (Debug.isDebugSpam())
		{
			Debug.printToFile(caller, method, text);
		}
	}

	/**
	 * Gets a string representation of an exception with stack trace suitable for debugging.
	 * 
	 * @param e
	 *            Exception to get string representation.
	 * @param max
	 *            number of trace lines to print.
	 * 
	 * @return Formatted string value of the exception
	 */
	public static String formatException(Exception e, int max)
	{
		StringBuilder builder = new StringBuilder();

		builder.append(String.format("Error (%s): %s", e.getClass().getName(), e.getMessage()));

		int stackTraceCount = max;
		for (StackTraceElement ste : e.getStackTrace())
		{
			// With max N up to N frames are written, and "..." stands for the frames left out.
			// With max 0 no frame is written.
			if ((stackTraceCount--) <= 0)
			{
				builder.append(System.lineSeparator());
				builder.append("...");
				break;
			}

			builder.append(System.lineSeparator());
			builder.append("\t");
			builder.append(ste.toString());
		}

		return builder.toString();
	}

	/**
	 * Formats the supplied text with the class and method for debugging.
	 * 
	 * @param builder
	 *            String builder for text.
	 * @param caller
	 *            Defines what type of instance invoked the method to determine the Class name. If the argument is a Class type, the Class Name is taken; otherwise
	 *            the Class name is taken the object type.
	 * @param method
	 *            Method in the class that is being debugged.
	 * @param text
	 *            Message to be output to
	 * @param isTimestamp
	 *            true to prepend the date-time to the message; otherwise false.
	 */
	public static void formatText(StringBuilder builder, Object caller, String method, String text, boolean isTimestamp)
	{
		String className = null;
		String messageText = null;
		String leader = " ";

		// When caller, method and text are all null, nothing is appended, not even the timestamp.
		if ((caller != null) || (method != null) || (text != null))
		{
			if (isTimestamp)
			{
				// A new formatter is created on each call because SimpleDateFormat instances are
				// not thread-safe.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				Date date = new Date();
				builder.append(String.format("[%s]", dateFormat.format(date)));
			}

			if (caller != null)
			{
				// The separating space is added only after existing content, so an empty builder
				// gets no leading space.
				if (builder.length() > 0)
				{
					builder.append(leader);
				}

				if (caller instanceof Class<?>)
				{
					className = ((Class<?>) caller).getSimpleName();
				}
				else
				{
					className = caller.getClass().getSimpleName();
				}

				builder.append(className);
			}

			if (!StringUtils.isNullOrEmpty(method))
			{
				if (caller == null)
				{
					if (builder.length() > 0)
					{
						builder.append(leader);
					}
				}
				else
				{
					builder.append(".");
				}

				builder.append(method);

				// Both "run" and "run(int)" render as calls. A typical line is "Foo.run():
				// message".
				if (!method.endsWith(")"))
				{
					builder.append("()");
				}
			}

			// Whitespace-only text is omitted together with its ": " prefix.
			if (!StringUtils.isNullOrEmpty(text))
			{
				messageText = text;

				builder.append(": ");
				builder.append(messageText);
			}
		}
	}

	/**
	 * Outputs a message to a debug log file.
	 * 
	 * @param caller
	 *            Defines what type of instance invoked the method to determine the Class name. If the argument is a Class type, the Class Name is taken; otherwise
	 *            the Class name is taken the object type.
	 * @param method
	 *            Method in the class that is being debugged.
	 * @param text
	 *            Message to be output to
	 */
	private static void printToFile(Object caller, String method, String text)
	{
		// Every failure is swallowed, so logging never throws into the caller.
		try
		{
			StringBuilder builder = new StringBuilder();

			Debug.formatText(builder, caller, method, text, true);

			builder.append(System.lineSeparator());

			// Serialize access to the debug file
			synchronized (Debug.fileLock)
			{
				// Appends the formatted text to the debug file
				File file = new File(Debug.DEBUG_PATH);
				// The file is recreated if it was removed after startup, because writing with
				// APPEND alone fails when the file is absent.
				if (!file.exists())
				{
					file.createNewFile();
				}

				// Write the message as bytes
				Files.write(Paths.get(Debug.DEBUG_PATH), builder.toString().getBytes(), StandardOpenOption.APPEND);
			}
		}
		catch (Exception ex)
		{
			// Ignore
		}
	}
}
