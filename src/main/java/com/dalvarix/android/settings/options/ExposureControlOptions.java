/*
 * Collects exposure-control option texts from a settings node. It reads every
 * ExposureControlOption under Options and keeps only those marked supported. Without an Options
 * child, it falls back to the one ExposureControlOption under ImageSettings.
 */
package com.dalvarix.android.settings.options;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class ExposureControlOptions {
	
	private List<String> options;
	
	public ExposureControlOptions(TreeNode m){
		options = new ArrayList<String>();
		List<TreeNode> exposure;
		if(m.findChild("Options") != null){
			exposure = m.findChild("Options").findChildren("ExposureControlOption");
		} else {
			exposure = null;
		}
		if(exposure == null){
			TreeNode imageSettings = m.findChild("ImageSettings");
			// Without an ImageSettings child, single is null and options stays empty.
			TreeNode single = imageSettings != null ? imageSettings.findChild("ExposureControlOption") : null;
			if(single != null){
				String text = single.getChildValue("Text");
				String supported = single.getChildValue("Supported");
				// The fallback adds the text whatever its Supported value is.
				options.add(text);
			}
		} else if(exposure.size()>0){
			for(int i=0;i<exposure.size();i++){
				TreeNode initial = exposure.get(i);
				String supported = initial.getChildValue("Supported");
				// Only entries whose Supported value is exactly "yes" are kept.
				if(supported.equals("yes")){
					String text = initial.getChildValue("Text");
					options.add(text);
				}
			}
		}

	}
	
	public List<String> getOptions(){
		return options;
	}

}
