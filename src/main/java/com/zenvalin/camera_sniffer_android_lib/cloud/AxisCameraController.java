package com.zenvalin.camera_sniffer_android_lib.cloud;

import android.os.Handler;

import com.zenvalin.camera_sniffer_android_lib.network.request.ResponseTask;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SdkMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Camera controller for Axis cameras.
 */
public class AxisCameraController extends AbstractCameraController {

    public static String defaultUser = "root";
    public static String defaultPass = "admin";
    private static boolean retryEnabled = true;

    /**
     * Constructor.
     */
    public AxisCameraController(DeviceInfo cameraInfo,
                                CameraCallback listener,
                                SdkMode sdkMode) {

        super(cameraInfo, listener, sdkMode, defaultUser, defaultPass);
    }

    /**
     * Method used to request the current firmware version of the camera.
     */
    private void fetchFirmwareVersion(String username,
                                      String password,
                                      ResponseTask.ResponseTaskCallback listener) {

        // Define the get firmware version URL
        String httpUrl = getHost() + ":" + getPort();

        if (!httpUrl.contains("http://")) {
            httpUrl = "http://" + httpUrl;
        }

        httpUrl = httpUrl + "/axis-cgi/admin/param.cgi?action=list&group=Properties.Firmware.Version";

        // Execute the request
        new ResponseTask(listener).execute(httpUrl, username, password);
    }

    private void checkRootPasswordSet(String result) {
        // Make sure that the firmware version is complies with
        // the requirements of the SDK
        if (isFirmwareSupported(result)) {
            // Define the get root password check URL
            String httpUrl = getHost() + ":" + getPort();

            if (!httpUrl.contains("http://")) {
                httpUrl = "http://" + httpUrl;
            }

            httpUrl = httpUrl + "/axis-cgi/admin/param.cgi?action=list&group=System.RootPwdSet";

            // Execute the request
            new ResponseTask(new ResponseTask.ResponseTaskCallback() {
                @Override
                public void onError(int code) {
                    listener.onCameraAdded(getCameraInfo(), false,
                            ErrorCode.ERROR_CHECK_CREDENTIALS);
                }

                @Override
                public void onErrorWithBody(int code, byte[] body) {
                    listener.onCameraAdded(getCameraInfo(), false, ErrorCode.SUCCESSFUL_TASK);
                }

                @Override
                public void onSuccess(byte[] body) {
                    listener.onCameraAdded(getCameraInfo(), true, ErrorCode.SUCCESSFUL_TASK);
                }
            }).execute(httpUrl, getDefaultUsername(), getDefaultPassword());
        } else {
            listener.onCameraAdded(getCameraInfo(), false, ErrorCode.UNSUPPORTED_CAMERA);
        }
    }

