package com.zenvalin.camera_sniffer_android_lib.cloud;

import com.zenvalin.camera_sniffer_android_lib.network.request.ResponseTask;
import com.zenvalin.core.CameraCallback;

/**
 * Camera controller whose operations do nothing.
 */
public class NoOpCameraController extends AbstractCameraController {
    public NoOpCameraController(CameraCallback listener) {
        super(listener);
    }

    @Override
    protected void handleUnsupportedCamera() {

    }

    @Override
    protected void addCamera(String zoneName, Integer zoneId, String zoneType, String username, String password) {

    }

    @Override
    public void onPasswordChanged(String username, String password) {

    }

    @Override
    protected void verifyCredentials(String username, String password, ResponseTask.ResponseTaskCallback callback) {

    }

    @Override
    public void setCredentials(String defaultUsername, String defaultPassword, String newPassword) {

    }

    @Override
    public void onConnected() {

    }
}
