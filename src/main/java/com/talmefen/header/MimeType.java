/*
 * Maps MIME type strings to enum constants. Each constant holds one or more strings, and toString
 * returns the first of them. A static lookup table built from all of the strings serves
 * fromMimeString, which falls back to OCTET.
 */
package com.talmefen.header;

import java.util.HashMap;

public enum MimeType {
    TEXT(new String[] { "text/plain", "text/text" }),
    
    XML("text/xml"),
    JPEG("image/jpeg"),
    OCTET("application/octet-stream"),
    MULTI_MIXED("multipart/mixed"),
    MULTI_REPLACE("multipart/x-mixed-replace"),
    MPEG_4_VIDEO("image/mp4v"),
    H264("image/h264"),
    G726_16("audio/g726-16"),
    G726_32("audio/g726-32"),
    Audio("audio/basic"),
    G711_PCM_ULAW("audio/ulaw"),
    G711_PCM_ALAW("audio/alaw"),
    CM_INFO("application/cminfo"),
    META("application/meta"),
    JSON("application/json")
    ;

    private final String[] mimeStrings;
    
    MimeType(String mimeString) {
        this.mimeStrings = new String[] { mimeString };
    }
    
    MimeType(String[] mimeStrings) {
        if (mimeStrings == null || mimeStrings.length < 1) {
            this.mimeStrings = new String[1];
            this.mimeStrings[0] = "";
        } 
        else {
            this.mimeStrings = mimeStrings;
        }
    }
    
    public static MimeType fromMimeString(String mimeString) {
        MimeType mimeType = MimeType.OCTET;
        // The argument must not be null; only surrounding spaces are removed, and the match is
        // exact and case-sensitive.
        mimeString = mimeString.trim();
        
        try {
            mimeType = MimeType.MIME_LOOKUP.containsKey(mimeString) == true ?  MimeType.MIME_LOOKUP.get(mimeString) : mimeType;
        }
        catch(IllegalArgumentException e) {
        }
        
        
        return mimeType;
    }

    
	@Override
    public String toString() {
        return this.mimeStrings[0];
    }
	
	/**
	 * Declared after the constants so that it is created once they exist; the static block below
	 * then fills it, and a string listed by two constants would map to the later one.
	 */
	private final static HashMap<String, MimeType> MIME_LOOKUP = new HashMap<String, MimeType>();
    
    static
    {
        for (MimeType type : MimeType.values()) {
            for (String string : type.mimeStrings) {
                MimeType.MIME_LOOKUP.put(string, type);
            }
        }
    }
}
