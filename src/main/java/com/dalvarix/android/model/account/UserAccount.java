/*
 * Wraps a user node and derives account properties from its AccountInfo child. The constructor
 * caches the AccountInfo, ServerInfo and Modules nodes and builds AccountRights and PartnerModules
 * from the Rights and PartnerModules children. The group, admin, module and flag getters read
 * these cached pieces, and isRestricted and hasAccess combine several of them.
 */
package com.dalvarix.android.model.account;

import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.list.AccountFlag;
import com.dalvarix.android.model.list.UserRight;
import com.welrozo.android.framework.cache.TreeNode;

import java.util.Iterator;
import java.util.List;

public class UserAccount extends TreeNode {
		
	private final TreeNode accountInfo;	 
	private final TreeNode serverInfo;

	public String accountGroup;
			
	private final TreeNode ModulesInfo;
	private AccountRights accountRights;	
	private PartnerModules partnerModules;
	
	public UserAccount(final TreeNode userInfo) {
		super(userInfo);
		
		// This must be assigned first, because isAdmin, which is called while building the rights,
		// reads accountInfo.
		this.accountInfo = userInfo.findChild("AccountInfo");
		this.serverInfo = userInfo.findChild("AccountInfo").findChild("ServerInfo");
		this.accountGroup = "";
		this.ModulesInfo = userInfo.findChild("AccountInfo").findChild("Modules");
		// Admin status is passed in so that AccountRights skips parsing for admins and grants them
		// every right.
		this.accountRights = new AccountRights(userInfo.findChild("AccountInfo").findChild("Rights"), isAdmin());
		this.partnerModules = new PartnerModules(userInfo.findChild("AccountInfo").findChild("PartnerModules"));
	}

	/**
	 * True when the override module is on or DisableClvr is not listed, and the group is not
	 * Starter. For example, DisableClvr listed with no override gives false.
	 */
	public boolean isRestricted() {		
		return (hasClvrOverride() || !isClvrDisabled()) && !getAccountGroup().equals(AccountType.Starter.name());
	}
	
	public String getAccountGroup() {
		return this.accountInfo.getChildValueOrDefault("AccountGroup", "");
	}
	
	/**
	 * With a non-empty list, this also needs at least one camera whose isClvrEnabled is true;
	 * every item checked must be a Camera, or the cast throws. With a null or empty list, the
	 * result is isRestricted alone.
	 */
	public boolean hasAccess(final List<ListItem> selectedCams) {
		boolean hasObjects = false;
		if(null != selectedCams && selectedCams.size() > 0) {
			for(int i = 0; i < selectedCams.size(); i++) {
				if(((Camera) selectedCams.get(i)).isClvrEnabled()) {
					hasObjects = true;
					break;
				}
			}
			
			return isRestricted() && hasObjects;
		}
		else return isRestricted();
	}
	
	public boolean isStarter() {
		return getAccountGroup()==null ? false : getAccountGroup().equals("Starter");
	}

	public String getTimeZone() {
		return this.accountInfo.getChildValueOrDefault("TimeZone", "");
	}

	public boolean isAdmin() {
		// Only the exact value "no" makes a non-admin; a missing IsAdmin, which gives the default
		// "", counts as admin.
		String value = this.accountInfo.getChildValueOrDefault("IsAdmin", "");
		if(value == null || !value.equals("no")) return true;
		else return false;
	}
	
	public boolean hasClvrOverride() {
		boolean hasClvrOverride = false;
		List<TreeNode> mods = this.ModulesInfo.findChildren("Module");
		if(mods!=null) {
			Iterator<TreeNode> iter = mods.iterator();
			while(iter.hasNext()) {
				TreeNode module = iter.next();
				if(module.getChildValue("ModuleName")!=null && module.getChildValue("ModuleName").equals(CameraModule.OverrideClvrPartnerModule.name())) {
					// Uses the first Module with this name. Boolean.valueOf is true only for
					// "true", ignoring case, so a missing or other ModuleValue gives false.
					hasClvrOverride = Boolean.valueOf(module.getChildValue("ModuleValue")).booleanValue();
					break;
				}
			}
		}
		return hasClvrOverride;
	}

	public boolean isClvrDisabled() {		
		// Like the flag getters below it, this reports whether the named AccountFlag was listed
		// among the partner modules, and gives false when partnerModules is null.
		return partnerModules == null ? false : partnerModules.hasModule(AccountFlag.DISABLE_CLVR);
	}
	
	public boolean isCameraDownNotificationsDisabled() {		
		return partnerModules == null ? false : partnerModules.hasModule(AccountFlag.DISABLE_CAMERA_DOWN_NOTIFICATIONS);
	}

	public boolean isSdCardDownNotificationsDisabled() {		
		return partnerModules == null ? false : partnerModules.hasModule(AccountFlag.DISABLE_SD_CARD_DOWN_NOTIFICATIONS);
	}
	
	public boolean isTicketSubmissionHidden() {
		return partnerModules == null ? false : partnerModules.hasModule(AccountFlag.HIDE_SUBMIT_TICKET);
	}

	public boolean isCameraDownEmailDisabled() {		
		return partnerModules == null ? false : partnerModules.hasModule(AccountFlag.DISABLE_CAMERADOWN_EMAIL_NOTIFICATIONS);
	}

	/**
	 * The daily digest is an e-mail, so accounts whose partner sends no user mails lack it.
	 */
	public boolean isDailyDigestSupported() {
		// Inverted, unlike the getters above: a null partnerModules means the digest is supported.
		return partnerModules == null ? true : !partnerModules.hasModule(AccountFlag.DONT_SEND_USER_MAILS);
	}
	
	public boolean hasFirmwareUpgradeOverview() {
		List<TreeNode> mods = this.ModulesInfo.findChildren("Module");
		if(mods!=null) {
			Iterator<TreeNode> iter = mods.iterator();
			while(iter.hasNext()) {
				TreeNode module = iter.next();
				// A Module with this name is enough; its ModuleValue is not read, unlike in
				// hasClvrOverride.
				if(CameraModule.FirmwareUpgradeOverview.name().equals(module.getChildValue("ModuleName"))) {
					return true;		
				}				
			}			
		}
		return false;
	}	
	
    public AccountRights getAccountRights() {    	
    	return accountRights;
    }    
    
    public boolean isDemoAccount() {
    	boolean isDemo = false;
    	
    	// Admins are never demo accounts. For others, hasRight returns true when the Rights node
    	// listed no known right at all, so such a user also counts as demo.
    	if(!isAdmin() && accountRights != null){
    		isDemo = accountRights.hasRight(UserRight.DEMO_ACCOUNT); 
    	}
    	
    	return isDemo;
    }
}
