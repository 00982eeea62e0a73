/*
 * Maps each camera API type to the controller class that drives that kind of camera. Each constant
 * overrides createCamera to build its own controller from the same device info, callback and mode,
 * and UNKNOWN returns null. fromName turns the ApiType string from the server's model table into a
 * constant and falls back to UNKNOWN when nothing matches.
 */
package com.zenvalin.camera_sniffer_android_lib;

import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.SdkMode;
import com.zenvalin.camera_sniffer_android_lib.cloud.AxisCameraController;
import com.zenvalin.camera_sniffer_android_lib.cloud.CloudCamera;
import com.zenvalin.camera_sniffer_android_lib.cloud.CloudCameraCallback;
import com.zenvalin.camera_sniffer_android_lib.cloud.PanasonicCamera;
import com.zenvalin.camera_sniffer_android_lib.cloud.PanasonicCameraSetup;

/**
 * Enum of Camera Types.
 */
public enum CameraType {
    CLOUDCAMERA {
        @Override
        public CloudCameraCallback createCamera(
                DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode) {
            return new CloudCamera(cameraInfo, listener, mode);
        }
    },
    AXIS {
        @Override
        public CloudCameraCallback createCamera(
                DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode) {
            return new AxisCameraController(cameraInfo, listener, mode);
        }
    },
    IPRO {
        @Override
        public CloudCameraCallback createCamera(
                DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode) {
            return new PanasonicCameraSetup(cameraInfo, listener, mode);
        }
    },
    PANASONICCONSUMER {
        @Override
        public CloudCameraCallback createCamera(
                DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode) {
            return new PanasonicCamera(cameraInfo, listener, mode);
        }
    },
    UNKNOWN {
        @Override
        public CloudCameraCallback createCamera(
                DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode) {
            // Unsupported types yield no controller, so callers must check for null before using
            // the result.
            return null;
        }
    };

    /**
     * Uppercases the input and compares it with each constant's exact name: "axis" gives AXIS,
     * while "Axis2" gives UNKNOWN. A null name throws NullPointerException at the uppercase call.
     */
    public static CameraType fromName(String name) {
        name = name.toUpperCase();
        for(CameraType type : CameraType.values()) {
            if(type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public abstract CloudCameraCallback createCamera(DeviceInfo cameraInfo, CameraCallback listener, SdkMode mode);
}
