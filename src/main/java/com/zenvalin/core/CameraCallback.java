package com.zenvalin.core;

/**
 * Class with callback methods for different camera sniffer or content provider task status.
 */
public interface CameraCallback {
    /**
     * Called after the listener has tried to find a camera device. It will contain an ErrorCode defining whether
     * the action has succeeded or not. If it is not successful, DeviceInfo will be null. Otherwise DeviceInfo
     * will contain the device info.
     *
     * @param device the details of the camera found
     * @param errorCode the code describing the result
     */
    void onCameraFound(DeviceInfo device, ErrorCode errorCode);

    /**
     * onCameraFound is also called with a null device for sniffer start-up failures, such as
     * NO_WIFI and ERROR_CAMERA_LOOKUP_UNREACHABLE.
     */
    void onCameraUpdated(DeviceInfo device, Integer zoneId, ErrorCode errorCode);

    void onCameraAdded(DeviceInfo device, boolean showDialog, ErrorCode errorCode);

    void onCameraRemoved(Integer zoneId, ErrorCode errorCode);

    void onCameraFailed(DeviceInfo device, ErrorCode errorCode);

    void onCameraChecked(DeviceInfo device, boolean successful, ErrorCode errorCode);
}
