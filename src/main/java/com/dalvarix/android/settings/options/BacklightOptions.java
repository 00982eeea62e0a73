/*
 * Collects backlight option names from a settings node. It uses the SupportedBacklightOptions list
 * when present, and otherwise the single BacklightOption value.
 */
package com.dalvarix.android.settings.options;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class BacklightOptions {
	
	private List<String> options;
	
	public BacklightOptions(TreeNode m){
		options = new ArrayList<String>();
		TreeNode backlight;
		backlight = m.findChild("SupportedBacklightOptions");
		// Without a supported list, only the one BacklightOption value is added.
		if(backlight == null){
			String option = m.getChildValue("BacklightOption");
			options.add(option);
		}else if(backlight.size()>0){
			for(int i=0;i<backlight.size();i++){
				TreeNode child = backlight.get(i);
				String value = child.getValue();
				options.add(value);
			}
		}
	}
	
	public List<String> getOptions(){
		return options;
	}
}
