package com.quavadex.stream.codec.aac;

import java.util.HashMap;

/**
 * AAC audio object types: NULL, the absence of a profile, and AAC_LC,
 * baseline AAC.
 */
public enum AacProfile {
    NULL(0),
    /**
     * 2 is the audio object type written into the decoder config.
     */
    AAC_LC(2),
    ;

    /**
     * Reverse lookup from numeric value to profile, filled once when the enum is initialized.
     */
    private static HashMap<Integer, AacProfile> byValue = new HashMap<>();
    static {
        for (AacProfile profile : values()) {
            byValue.put(profile.getValue(), profile);
        }
    }

    private final int value;

    private AacProfile(int value) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

}
