/*
 * Records which partner modules an account node lists, keeping each Module child's ModuleName as
 * an AccountFlag key, and answers membership queries against that set.
 */
package com.dalvarix.android.model.account;

import com.dalvarix.android.model.list.AccountFlag;
import com.welrozo.android.framework.cache.TreeNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PartnerModules implements Serializable {
	
	private HashMap<AccountFlag, Boolean> modules = new HashMap<AccountFlag, Boolean>();
	
	public PartnerModules(final TreeNode partnerModulesInfo) {		
		List<TreeNode> mods = partnerModulesInfo.findChildren("Module");
		
		if(mods!=null && (mods.size() > 0) ) {
			Iterator<TreeNode> iter = mods.iterator();
			while(iter.hasNext()) {
				TreeNode module = iter.next();
				// A name with no matching label is stored under the null key, because fromLabel
				// returns null for it.
				modules.put(AccountFlag.fromLabel(module.getChildValue("ModuleName").toString()), true); 			
			}
		}
	}

	public boolean hasModule(final AccountFlag mod) {
		return (modules.size() == 0) ? false : (modules.containsKey(mod) ? true : false);	
	}	
}
