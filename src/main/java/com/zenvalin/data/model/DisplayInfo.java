/*
 * Plain holder pairing a user and session id with a host and port.
 */
package com.zenvalin.data.model;

public class DisplayInfo {
	
	public String userId;
	public String sessionId;
	public String host;
	public String port;
	
	public DisplayInfo(String userId, String sessionId, String host, String port){
		this.userId = userId;
		this.port = port;
		this.sessionId = sessionId;
		this.host = host;
	}

}
