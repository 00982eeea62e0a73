package com.zenvalin.camera_sniffer_android_lib.cloud;

import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.SdkMode;

/**
 * Controller for the vendor's own cloud cameras. They are set up like the Panasonic i-PRO
 * cameras, with the same fixed default credentials.
 */
public class CloudCamera extends PanasonicCameraSetup {

    public CloudCamera(DeviceInfo camera, CameraCallback listener, SdkMode mode) {
        super(camera, listener, mode);
    }
}
