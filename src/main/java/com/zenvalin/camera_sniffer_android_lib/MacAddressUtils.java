package com.zenvalin.camera_sniffer_android_lib;

/**
 * Converts mac addresses to and from camera sniffer format.
 */
public class MacAddressUtils {

	/**
	 * Takes a raw mac address, strips its separators and lowercases it.
	 * 
	 * Examples:
	 * 	00:11:22:33:44:55
	 * 	00-11-22-33-44-55
	 * 	001122334455
	 * Becomes
	 *	001122334455
	 */
	public static String normalizeMac(String macAddr) {
		 // A null address throws NullPointerException.
		 return macAddr.replace("-", "").replace(":", "").toLowerCase();
	}
	
	/**
	 * Converts the normalized mac address into a dash separated, upper case string.
	 * 
	 * Normalized Mac:
	 *	001122334455
	 * Format:
	 *	 00-11-22-33-44-55
	 * @param macAddr - normalized mac address
	 */
	public static String formatMac(String macAddr){
		 int i = 0;
		 int j = 2;
		 String formatMacAddr = new String("");
		 // Expects an even length: 001122334455 becomes 00-11-22-33-44-55, while an odd length
		 // makes substring throw.
		 for(i=0; j<macAddr.length()+2; j+=2){ 
			 formatMacAddr = formatMacAddr + macAddr.substring(i, j);
			 if(j < macAddr.length())
				 formatMacAddr = formatMacAddr + "-";
			 i+=2;
		 }
		return formatMacAddr.toUpperCase();
	}
}
