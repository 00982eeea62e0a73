package com.zenvalin.logging;

import android.util.Log;

/**
 * A larger currentLevel logs more. A message is written when currentLevel is at or above its
 * level's number.
 */
public class Logger {

	public static int errorLevel = 10;
	public static int warnLevel = 20;
	public static int infoLevel = 30;
	public static int debugLevel = 40;
	public static int verboseLevel = 50;
	/**
	 * At the default warn level, only error and warn calls reach logcat.
	 */
	public static int currentLevel = warnLevel;
	public static String tagPrefix = "";

	public static String tagOf(Class<?> c) {
		return truncateTag(c.getSimpleName());
	}

	/**
	 * Android log tags are limited to 23 characters, so a 30-character class name keeps only its
	 * first 23.
	 */
	public static String truncateTag(String tag) {
		return (tag.length() >= 23) ? tag.substring(0, 23) : tag;
	}

	/**
	 * @param tag
	 *            is the tag to be used
	 * @param message
	 *            is the message. This method checks whether the message should
	 *            be logged based on the log level. If error level is enabled,
	 *            the Log.e will be called with the message.
	 * 
	 */
	public static void error(String tag, String message) {
		// Passing null makes the three-argument form log without a stack trace.
		error(tag, message, null);
	}

	public static void error(String tag, String message, Throwable t) {
		if (currentLevel >= errorLevel) {
			if (t != null) {
				Log.e(tag, message, t);
			} else {
				Log.e(tag, message);
			}
		}
	}

	public static void warn(String tag, String message) {
		warn(tag, message, null);
	}

	/**
	 * Same threshold rule as error: warn output is dropped once currentLevel falls below 20.
	 */
	public static void warn(String tag, String message, Throwable t) {
		if (currentLevel >= warnLevel) {
			if (t != null) {
				Log.w(tag, message, t);
			} else {
				Log.w(tag, message);
			}
		}
	}

	/**
	 * @param tag
	 *            is the tag to be used
	 * @param message
	 *            is the message. This method checks whether the message should
	 *            be logged based on the log level. If info level is enabled,
	 *            the Log.i will be called with the message.
	 */
	public static void info(String tag, String message) {
		if (currentLevel >= infoLevel) {
			Log.i(tag, message);
		}
	}

	/**
	 * @param tag
	 *            is the tag to be used
	 * @param message
	 *            is the message. This method checks whether the message should
	 *            be logged based on the log level. If debug level is enabled,
	 *            the Log.d will be called with the message.
	 */
	public static void debug(String tag, String message) {
		if (currentLevel >= debugLevel) {
			Log.d(tag, message);
		}
	}

	/**
	 * @param tag
	 *            is the tag to be used
	 * @param message
	 *            is the message. This method checks whether the message should
	 *            be logged based on the log level. If verbose level is enabled,
	 *            the Log.v will be called with the message.
	 */
	public static void verbose(String tag, String message) {
		if (currentLevel >= verboseLevel) {
			Log.v(tag, message);
		}
	}
}
