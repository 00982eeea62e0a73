package com.zenvalin.core;

/**
 * Brand names used by the sniffer.
 */
public class BrandNames {
	public static String PANASONIC_BRAND = "PANASONIC";
	public static String AXIS_BRAND = "AXIS";
    /**
     * The strict brand filter matches this as a substring of the model name.
     */
    public static String KE_BRAND = "K-E";
}