    private void updatePassword(String result,
                                String oldPassword,
                                String newPassword) {

        // Make sure that the firmware version is complies with
        // the requirements of the SDK or the password has not been set
        if (isFirmwareSupported(result) || result.equals("")) {
            // Define the password update URL
            String httpUrl = getHost() + ":" + getPort();

            if (!httpUrl.contains("http://")) {
                httpUrl = "http://" + httpUrl;
            }

            // Encode the password so that it can't alter the query
            String encodedPassword;
            try {
                encodedPassword = URLEncoder.encode(String.valueOf(newPassword), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                encodedPassword = newPassword;
            }

            httpUrl = httpUrl + "/axis-cgi/admin/pwdgrp.cgi" +
                    "?action=update" +
                    "&user=" + getDefaultUsername() +
                    "&pwd=" + encodedPassword;

            // Send the request to set the password
            new ResponseTask(new ResponseTask.ResponseTaskCallback() {
                @Override
                public void onError(int code) {
                    listener.onCameraFailed(
                            getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
                }

                @Override
                public void onErrorWithBody(int code, byte[] body) {
                    listener.onCameraFailed(
                            getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
                }

                @Override
                public void onSuccess(byte[] body) {
                    listener.onCameraFailed(getCameraInfo(), ErrorCode.SUCCESSFUL_TASK);
                }
            }).execute(httpUrl, getDefaultUsername(), oldPassword);
        }
    }

    /**
     * Make sure that the Axis camera complies with
     * the firmware version requirements of the SDK.
     *
     * @return boolean
     */
    private boolean isFirmwareSupported(String version) {
        // Determine if the firmware is supported for the SDK
        // to function correctly
        boolean result = false;
        String versionToken = "Version";

        if (version.contains(versionToken)) {
            int index = version.indexOf("=");
            String versionNumber = version.substring(index + 1);
            String[] tokens = versionNumber.split(Pattern.quote("."));

            if (Integer.parseInt(tokens[0]) >= 5) {
                if (Integer.parseInt(tokens[0]) == 5) {
                    result = Integer.parseInt(tokens[1]) >= 40;
                } else if (Integer.parseInt(tokens[0]) > 5) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Validate the name and credentials used to connect to the camera.
     *
     * @return boolean
     */
    private boolean validateCredentials(String name, String username, String password) {
        // Perform field specific logic
        // in order to validate the credentials
        if (name == null || name.length() == 0) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_NAME);
        } else if (!Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", name)) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_NAME);
        } else if (username == null || username.length() == 0) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_USERNAME_FORMAT);
        } else if (password == null || password.length() == 0) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_PASSWORD_FORMAT);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Method used to determine if further action is required depending on
     * the current state of the Remote Service.
     */
    private void handleRemoteServiceState(String result) {
        // Make sure the camera's firmware version is supported
        if (isFirmwareSupported(result)) {
            checkRemoteService();
        } else {
            handleUnsupportedCamera();
        }
    }

    @Override
    protected void handleUnsupportedCamera() {
        listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.UNSUPPORTED_CAMERA);
    }

    public void onRemoteServiceStatus(String response) {
        if (response.contains("yes")) {
            ensureZone();
        } else {
            enableRemoteService();
        }
    }

    @Override
    protected void addCamera(String name,
                             Integer id,
                             String type,
                             String newUsername,
                             String newPassword) {

        retryEnabled = true;

        // Validate the name and credentials
        if (validateCredentials(name, newUsername, newPassword)) {
            // Fetch the firmware version of the Axis camera
            fetchFirmwareVersion(newUsername, newPassword, new AccessCheckCallback());
        }
    }

    @Override
    public void onPasswordChanged(String username, String password) {
        fetchFirmwareVersion(username, password, new LoginCallback(username, password));
    }

    @Override
    protected void verifyCredentials(String username,
                                     String password,
                                     ResponseTask.ResponseTaskCallback listener) {

    }

    @Override
    public void setCredentials(String defaultUsername, String defaultPassword, String newPassword) {
        fetchFirmwareVersion(getDefaultUsername(), defaultPassword, new PasswordUpdateCallback(defaultPassword, newPassword));
    }

    @Override
    public void onConnected() {
        fetchFirmwareVersion(getDefaultUsername(), getDefaultPassword(), new RootPasswordCheckCallback());
    }

    public void onRebootResult(String status) {
        if (status.contains("OK")) {
            // Continue with the zone after a delay
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            ensureZone();
                        }
                    },
                    20000);
        }
    }

    /**
     * Queries whether the camera's remote service is enabled.
     */
    public void checkRemoteService() {
        String httpUrl = getHost() + ":" + getPort();

        if (!httpUrl.contains("http://")) {
            httpUrl = "http://" + httpUrl;
        }

        httpUrl = httpUrl + "/axis-cgi/admin/param.cgi?action=list&group=RemoteService.Enabled";

        new ResponseTask(new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int code) {

            }

            @Override
            public void onErrorWithBody(int code, byte[] body) {
                try {
                    String response = readResponse(body);
                    onRemoteServiceStatus(response);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSuccess(byte[] body) {
                try {
                    String response = readResponse(body);
                    onRemoteServiceStatus(response);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).execute(httpUrl, defaultUser, camera.password);
    }

    /**
     * Enables the camera's remote service.
     */
    public void enableRemoteService() {
        String httpUrl = getHost() + ":" + getPort();

        if (!httpUrl.contains("http://")) {
            httpUrl = "http://" + httpUrl;
        }

        httpUrl = httpUrl + "/axis-cgi/operator/param.cgi?action=update&RemoteService.Enabled=yes";

        new ResponseTask(new ResponseTask.ResponseTaskCallback() {
            @Override
            public void onError(int code) {

            }

            @Override
            public void onErrorWithBody(int code, byte[] body) {
                try {
                    String response = readResponse(body);
                    onRebootResult(response);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSuccess(byte[] body) {
                try {
                    String response = readResponse(body);
                    onRebootResult(response);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).execute(httpUrl, defaultUser, camera.password);
    }

    class AccessCheckCallback implements ResponseTask.ResponseTaskCallback {
        @Override
        public void onError(int code) {
            // Handle the result of the call to retrieve
            // the Axis camera firmware version
            handleRemoteServiceState("");
        }

        @Override
        public void onErrorWithBody(int code, byte[] body) {
            if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
                // Notify the SDK manager regarding the invalid credentials
                listener.onCameraUpdated(
                        getCameraInfo(), -1, ErrorCode.UNAUTHORIZED_CAMERA_ACCESS);
            } else {
                handleRemoteServiceState("");
            }
        }

        @Override
        public void onSuccess(byte[] body) {
            try {
                String response = readResponse(body);
                handleRemoteServiceState(response);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class LoginCallback implements ResponseTask.ResponseTaskCallback {
        String username;
        String password;

        public LoginCallback(String username, String password) {
            this.username = username;
            this.password = password;
        }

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
    }

    class PasswordUpdateCallback implements ResponseTask.ResponseTaskCallback {
        String password;
        String newPassword;

        public PasswordUpdateCallback(String password, String newPassword) {
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        public void onError(int code) {
            updatePassword("", password, newPassword);
        }

        @Override
        public void onErrorWithBody(int code, byte[] body) {
            if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
                // Notify the SDK manager regarding the invalid credentials
                listener.onCameraFailed(getCameraInfo(), ErrorCode.UNAUTHORIZED_CAMERA_ACCESS);
            } else {
                updatePassword("", password, newPassword);
            }
        }

        @Override
        public void onSuccess(byte[] body) {
            try {
                String response = readResponse(body);
                updatePassword(response, password, newPassword);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class RootPasswordCheckCallback implements ResponseTask.ResponseTaskCallback {
        @Override
        public void onError(int code) {
            // Handle the result of the call to retrieve
            // the Axis camera firmware version
            checkRootPasswordSet("");
        }

        @Override
        public void onErrorWithBody(int code, byte[] body) {
            if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
                // Notify the SDK manager regarding the invalid credentials
                listener.onCameraAdded(getCameraInfo(), false, ErrorCode.UNAUTHORIZED_CAMERA_ACCESS);
            } else {
                checkRootPasswordSet("");
            }
        }

        @Override
        public void onSuccess(byte[] body) {
            try {
                String response = readResponse(body);
                checkRootPasswordSet(response);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
