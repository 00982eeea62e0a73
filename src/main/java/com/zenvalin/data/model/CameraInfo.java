package com.zenvalin.data.model;

public class CameraInfo {
	
	public int type;
	public String brand;
	public String macAddress;
	public String port;
	public String host;
	public String firmware;
	public Integer modelNumber;
	public String note = "";
	/**
	 * Every instance starts with an empty note and a rank of -1 until a caller sets them.
	 */
	public Integer rank = -1;
	
	public CameraInfo(String brand, Integer model, String mac, String port){
		this(brand, mac, port);
		this.modelNumber = model;
	}
	
	private CameraInfo(String brand, String mac, String port){
		this.brand = brand;
		this.macAddress = mac;
		this.port = port;
	}

}
