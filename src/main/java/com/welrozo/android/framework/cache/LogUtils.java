package com.welrozo.android.framework.cache;

import android.util.Log;

/**
 * Static helpers that pass messages straight to android.util.Log.
 */
public class LogUtils {
	
	/**
	 * Every method logs under this one tag, so filtering the log by it shows all messages from
	 * these helpers. Level and the optional throwable are the only things that differ.
	 */
	private static final String TAG = "cameramanager";
    
	/**
	 * Logs a message at the "i" level.
	 * 
	 * @param message
	 */
    public static void info(String message) {    
    	Log.i(TAG, message);
    }
    
    /**
     * Logs a warning together with its cause.
     * 
     * @param message
     * @param throwable
     */
    public static void warnWithCause(String message, Throwable throwable) {    
    	Log.w(TAG, message, throwable);
    }
    
    /**
     * Logs a message at the "d" level.
     * 
     * @param message
     */
    public static void debug(String message) {    
    	Log.d(TAG, message);
    }
    
    /**
     * Logs an error together with its cause.
     * 
     * @param message
     * @param throwable
     */
    public static void errorWithCause(String message, Throwable throwable) {    
    	Log.e(TAG, message, throwable);
    }
    
    /**
     * Logs a warning.
     * 
     * @param message
     */
    public static void warn(String message) {    
    	Log.w(TAG, message);
    }
    
    /**
     * Logs an error.
     * 
     * @param message
     */
    public static void error(String message) {    
    	Log.e(TAG, message);
    }
}
