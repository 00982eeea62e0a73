/*
 * Reads the global IP and HTTPS port of an event recording server from the ServerInfo child,
 * giving "" for both when that child is absent.
 */
package com.dalvarix.android.model;

import android.os.Parcelable;

import com.welrozo.android.framework.cache.TreeNode;

public class EventRecordingInfo extends TreeNode implements Parcelable {
	
	private final TreeNode serverInfo;
	
	public EventRecordingInfo(TreeNode item) {
		super(item);
		serverInfo = item.findChild("ServerInfo");
	}

	public String getGlobalIp() {
		return (serverInfo != null) ? serverInfo.getChildValue("GlobalIp") : "";
	}
	
	public String getHttpsPort() {
		return (serverInfo != null) ? serverInfo.getChildValue("HttpsPort") : "";
	}
}
