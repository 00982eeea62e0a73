package com.dalvarix.android.task;

import android.content.Context;

import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.SdkMode;
import com.zenvalin.core.SnifferClient;

/**
 * The app's camera sniffer: finds cameras of every supported brand (the scan list filters them
 * itself) and handles them in CM mode, so cameras the SDK does not set up are added as plain
 * cloud cameras. It also checks and changes the login of a found camera; the results come back
 * through the CameraCallback.
 */
public class CameraLoginTask extends SnifferClient {

    public CameraLoginTask(Context context, CameraCallback listener, String userId, String sessionId,
                           String serverHost, String serverKey) {
        super(context, listener, userId, sessionId, serverHost, serverKey);
        this.mode = SdkMode.CM;
    }

    /**
     * Starts sniffing without the strict brand filter.
     */
    @Override
    public void start() {
        setSniffing(false);
    }

    /**
     * Checks that the camera accepts the given login.
     */
    public void checkLogin(DeviceInfo device, String username, String password) {
        createCameraHandler(device).onPasswordChanged(username, password);
    }

    /**
     * Replaces the camera's password (currently password) by newPassword for the given user.
     */
    public void setCredentials(DeviceInfo device, String username, String password, String newPassword) {
        createCameraHandler(device).onCredentials(username, password, newPassword);
    }
}
