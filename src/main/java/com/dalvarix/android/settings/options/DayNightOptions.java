/*
 * Collects day/night option names from a settings node. It takes every child of
 * SupportedDayNightOptions, or the single DayNightOption value when that list is missing.
 */
package com.dalvarix.android.settings.options;

import com.welrozo.android.framework.cache.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class DayNightOptions {
	
	private List<String> options;
	
	public DayNightOptions(TreeNode m){
		options = new ArrayList<String>();
		TreeNode dayNight;
		dayNight = m.findChild("SupportedDayNightOptions");
		if(dayNight == null){
			String option = m.getChildValue("DayNightOption");
			options.add(option);
		}else if(dayNight.size()>0){
			for(int i=0;i<dayNight.size();i++){
				TreeNode child = dayNight.get(i);
				String value = child.getValue();
				options.add(value);
			}
		}
	}
	
	public List<String> getOptions(){
		return options;
	}

}
