/*
 * Enumerates account flags, each paired with the label string that names it in account data. A
 * lookup table, filled once when the class loads, maps each label back to its flag.
 */
package com.dalvarix.android.model.list;

import java.util.HashMap;
import java.util.Map;

public enum AccountFlag {
	DONT_SEND_USER_MAILS("DontSendUserMails"),
	DONT_SHOW_STATISTICS("DontShowStatistics"),
	HIDE_AUDIO_AND_PIR_DETECTION("HideAudioAndPIRDetection"),
	HIDE_EMAIL_SCHEDULE("HideEmailSchedule"),
	IGNORE_CAMERA_FLASH_LIST("IgnoreCameraFlashList"),
	NO_HIGH_RES_PNP("NoHighResPnP"),
	PREVENT_PASSWORD_CHANGES("PreventPasswordChanges"),
	SHOW_REVISION("ShowRevision"),
	TIM_PLATFORM("TIMPlatform"),
	NO_AUDIO_USAGES("NoAudioUsage"),
	IPRO_BEST_EFFORT_MODULE("IPROBestEffortModule"),
	BUSINESS_ACCOUNT("Business0Account"),
	DISABLE_CAMERADOWN_EMAIL_NOTIFICATIONS("DisableCameraDownEmailNotifications"),
	DISABLE_CLVR("DisableClvr"),	
	SEPARATE_PASSWORD_EMAIL("SeparatePasswordEmail"),
	SEND_TICKET_TO_PARTNER_EMAIL("SendTicketToPartnerEmail"),
	HIDE_SUBMIT_TICKET("HideSubmitTicket"),
	DISABLE_CAMERA_DOWN_NOTIFICATIONS("DisableCameraDownNotifications"),
	DISABLE_SD_CARD_DOWN_NOTIFICATIONS("DisableSdCardDownNotifications");
	
    /**
     * Filled by the static block from getLabel(). All labels are distinct, so no entry overwrites
     * another.
     */
    private static Map<String, AccountFlag> labelMap = new HashMap<String, AccountFlag>();
    
    static {
        AccountFlag[] types = AccountFlag.values();
        for (AccountFlag type : types) {
            labelMap.put(type.getLabel(), type);
        }
    }
	
	private String label;
	
	private AccountFlag(String label) {
		this.label = label;
	}
	
    /**
     * Matches the exact label, case-sensitively. For example, "DisableClvr" gives DISABLE_CLVR,
     * while the constant name "DISABLE_CLVR" or any unknown text gives null.
     */
    public static AccountFlag fromLabel(String label) {
    	return labelMap.get(label);
    }
	
	public String getLabel() {
		return this.label;
	}
}
