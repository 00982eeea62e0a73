package com.zenvalin.camera_sniffer_android_lib;

/**
 * A cached camera model together with its camera type.
 */
public class CachedCamera extends ModelKey {

    /**
     * Stores the display brand and model, while the cache key holds the device ones.
     */
    public CameraType type;

    public CachedCamera(String brand, String model, CameraType type) {
        super(brand, model);
        this.type = type;
    }

}
