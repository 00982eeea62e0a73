/*
 * Groups locked recordings by camera name. The constructor builds one RecordingList per Recordings
 * child of the LockedRecordings node, keyed by its Camera value, and updateRecordings later
 * replaces or drops a camera's list.
 */
package com.dalvarix.android.model.recording;

import com.dalvarix.android.CameraManager;
import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockedRecordings {
	private Map<String, RecordingList> recordingListsByCamera;
	
	public LockedRecordings(final TreeNode rootinfo, final CameraManager manager) {
		this.recordingListsByCamera = new HashMap<String, RecordingList>();
		
        // A null root leaves the map empty, so getCameraNames returns an empty list and
        // getRecordings returns null.
        if (rootinfo == null) {
            return;
        }
		
        TreeNode childSchedule = rootinfo.findChild("LockedRecordings");            
        List<TreeNode> children = childSchedule.findChildren("Recordings");
        	
        if(children.size() > 0) {        	
        	for(final TreeNode child : children) {
        		// If two children share a Camera value, only the later one is kept.
        		this.recordingListsByCamera.put(child.getChildValue("Camera"), new RecordingList(child, manager));
        	}        	
        }		
	}
	

	
	public List<String> getCameraNames() {
		List<String> names = new ArrayList<String>();
		
		for(String key : this.recordingListsByCamera.keySet()) {
			names.add(key);
		}
		
		return names;
	}	

	public List<Recording> getRecordings(final String cameraName) {
		return (this.recordingListsByCamera.get(cameraName) != null) ? 
				this.recordingListsByCamera.get(cameraName).getRecordings() : 
				null;		
	}   

	/**
	 * Keeps the map free of empty lists. A known camera is replaced, or removed when rl has no
	 * recordings; an unknown camera is added only when rl has recordings.
	 */
	public void updateRecordings(final String cameraName, final RecordingList rl) {
	    if(recordingListsByCamera.containsKey(cameraName)) {
	    	if(recordingListsByCamera.get(cameraName) != null) {
	    		if(rl.getRecordings().size() == 0) {
	    			recordingListsByCamera.remove(cameraName);
	    		}
	    		else recordingListsByCamera.put(cameraName, rl);
	    	}
	    }
	    else {
	    	if(rl.getRecordings().size() > 0) recordingListsByCamera.put(cameraName, rl);
	    }
	}
	
	public int size2() {
		return this.recordingListsByCamera.size();
	}
}
