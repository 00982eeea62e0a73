package com.zenvalin.camera_sniffer_android_lib.cloud;

/**
 * The camera handler steps started by SnifferClient. Results come back through the
 * CameraCallback the handler was built with.
 */
public interface CloudCameraCallback {

    /**
     * Tries the camera's default credentials.
     */
    void onConnected();

    /**
     * Adds the camera to the cloud, in the given zone.
     */
    void onCameraUpdated(String name, Integer zoneId, String userId, String sessionId,
                         String host, String port, String username, String password);

    /**
     * Removes the zone with the given id.
     */
    void onCameraAdded(Integer zoneId, String userId, String sessionId, String host, String port);

    /**
     * Checks a login on the camera.
     */
    void onPasswordChanged(String username, String password);

    /**
     * Sets a new password on the camera.
     */
    void onCredentials(String username, String password, String newPassword);
}
