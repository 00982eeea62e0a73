package com.dalvarix.android.model.recording;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.RecordingInterval;
import com.welrozo.android.framework.cache.TreeNode;

public class Recording {
	private Long serverId;
	private String contentType;
	private Long startDate;
	private Long endDate;
	private Long releaseLockDate;
	private RecordingInterval source; 
	
	
	/**
	 * A null node leaves every field null. isActiveAt on such an instance fails when unboxing
	 * startDate.
	 */
	public Recording(final TreeNode recording, final CameraManager manager) {
		if(recording == null) return;
		// ServerId, StartDate, EndDate and ReleaseLockDate must parse as Long, or
		// NumberFormatException is thrown.
		this.serverId = Long.valueOf(recording.getChildValue("ServerId"));
		this.contentType = recording.getChildValue("ContentType");
		this.startDate = Long.valueOf(recording.getChildValue("StartDate"));
		this.endDate = Long.valueOf(recording.getChildValue("EndDate"));
		this.releaseLockDate = Long.valueOf(recording.getChildValue("ReleaseLockDate"));
		// The interval is built from the string forms of the parsed values, so "0042" becomes
		// "42".
		this.source = new RecordingInterval(null, 
										String.valueOf(this.startDate), 
										String.valueOf(this.endDate), 
										this.contentType, 
										String.valueOf(this.serverId), 
										manager);
	}	
	
    public RecordingInterval getSource() {
    	return source;
    }	
    
    /**
     * Wether a recording is active at a certain date and time.
     * 
     * @param date The date to check.
     * @return True if recording is at specified time, false otherwise.
     */
    public boolean isActiveAt(final Long date) {
    	// Both bounds are inclusive: start 100, end 200 and date 200 gives true.
    	return (startDate <= date && date <= endDate);
    }
	
}
