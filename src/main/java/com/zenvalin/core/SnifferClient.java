/*
 * Public entry point that joins a SnifferManager for discovery with per-camera controllers and a
 * WifiSettingsManager created on first use. start runs discovery with the strict brand filter on,
 * and results reach the CameraCallback given to the constructor. connectCamera, changeCredentials
 * and renameCamera each build a controller for the given device through CloudCameraFactory with
 * the current mode and call one controller method on it. lookupCamera and addCamera share one
 * WifiSettingsManager and give it the callback of the latest call.
 */
package com.zenvalin.core;

import android.content.Context;

import com.zenvalin.camera_sniffer_android_lib.SnifferManager;
import com.zenvalin.camera_sniffer_android_lib.WifiSettingsManager;
import com.zenvalin.camera_sniffer_android_lib.cloud.CloudCameraCallback;
import com.zenvalin.camera_sniffer_android_lib.cloud.CloudCameraFactory;
import com.zenvalin.camera_sniffer_android_lib.cloud.NoOpCameraController;

/**
 * Implements camera sniffing
 */
public class SnifferClient implements SnifferApi {

    private SnifferManager snifferManager;

    private Context context;

    private CameraCallback listener;

    private WifiSettingsManager sniffer;

    private String userId;
    private String sessionId;
    private String serverHost;
    private String serverKey;

    /**
     * Passed to every controller built by createCameraHandler; protected, so subclasses can change
     * it.
     */
    protected SdkMode mode = SdkMode.SDK;

    public SnifferClient(Context context, CameraCallback listener, String userId, String sessionId, String serverHost, String serverKey) {
        this.context = context;
        this.listener = listener;
        this.snifferManager = new SnifferManager(context, userId, sessionId, serverHost, serverKey);
        // The manager reports detections and errors to the same callback the controllers receive.
        this.snifferManager.setListener(listener);
        this.userId = userId;
        this.sessionId = sessionId;
        this.serverHost = serverHost;
        this.serverKey = serverKey;
    }

    @Override
    public void start() {
        // Always asks for strict filtering, so only devices whose display model contains the K-E
        // brand string are reported.
        setSniffing(true);
    }

    @Override
    public void connectCamera(DeviceInfo cameraInfo) {
        CloudCameraCallback camera = createCameraHandler(cameraInfo);
        camera.onConnected();
    }

    public void changeCredentials(DeviceInfo deviceInfo, String port, Integer zoneId, String brand, String password) {
        CloudCameraCallback camera = createCameraHandler(deviceInfo);
        // The stored account and server values go along with the caller's arguments.
        camera.onCameraUpdated(port, zoneId, userId, sessionId, serverHost, serverKey, brand, password);
    }

    public void renameCamera(DeviceInfo deviceInfo, String camIdString, String name) {
        CloudCameraCallback camera = createCameraHandler(deviceInfo);
        camera.onPasswordChanged(camIdString, name);
    }

    public void removeCamera(Integer cameraId) {
        // Removal needs no device info: a NoOpCameraController built on the shared listener gets
        // the camera id with the stored account and server values.
        new NoOpCameraController(listener).onCameraAdded(cameraId, userId, sessionId, serverHost, serverKey);
    }

    public void lookupCamera(String sn, ListCallback callback) {
        // The settings manager is built only once; the callback of the current call gets the results.
        if (sniffer == null)
        	sniffer = new WifiSettingsManager(
        		context, 
        		sessionId,
        		userId,
        		serverHost,
        		serverKey,
        		callback);
        sniffer.listener = callback;
        sniffer.start(sn);
    }

    public void addCamera(String sn, String ipaddress, String port, String user, String password, ListCallback callback) {
        // When lookupCamera ran first, this reuses the manager it created and its loaded state.
        if (sniffer == null)
        	sniffer = new WifiSettingsManager(
        		context, 
        		sessionId,
        		userId,
        		serverHost,
        		serverKey,
        		callback);
        sniffer.listener = callback;
        sniffer.updateWifiSettings(sn, ipaddress, port, user, password);
    }

    protected void setSniffing(boolean shouldStrictBrandFilter) {
        // The flag sets SnifferManager's static strict filter, which affects every manager
        // instance.
        snifferManager.start(shouldStrictBrandFilter);
    }

    protected CloudCameraCallback createCameraHandler(DeviceInfo cameraInfo) {
        return CloudCameraFactory.create(cameraInfo, listener, mode);
    }
    
    @Override
    public void stop(){
    	snifferManager.stop();
    }
}
