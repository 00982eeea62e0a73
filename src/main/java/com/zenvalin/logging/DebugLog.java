package com.zenvalin.logging;

import android.util.Log;

/**
 * Logging utility class.
 * 
 */
public class DebugLog {

	// Level flags
	public static boolean logEnabled = true;
	public static boolean errorEnabled = true;
	public static boolean warnEnabled = true;
	public static boolean infoEnabled = true;
	public static boolean debugEnabled = true;
	public static boolean verboseEnabled = true;

	// Flag for showing extras
	public static boolean showTag = true;
	public static boolean showThreadId = true;
	public static boolean showFileLine = true;
	public static boolean showMethod = true;

	// Tag for filtering logs
	private static String prefix = "";

	/**
	 * Helper function for how it construct the log information string
	 * 
	 * @param at
	 *            Stack trace depth of the caller
	 * @return Log information string
	 */
	private static String callerInfo(int at) {
		// Callers pass 4 so that the frame read is the code that called debug, info, warn, error
		// or verbose. Calling this through an extra method shifts the reported frame.
		assert (at >= 0);
		if (at < 0)
			return "";
		// With every extra turned off, the message is logged with no bracket header.
		if (!showTag && !showThreadId && !showFileLine && !showMethod)
			return "";
		String info = new String();
		if (true) {
			// Thread information
			long threadId = Thread.currentThread().getId();
			// Caller information
			StackTraceElement context = Thread.currentThread().getStackTrace()[at];
			String fileName = context.getFileName();
			String fileLine = new Integer(context.getLineNumber()).toString();
			String classPath = context.getClassName();
			// Keeps only the text after the last dot, so a nested class shows as Outer$Inner.
			String className = classPath.substring(classPath.lastIndexOf(".") + 1, classPath.length());
			String methodName = context.getMethodName();
			// Assemble information string
			info = info + "[";
			info = info + (showTag ? ' ' + prefix : "");
			info = info + (showThreadId ? (new String(" Thrd#" + threadId)) : "");
			info = info + (showFileLine ? (new String(" " + fileName + ":" + fileLine)) : "");
			info = info + (showMethod ? (new String(" " + className + '.' + methodName + "(..)")) : "");
			info = info + " ]";
		}
		return info;
	}

	/**
	 * Write message to logcat
	 * 
	 * @param level
	 *            Log level, which should be defined Log.xxx
	 * @param tag
	 *            tag for searching
	 * @param msg
	 *            The log message
	 */
	private static void writeLog(final int level, String tag, String msg) {
		// Write messsage to logcat
		switch (level) {
		case Log.VERBOSE:
			Log.v(tag, msg);
			break;
		case Log.DEBUG:
			Log.d(tag, msg);
			break;
		case Log.INFO:
			Log.i(tag, msg);
			break;
		case Log.WARN:
			Log.w(tag, msg);
			break;
		case Log.ERROR:
			Log.e(tag, msg);
			break;
		// Only the five Log level constants are written. Any other level is dropped, and with
		// assertions off nothing signals it.
		default:
			assert (false);
			break;
		}
	}

	/**
	 * Send a debug log message
	 * 
	 * @param msg
	 *            the message you would like to log
	 */
	public static void debug(String msg) {
		// The logcat tag is always empty; the prefix appears only inside the message header.
		if (debugEnabled)
			writeLog(Log.DEBUG, "", callerInfo(4) + " " + msg);
	}

	/**
	 * Send an error log message
	 * 
	 * @param msg
	 *            the message you would like to log
	 */
	public static void error(String msg) {
		if (errorEnabled)
			writeLog(Log.ERROR, "", callerInfo(4) + " " + msg);
	}

	/**
	 * Send an information log message
	 * 
	 * @param msg
	 *            the message you would like to log
	 */
	public static void info(String msg) {
		if (infoEnabled)
			writeLog(Log.INFO, "", callerInfo(4) + " " + msg);
	}

	/**
	 * Send an verbose log message
	 * 
	 * @param msg
	 *            the message you would like to log
	 */
	public static void verbose(String msg) {
		if (verboseEnabled)
			writeLog(Log.VERBOSE, "", callerInfo(4) + " " + msg);
	}

	/**
	 * Send a warning log message
	 * 
	 * @param msg
	 *            the message you would like to log
	 */
	public static void warn(String msg) {
		if (warnEnabled)
			writeLog(Log.WARN, "", callerInfo(4) + " " + msg);
	}

}
