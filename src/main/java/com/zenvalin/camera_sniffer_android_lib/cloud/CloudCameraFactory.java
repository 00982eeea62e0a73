package com.zenvalin.camera_sniffer_android_lib.cloud;

import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.SdkMode;

/**
 * Builds the camera handler that fits the device's camera type.
 */
public class CloudCameraFactory {

    /**
     * Returns null for an UNKNOWN type.
     */
    public static CloudCameraCallback create(DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode) {
        return cameraInfo.type.createCamera(cameraInfo, listener, mode);
    }
}
