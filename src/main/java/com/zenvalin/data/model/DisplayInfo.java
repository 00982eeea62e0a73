package com.zenvalin.data.model;

/**
 * Holds the four values exactly as passed; none is checked for null.
 */
public class DisplayInfo {
	
	public String displayBrand;
	public String displayModel;
	public String apiType;
	public String sku;
	
	public DisplayInfo(String displayBrand, String displayModel, String apiType, String sku){
		this.displayBrand = displayBrand;
		this.sku = sku;
		this.displayModel = displayModel;
		this.apiType = apiType;
	}

}
