package com.zenvalin.camera_sniffer_android_lib.cloud;

import android.util.Log;

import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.zenvalin.camera_sniffer_android_lib.network.request.ResponseTask;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SdkMode;
import com.zenvalin.data.model.CameraInfo;
import com.zenvalin.data.model.DisplayInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for camera controllers with logic that is applicable
 * to all brands of cameras.
 */
public abstract class AbstractCameraController implements CloudCameraCallback {
    protected CameraInfo camera;

    protected CameraCallback listener;

    protected SdkMode observer;

    protected DisplayInfo session;

    /**
     * Set when a new zone has been created while adding a camera.
     */
    public static boolean cameraStranded = false;

    private String defaultPassword;
    private String defaultUsername;
    private String model;
    private String serial;
    private String port;
    private String host;
    private String mac;

    public AbstractCameraController(DeviceInfo cameraInfo,
                                    CameraCallback listener,
                                    SdkMode observer,
                                    String defaultUser,
                                    String defaultPass) {

        this(listener);

        // Set the camera properties
        this.host = cameraInfo.host;
        this.serial = cameraInfo.model;
        this.model = cameraInfo.brand;
        this.port = cameraInfo.port;
        this.mac = cameraInfo.macAddress;

        // Set the default credentials for the camera
        this.defaultUsername = defaultUser;
        this.defaultPassword = defaultPass;

        // Set the observer to invoke callback on
        this.observer = observer;
    }

    protected AbstractCameraController(CameraCallback listener) {
        this.listener = listener;
    }

    /**
     * Method used to add a camera to an existing zone.
     */
    protected abstract void addCamera(String zoneName, Integer zoneId, String zoneType, String username, String password);

    /**
     * Returns the camera's default password.
     *
     * @return String
     */
    /** A query value for the camera's CGIs, with spaces as %20. */
    protected static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    protected String getDefaultPassword() {
        return defaultPassword;
    }

    /**
     * Convenience method defined in order to retrieve the default
     * username associated with the camera
     *
     * @return String
     */
    protected String getDefaultUsername() {
        return defaultUsername;
    }

    public abstract void setCredentials(String defaultUsername, String defaultPassword, String newPassword);

    /**
     * Create request to check for prior assignment in the cloud
     */
    private void checkPnpAssignment(HttpRequest.HttpRequestCallback listener) {
        // Define the params required for the call to the server
        Map<String, String> args = new HashMap<>();
        args.put("mac", getMac());
        args.put("user_id", session.userId);
        args.put("session_id", session.sessionId);

        // Run the HttpRequest Task
        new HttpRequest(listener, session.host, session.port, "api/camera/", "isCameraAssignedAsPnp", args);
    }

    protected void removeUnauthorizedCamera(final ErrorCode errorCode) {
        // Define the params required for the call to the server
        HashMap<String, String> args = new HashMap<>();
        args.put("user_id", session.userId);
        args.put("session_id", session.sessionId);
        args.put("camera_id", String.valueOf(camera.cameraId));

        // Run the HttpRequest Task
        new HttpRequest(new HttpRequest.HttpRequestCallback() {
            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), camera.cameraId, errorCode);
            }

