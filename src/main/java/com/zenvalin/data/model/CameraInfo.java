package com.zenvalin.data.model;

public class CameraInfo {
	
	public int channels;
	public String name;
	public String username;
	public String password;
	public String cameraKey;
	public String pnpUrl;
	public Integer folderId;
	public String note = "";
	/**
	 * Every instance starts with an empty note and a cameraId of -1 until a caller sets them.
	 */
	public Integer cameraId = -1;
	
	public CameraInfo(String name, Integer folderId, String username, String password){
		this(name, username, password);
		this.folderId = folderId;
	}
	
	private CameraInfo(String name, String username, String password){
		this.name = name;
		this.username = username;
		this.password = password;
	}

}
