/*
 * Flattens all brand sets into one map keyed by name and model joined with a space. A later
 * duplicate key overwrites an earlier one, and unknown pairs return null.
 */
package com.dalvarix.android.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareLookup {
	private final Map<String, String> lookup = new HashMap<String, String>();
	
	public FirmwareLookup(List<FirmwareBrandSet> sources) {
		for (FirmwareBrandSet brand : sources) {
			for (PreferredFirmware data : brand.getFirmwareList()) {
				lookup.put(buildKey(data.getName(), data.getModel()), data.getFirmware());
			}
		}
	}
	
	private String buildKey(String brand, String model) {
		return brand + " " + model;
	}
	
	public String getFirmware(String brand, String model) {
		return lookup.get(buildKey(brand, model));
	}

}