            @Override
            public void onSuccess(ApiResult res) {
                if (cameraStranded) {
                    onCameraAdded(camera.folderId, session.userId, session.sessionId, session.host, session.port);
                } else {
                    listener.onCameraUpdated(getCameraInfo(), camera.cameraId, errorCode);
                }
            }
        }, session.host, session.port, "api/camera/", "deleteCameraUnauthorized", args);
    }

    private void addZone(String zoneName, HttpRequest.HttpRequestCallback listener) {
        Log.d(AbstractCameraController.class.getSimpleName(), "addZone: " + zoneName);

        // Define the params required for the call to the server
        HashMap<String, String> args = new HashMap<>();
        args.put("user_id", session.userId);
        args.put("session_id", session.sessionId);
        args.put("name", zoneName);

        // Run the HttpRequest Task
        new HttpRequest(listener, session.host, session.port, "api/zones/", "addZone", args);
    }

    protected void ensureZone() {
        // Check if a zone has already been assigned
        if (camera.folderId != null) {
            handleUnsupportedCamera();
        } else {
            // Set the name of the zone and default to model and serial number if none is given
            if (camera.name.equals("")) {
                camera.name = getModel() + getSerial();
            }

            // Make sure that the zone name is valid
            if (!isNameValid()) {
                // Update the client regarding the status of the new zone
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_ZONE_NAME);
            } else {
                HttpRequest.HttpRequestCallback addZoneCallback = new HttpRequest.HttpRequestCallback() {
                    @Override
                    public void onError() {
                        listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
                    }

                    @Override
                    public void onSuccess(ApiResult result) {
                        if (result != null && result.asNode() != null) {
                            // Parse the server's response
                            String status = result.asNode().getChildValue("ZoneId");

                            try {
                                camera.folderId = Integer.parseInt(status);
                                cameraStranded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
                                return;
                            }

                            handleUnsupportedCamera();
                        } else {
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
                        }
                    }
                };

                // Run the AddZone Http Request Event
                addZone(camera.name, addZoneCallback);
            }
        }
    }

    protected abstract void verifyCredentials(String username,
                                              String password,
                                              ResponseTask.ResponseTaskCallback listener);

    protected abstract void handleUnsupportedCamera();

    protected String getHost() {
        return host;
    }

    protected String getMac() {
        return mac;
    }

    protected String getModel() {
        return model;
    }

    protected String getPort() {
        return port;
    }

    protected String getSerial() {
        return serial;
    }

    /**
     * Checks whether the camera is already assigned and, if not,
     * adds it to the given zone.
     */
    @Override
    public void onCameraUpdated(String name,
                                Integer zoneId,
                                String apiClass,
                                String sku,
                                String serial,
                                String model,
                                String newUsername,
                                String newPassword) {

        // Make sure the zone id is valid
        if (zoneId == null || zoneId < 0) {
            listener.onCameraUpdated(
                    getCameraInfo(), -1, ErrorCode.INVALID_ZONE_ID);
        } else {
            this.session = new DisplayInfo(apiClass, sku, serial, model);
            this.camera = new CameraInfo(name, zoneId, newUsername, newPassword);
            checkPnpAssignment(new CameraExistsCallback(name, newUsername, newPassword, zoneId, ""));
        }
    }

    /**
     * Removes the zone with the given id.
     */
    @Override
    public void onCameraAdded(Integer zoneId,
                              String brand,
                              String model,
                              String apiClass,
                              String sku) {

        this.session = new DisplayInfo(brand, model, apiClass, sku);

        try {
            // Define the params required for the call to the server
            HashMap<String, String> args = new HashMap<>();
            args.put("user_id", session.userId);
            args.put("session_id", session.sessionId);
            args.put("zone_id", String.valueOf(zoneId));

            // Run the HttpRequest Task
            new HttpRequest(new HttpRequest.HttpRequestCallback() {
                @Override
                public void onError() {
                    if (cameraStranded) {
                        listener.onCameraUpdated(getCameraInfo(), camera.cameraId, ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
                        cameraStranded = false;
                    } else {
                        listener.onCameraRemoved(camera != null ? camera.cameraId : -1, ErrorCode.ERROR_DELETING_ZONE);
                    }
                }

                @Override
                public void onSuccess(ApiResult result) {
                    int cameraId = -1;
                    if (camera != null)
                        cameraId = camera.cameraId;
                    if (result != null && result.asNode() != null) {
                        if (cameraStranded) {
                            listener.onCameraUpdated(getCameraInfo(), cameraId, ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
                            cameraStranded = false;
                        } else {
                            listener.onCameraRemoved(cameraId, ErrorCode.SUCCESSFUL_TASK);
                        }
                    } else {
                        if (result != null && result.asNode() != null
                                && result.asNode().getChildValue("Error") != null
                                && result.asNode().getChildValue("Error").contains("session has expired"))
                            listener.onCameraRemoved(cameraId, ErrorCode.INVALID_SESSION_ID);
                        else
                            listener.onCameraRemoved(cameraId, ErrorCode.ERROR_DELETING_ZONE);
                    }
                }
            }, session.host, session.port, "api/zones/", "removeZone", args);
        } catch (Exception ex) {
            if (cameraStranded) {
                listener.onCameraUpdated(getCameraInfo(), camera.cameraId, ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
                cameraStranded = false;
            } else {
                listener.onCameraRemoved(camera != null ? camera.cameraId : -1, ErrorCode.ERROR_DELETING_ZONE);
            }
        }
    }

    @Override
    public void onPasswordChanged(String username, String password) {
        verifyCredentials(username, password, new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int code) {
                listener.onCameraChecked(getCameraInfo(), false, ErrorCode.ERROR_CHECK_CREDENTIALS);
            }

            @Override
            public void onErrorWithBody(int code, byte[] body) {
                listener.onCameraChecked(getCameraInfo(), false, ErrorCode.SUCCESSFUL_TASK);
            }

            @Override
            public void onSuccess(byte[] body) {
                listener.onCameraChecked(getCameraInfo(), true, ErrorCode.SUCCESSFUL_TASK);
            }
        });
    }

    @Override
    public void onConnected() {

        verifyCredentials(getDefaultUsername(), getDefaultPassword(), new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int code) {
                listener.onCameraAdded(getCameraInfo(), false, ErrorCode.ERROR_CHECK_CREDENTIALS);
            }

            @Override
            public void onErrorWithBody(int code, byte[] body) {
                listener.onCameraAdded(getCameraInfo(), false, ErrorCode.SUCCESSFUL_TASK);
            }

            @Override
            public void onSuccess(byte[] body) {
                listener.onCameraAdded(getCameraInfo(), true, ErrorCode.SUCCESSFUL_TASK);
            }
        });
    }

    @Override
    public void onCredentials(String username, String password, String serialNumber) {
        setCredentials(username, password, serialNumber);
    }

    /**
     * Validate the name of the camera.
     *
     * @return boolean
     */
    private boolean isNameValid() {
        // Make sure that the name has an appropriate length
        return camera.name.length() > 2 && camera.name.length() < 64;
    }

    protected String readResponse(byte[] body) throws IOException {
        StringBuilder builder = new StringBuilder();

        // Read the response
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(body), "US-ASCII"));

        // Add response text
        String line;

        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        return builder.toString();
    }

    /**
     * Returns the camera's basic information.
     *
     * @return DeviceInfo
     */
    public DeviceInfo getCameraInfo() {
        // Declare the new DeviceInfo object
        DeviceInfo info = new DeviceInfo(model, serial, host, mac, port);

        return info;
    }

    class CameraExistsCallback implements HttpRequest.HttpRequestCallback {
        private Integer zoneId;
        private String username;
        private String password;
        private String name;
        private String type;

        public CameraExistsCallback(String name, String username, String password, Integer zoneId, String type) {
            this.name = name;
            this.password = password;
            this.username = username;
            this.zoneId = zoneId;
            this.type = type;
        }

        @Override
        public void onError() {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
        }

        @Override
        public void onSuccess(ApiResult result) {
            if (result != null && result.asNode() != null && result.asNode().getChildValue("CameraExists") != null) {
                // Parse the server's response
                String status = result.asNode().getChildValue("CameraExists");
                if (status.equals("no")) {
                    addCamera(name, zoneId, type, username, password);
                } else if (status.equals("yes")) {
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_ALREADY_ADDED);
                }
            } else {
                if (result != null && result.asNode() != null
                        && result.asNode().getChildValue("Error") != null
                        && result.asNode().getChildValue("Error").contains("session has expired"))
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_SESSION_ID);
                else
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
            }
        }
    }
}
