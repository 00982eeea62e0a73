package com.dalvarix.android.model.list;

import java.util.HashMap;
import java.util.Map;

/**
 * Each type pairs a label with a number, and the numbers are not contiguous: 2, 3, 4, 6, 9 and 10
 * map to no type.
 */
public enum AlarmEventType {

	/**
	 * An alarm event that was triggered from Clvr tripwire
	 */
    EXTRA_CLVR_TRIPWIRE_EVENT ("CLVR_TRIPWIRE",0),
    
    /**
     * An alarm event that was triggered from Clvr object in area
     */
    EXTRA_CLVR_OBJECT_IN_AREA_EVENT ("OBJECT_IN_AREA",1),
    
    /**
     * An alarm event that was triggered from audio motion
     */
    EXTRA_ALARM_AUDIO_MOTION ("ALARM_AUDIO",5),
    
    /**
     * An alarm event that was triggered from PIR
     */
    EXTRA_ALARM_PIR_MOTION ("ALARM_PIR",7),
    
    /**
     * An alarm event that was triggered from motion
     */
    EXTRA_ALARM_MOTION ("ALARM_MOTION",8),
    
    /**
     * An alarm event that was triggered from motion, with another number
     */
    EXTRA_ALARM_MOTION2 ("ALARM_MOTION",11);
    
    
    /**
     * Two constants share the label ALARM_MOTION. values() runs in declaration order, so fromLabel
     * returns EXTRA_ALARM_MOTION2 for it.
     */
    private static Map<String, AlarmEventType> labelMap = new HashMap<String, AlarmEventType>();
    private static Map<Integer, AlarmEventType> numberMap = new HashMap<Integer, AlarmEventType>();
    
    static {
        AlarmEventType[] camModes = AlarmEventType.values();
        for (AlarmEventType mode : camModes) {
            labelMap.put(mode.getLabel(), mode);
            numberMap.put(mode.getNumber(), mode);
        }
    }
    
    private String label;
    private Integer number;

    
    private AlarmEventType(String label, Integer number) {
        this.label = label;
        this.number = number;
    }
    
    /**
     * Returns null for any number not listed, for example 2 or null.
     */
    public static AlarmEventType fromNumber(Integer number) {
        return numberMap.get(number);
    }
    
    public static AlarmEventType fromLabel(String label) {
    	return labelMap.get(label);
    }
   
    
    public String getLabel() {
        return label;
    }
    
    public Integer getNumber() {
        return number;
    }
}
