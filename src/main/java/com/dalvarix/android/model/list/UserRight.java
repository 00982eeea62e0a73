/*
 * Enumerates per-user rights, each with the label under which it appears as a child of an
 * account's Rights node; AccountRights checks for each right by this label.
 */
package com.dalvarix.android.model.list;

import java.util.HashMap;
import java.util.Map;

public enum UserRight {
	PTZ_RIGHT("PTZ"),
	IO_RIGHT("IO"),
	AUDIO_RIGHTS("Microphone"),
	FOOTAGE_ACCESS_RIGHTS("Playback"),
	DELETE_FOOTAGE_RIGHTS("DeleteRecording"),
	ADD_PNP_CAMERA_RIGHTS("AddPnPCamera"),
	ADD_MANUALLY_CAMERA_RIGHTS("AddCameraManually"),
	DELETE_CAMERA_RIGHTS("DeleteCamera"),
	EDIT_CAMERA_RIGHTS("EditCamera"),
	ADD_ZONE("AddZone"),
	EDIT_ZONE("EditZone"),
	DELETE_ZONE("DeleteZone"),
	ADD_GROUP("AddCameraGroup"),
	EDIT_GROUP("EditCameraGroup"),
	DELETE_GROUP("DeleteCameraGroup"),
	CAMERA_ILLUMINATION("CameraIllumination"),
	DEMO_ACCOUNT("DemoUser"),
	RECEIVE_CAMERA_ALERTS("ReceiveCameraAlerts"),
	LOCK_RECORDINGS("LockRecording");
	
    /**
     * Built when the class loads from getLabel(). All labels are distinct, so each maps to exactly
     * one right.
     */
    private static Map<String, UserRight> labelMap = new HashMap<String, UserRight>();
    
    static {
        UserRight[] types = UserRight.values();
        for (UserRight type : types) {
            labelMap.put(type.getLabel(), type);
        }
    }
	
	private String label; 
	private UserRight(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
}
