/*
 * Shared static settings: department names, two fixed integer codes, vendor strings and timing
 * limits; all but the two codes are non-final and can be reassigned.
 */
package com.dalvarix.android.utilities;

import java.util.Arrays;
import java.util.List;

public class AppConstants {
	public static List<String> departments = Arrays.asList("support", "sales", "administration", "ideas");

	public static final Integer primaryCode = 1234567;
	public static final Integer secondaryCode = 7654321;

	public static String vendorPrefix = "K-E";
	
	public static String vendorName = "Axis";

	/**
	 * 60 * 1000 = 60000 ms, one minute.
	 */
	public static long refreshIntervalMs = 60 * 1000;

	public static int maxDelayMs = 3000;
}
