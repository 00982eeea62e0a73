/*
 * Adds a network camera to a cloud account and configures it to report to that cloud, as a chain
 * of asynchronous steps where each callback starts the next one. addCamera validates the input,
 * then queries the channel count and the PnP URL, and hands over to ensureZone.
 * handleUnsupportedCamera registers the camera with the server, which returns a key and an id. It
 * then writes admin credentials to the device, points the device's remote HTTP settings at the PnP
 * URL, looks up the camera's server and applies the default camera and PIR settings. Any failure
 * ends the chain and reports an ErrorCode to the listener.
 */
package com.zenvalin.camera_sniffer_android_lib.cloud;

import android.util.Log;

import com.zenvalin.camera_sniffer_android_lib.network.camera.CameraServerLookup;
import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.zenvalin.camera_sniffer_android_lib.network.request.ResponseTask;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.SdkMode;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Every step reads and writes the inherited camera and session objects, so the steps rely on
 * earlier callbacks having filled fields such as cameraId, cameraKey and pnpUrl.
 */
public class PanasonicCamera extends AbstractCameraController {

    /**
     * Passed to the superclass constructor as this controller's default login; setCredentials
     * authenticates with getDefaultUsername().
     */
    public static String defaultUsername4 = "root123";
    public static String defaultPassword4 = "admin123";
    /**
     * Static, so the value is shared by every instance; addCamera sets it to true, and
     * handleUnsupportedCamera sends global_url only while it is true.
     */
    private static boolean globalUrlEnabled = true;

    public PanasonicCamera(DeviceInfo device, CameraCallback listener, SdkMode observer) {
        super(device, listener, observer, defaultUsername4, defaultPassword4);
    }

    /**
     * split the address to path, ip and port
     */
    private String[] splitUrl(String url) {
        String[] split = new String[3];
        int location = url.indexOf("/", 9);
        split[0] = url.substring(location);
        String add = url.substring(0, location);
        add = add.replace("http://", "");
        add = add.replace("https://", "");
        add = add.replace("/", "");
        String[] parts = add.split(":");
        split[1] = parts[0];
        split[2] = parts[1];
        return split;
    }

    /**
     * A non-empty string counts as success. The callbacks pass "" on failure and the camera
     * username on success, so an empty username would also take the failure branch.
     */
    private void verifyCredentials(String responseTaskResult) {
        if (responseTaskResult.length() > 0) {
            configureHttpServer();
        } else {
            removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
        }
    }

    /**
     * Receives the server and port found by login; a success response of any content moves on to
     * applyCameraDetails.
     */
    private void waitForCameraConnect(String online, String onlineport) {

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("camera_id", String.valueOf(camera.cameraId));
        params.put("use_pnp2", "false");
        new HttpRequest(new HttpRequest.HttpRequestCallback() {

            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onSuccess(ApiResult r) {
                applyCameraDetails();
            }
        }, online, onlineport, "api/camera/", "waitForCameratoConnect", params);
    }

    /**
     * Same non-empty test as verifyCredentials(String), but on success it continues to login
     * instead of configureHttpServer.
     */
    private void verifyCredentialsAndLogin(String responseTaskResult) {
        if (responseTaskResult.length() > 0) {
            login();
        } else {
            removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_STRANDED_CAMERA);
        }
    }

    /**
     * Checks the fields in order name, username, password and reports only the first failure, then
     * returns false. Username and password must be 6 to 15 characters. All three must match at
     * least one character from: letters (including any Unicode letter), digits, underscore, space,
     * apostrophe, hyphen and ampersand.
     */
    private boolean validateCameraInput(String name, String username, String password) {
        if (name == null || name.length() == 0 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", name)) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_NAME);
        } else if (username == null || username.length() < 6 || username.length() > 15 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", username)) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_USERNAME_FORMAT);
        } else if (password == null || password.length() < 6 || password.length() > 15 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", password)) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_CAMERA_PASSWORD_FORMAT);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Asks the server for the device's channel count through getNrOfChannels. The count is stored
     * in camera.channels before fetchPnPUrl runs, because fetchPnPUrl reads it.
     */
    private void isNameValid() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", session.userId);
            params.put("session_id", session.sessionId);
            params.put("display_brand", getModel());
            params.put("display_model", getSerial());

            new HttpRequest(new HttpRequest.HttpRequestCallback() {

                @Override
                public void onError() {
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
                }

                @Override
                public void onSuccess(ApiResult r) {
                    // A missing NrOfChannels node is a failure. If the response's Error text
                    // contains "session has expired", the failure is reported as
                    // INVALID_SESSION_ID instead of the generic DC code.
                    if (r != null && r.asNode() != null && r.asNode().findChild("NrOfChannels") != null)
                        try {
                            camera.channels = Integer.parseInt(r.asNode().getChildValue("NrOfChannels"));
                            fetchPnPUrl();
                        } catch (NumberFormatException e) {
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
                        }
                    else {
                        if (r != null && r.asNode() != null && r.asNode().findChild("Error") != null && r.asNode().getChildValue("Error") != null && r.asNode().getChildValue("Error").contains("session has expired"))
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.INVALID_SESSION_ID);
                        else
                            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
                    }
                }
            }, session.host, session.port, "api/camera/", "getNrOfChannels", params);

        } catch (Exception e) {
            // Catches exceptions thrown while building or starting the request. Errors from the
            // request itself arrive through onError.
            Log.e("PanasonicCamera", "Failed to check if the camera is video_server" + e.toString());
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DC);
        }
    }

    /**
     * Requests the PnP URL that the device will later be told to contact. Its result becomes
     * camera.pnpUrl, which splitUrl in both configure steps needs.
     */
    private void fetchPnPUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("version", "1");
        // A channel count of 0 or less, including one that was never set, sends "no".
        if (camera.channels > 0)
            params.put("is_video_server", "yes");
        else
            params.put("is_video_server", "no");

        params.put("display_brand", getModel());
        params.put("display_model", getSerial());

        new HttpRequest(new HttpRequest.HttpRequestCallback() {

            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCI);
            }

            @Override
            public void onSuccess(ApiResult r) {
                if (r == null || r.asNode() == null || r.asNode().findChild("PnPURL") == null)
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCI);
                else {
                    camera.pnpUrl = r.asNode().getChildValue("PnPURL");
                    // Success hands control to ensureZone in the superclass; the rest of this
                    // chain lives there.
                    ensureZone();
                }
            }
        }, session.host, session.port, "api/firmware/", "getPnPURL", params);
    }

    /**
     * Writes camera.username and camera.password to the device as its admin account through a
     * Set?Func=Admin call. The request authenticates with those same values. Only success moves on
     * to configureHttpServerAdjust; both error callbacks end the chain with
     * ERROR_SETTING_CREDENTIALS.
     */
    private void setCameraCredentials() {
        //ResponseTask(COMMAND, UNAME, PASS)

            String[] commands = new String[3];
            // getHost() is used with ":" + getPort() appended unconditionally here, unlike the
            // configure steps, which append the port only when none is present.
            commands[0] = getHost() + ":" + getPort();
            if (!commands[0].contains("http://"))
                commands[0] = "http://" + commands[0];

            commands[0] += "/Set?Func=Admin&Kind=1&ID=" + encodeParam(camera.username) + "&Pass=" + encodeParam(camera.password) + "&Mode=3";

            commands[1] = camera.username;
            commands[2] = camera.password;

            new ResponseTask(new ResponseTask.ResponseTaskCallback() {

                @Override
                public void onError(int statusCode) {
                    listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
                }

                @Override
                public void onErrorWithBody(int reasonCode, byte[] data) {
                    listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
                }

                @Override
                public void onSuccess(byte[] data) {
                    //adjust the configuration of http server
                    configureHttpServerAdjust();
                }
            }).execute(commands);
    }

    /**
     * First of two device writes that point its remote HTTP client at the PnP server. The request
     * carries the host, port and path split from camera.pnpUrl, plus the cameraId and cameraKey
     * from the addCamera response. Its result is funnelled into verifyCredentials(String), which
     * goes on to configureHttpServer.
     */
    private void configureHttpServerAdjust() {

        String[] commands = new String[3];
        commands[0] = getHost();
        if (!commands[0].contains("http://"))
            commands[0] = "http://" + commands[0];
        int lastDots = commands[0].lastIndexOf(":");
        if (lastDots < 7)
            commands[0] += ":" + getPort();

        String[] split = splitUrl(camera.pnpUrl);

        commands[0] += "/Set?Func=HttpSvrIfFacAdj&Kind=1&RHttpEnable=1&RHttpHost=" + split[1] + "&" +
                "RHttpPort=" + split[2] + "&RFileName=" + split[0] + "&RID=" + camera.cameraId + "&RPassword=" + camera.cameraKey + "&RKeepTime=60000&RRetryTime=5000";

        commands[1] = camera.username;
        commands[2] = camera.password;

        new ResponseTask(new ResponseTask.ResponseTaskCallback() {

            @Override
            public void onError(int statusCode) {
                // Any HTTP error is mapped to an empty result, so verifyCredentials removes the
                // camera with ERROR_ADDING_CAMERA_STRANDED_CAMERA.
                verifyCredentials("");
            }

            @Override
            public void onErrorWithBody(int reasonCode, byte[] data) {
                verifyCredentials("");
            }

            @Override
            public void onSuccess(byte[] data) {
                verifyCredentials(camera.username);
            }

        }).execute(commands);
    }

    /**
     * Second device write, with Func=HttpServer and the same remote host, port, path, id and key
     * parameters as the adjust step, plus RSaveEnable=1. Its outcome goes through
     * verifyCredentialsAndLogin, which starts login on success.
     */
    private void configureHttpServer() {
        String[] commands = new String[3];
        commands[0] = getHost();
        if (!commands[0].contains("http://"))
            commands[0] = "http://" + commands[0];
        int lastDots = commands[0].lastIndexOf(":");
        if (lastDots < 7)
            commands[0] += ":" + getPort();

        String[] split = splitUrl(camera.pnpUrl);

        commands[0] += "/Set?Func=HttpServer&Kind=1&RHttpEnable=1&RHttpHost=" + split[1] + "&" +
                "RHttpPort=" + split[2] + "&RFileName=" + split[0] + "&RID=" + camera.cameraId + "&RPassword=" + camera.cameraKey + "&RKeepTime=60000&RRetryTime=5000&RSaveEnable=1";

        commands[1] = camera.username;
        commands[2] = camera.password;

        new ResponseTask(new ResponseTask.ResponseTaskCallback() {

            @Override
            public void onError(int statusCode) {
                verifyCredentialsAndLogin("");
            }

            @Override
            public void onErrorWithBody(int reasonCode, byte[] data) {
                verifyCredentialsAndLogin("");
            }

            @Override
            public void onSuccess(byte[] data) {
                verifyCredentialsAndLogin(camera.username);
            }

        }).execute(commands);
    }

    /**
     * Resolves which server the camera is assigned to, using the session and camera id. The server
     * and port found are passed to waitForCameraConnect; the cameraId reported by the lookup is
     * not used.
     */
    private void login() {

        CameraServerLookup.CameraServerCallback callback = new CameraServerLookup.CameraServerCallback() {

            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onServerFound(String server, String port, String cameraId) {
                waitForCameraConnect(server, port);
            }
        };
        new CameraServerLookup(session.userId, session.sessionId, session.host, session.port, String.valueOf(camera.cameraId), callback).lookup();

    }

    /**
     * Sends fixed display and streaming defaults for the new camera to setCameraDetails; on
     * success applyPirSettings runs.
     */
    private void applyCameraDetails() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("camera_id", String.valueOf(camera.cameraId));
        params.put("zoom_global", "NORMAL");
        params.put("zoom_local", "QUALITY");
        params.put("live_video_mode", "jpeg");
        params.put("live_mjpeg_quality", "-1");
        params.put("validate_rec_stream", "false");

        new HttpRequest(new HttpRequest.HttpRequestCallback() {

            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onSuccess(ApiResult r) {
                applyPirSettings();
            }
        }, session.host, session.port, "api/camera/", "setCameraDetails", params);
    }

    /**
     * Last step of the chain. Only after the PIR level is set does the listener get the real
     * cameraId with SUCCESSFUL_TASK; earlier steps report -1.
     */
    private void applyPirSettings() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.userId);
        params.put("session_id", session.sessionId);
        params.put("camera_id", String.valueOf(camera.cameraId));
        params.put("pir_level", "2");

        new HttpRequest(new HttpRequest.HttpRequestCallback() {

            @Override
            public void onError() {
                listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
            }

            @Override
            public void onSuccess(ApiResult r) {
                listener.onCameraUpdated(getCameraInfo(), camera.cameraId, ErrorCode.SUCCESSFUL_TASK);
            }
        }, session.host, session.port, "api/motrec/", "setPIRDetectionSettings", params);
    }


    /**
     * In SDK mode the camera is rejected at once. Otherwise this method registers it with the
     * server's addCamera API and starts the device configuration chain.
     */
    @Override
    protected void handleUnsupportedCamera() {
        //add the camera
        if ( observer == SdkMode.SDK) {
            listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.UNSUPPORTED_CAMERA);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", session.userId);
            params.put("session_id", session.sessionId);
            params.put("display_brand", getModel());
            params.put("display_model", getSerial());
            params.put("server_id", "0");
            // camera.folderId must be non-null here, or toString() throws.
            params.put("folder_id", camera.folderId.toString());
            params.put("name", camera.name);
            params.put("username", camera.username);
            params.put("password", camera.password);
            params.put("channel", "-1");
            if (globalUrlEnabled)
                params.put("global_url", "http://" + session.host + ":" + session.port);
            params.put("local_url", ((!getHost().contains("http://") ? "http://" : "") + getHost() + ":" + getPort()));
            params.put("auto_connect", "yes");
            // Colons in the MAC address become hyphens; a MAC with six colon-separated pairs is
            // sent as six hyphen-separated pairs.
            params.put("mac", getMac().replace(":", "-"));

            new HttpRequest(new HttpRequest.HttpRequestCallback() {

                @Override
                public void onError() {
                    listener.onCameraUpdated(getCameraInfo(), -1, ErrorCode.ERROR_ADDING_CAMERA_DCII);
                }

                @Override
                public void onSuccess(ApiResult r) {
                    if (r == null || r.asNode() == null || r.asNode().findChild("Camera") == null)
                        removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_DCII);
                    else {
                        //store the camera key, camera's id
                        camera.cameraKey = r.asNode().findChild("Camera").getChildValue("CameraKey");
                        // The id is parsed before the key is checked, so an unparsable id removes
                        // the camera even if a key is present.
                        String cameraId = r.asNode().findChild("Camera").getChildValue("CameraId");
                        try {
                            camera.cameraId = Integer.parseInt(cameraId);
                        } catch (NumberFormatException e) {
                            removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_DCII);
                            return;
                        }
                        // A null key or the literal "0" counts as a failed registration. Only a
                        // real key lets setCameraCredentials run, because the configure steps send
                        // it as RPassword.
                        if (camera.cameraKey == null || camera.cameraKey.equals("0"))
                            removeUnauthorizedCamera(ErrorCode.ERROR_ADDING_CAMERA_DCII);
                        else {
                            //set camera credentials
                            setCameraCredentials();
                        }
                    }
                }
            }, session.host, session.port, "api/camera/", "addCamera", params);
        }
    }


    /**
     * Entry point for adding a camera. Only name, username and password are checked; folderId and
     * domain are not read here.
     */
    @Override
    protected void addCamera(String name, Integer folderId, String domain, String username, String password) {
        //camera key will be generated automatically by addcamera api
        globalUrlEnabled = true;

        // When validation fails, the listener has already been told why and no network request is
        // made.
        if (validateCameraInput(name, username, password))
            isNameValid();
    }

    /**
     * Verifies the provided credential is correct or not
     */

    @Override
    protected void verifyCredentials(String requestCredentialUsername, String requestCredentialPassword, ResponseTask.ResponseTaskCallback responseTask) {
        // Sends a read-only Get?Func=CameraName request with the supplied username and password.
        // Whether they are accepted is decided entirely by the caller's callback, which receives
        // the response.
        String[] commands = new String[3];
        commands[0] = getHost() + ":" + getPort();
        if (!commands[0].contains("http://"))
            commands[0] = "http://" + commands[0];
        commands[0] += "/Get?Func=CameraName&Kind=1";
        commands[1] = requestCredentialUsername;
        commands[2] = requestCredentialPassword;

        new ResponseTask(responseTask).execute(commands);
    }

    /**
     * Sets a new set of credentials for the camera
     */
    @Override
    public void setCredentials(String username, String currentPassword, String password) {


        // Password is checked before username, so when both are invalid only
        // INVALID_CAMERA_PASSWORD_FORMAT is reported. Both use the same 6 to 15 character rule and
        // character set as validateCameraInput.
        if (password == null || password.length() < 6 || password.length() > 15 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", password)) {
            listener.onCameraFailed(getCameraInfo(), ErrorCode.INVALID_CAMERA_PASSWORD_FORMAT);
            return;
        }

        if (username == null || username.length() < 6 || username.length() > 15 || !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", username)) {
            listener.onCameraFailed(getCameraInfo(), ErrorCode.INVALID_CAMERA_USERNAME_FORMAT);
            return;
        }

        String[] commands = new String[3];
        commands[0] = getHost() + ":" + getPort();
        if (!commands[0].contains("http://"))
            commands[0] = "http://" + commands[0];

        // The request authenticates as the default username with the caller's current password,
        // while the new ID and Pass go in the query string through encodeParam.
        commands[1] = getDefaultUsername();
        commands[2] = currentPassword;

        commands[0] += "/Set?Func=Admin&Kind=1&ID=" + encodeParam(username) + "&Pass=" + encodeParam(password) + "&Mode=3";

        new ResponseTask(new ResponseTask.ResponseTaskCallback() {

            @Override
            public void onError(int statusCode) {
                listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
            }

            @Override
            public void onErrorWithBody(int reasonCode, byte[] data) {
                listener.onCameraFailed(getCameraInfo(), ErrorCode.ERROR_SETTING_CREDENTIALS);
            }

            @Override
            public void onSuccess(byte[] data) {
                // Success is reported through onCameraFailed with SUCCESSFUL_TASK, so listeners
                // must check the code rather than the method name.
                listener.onCameraFailed(getCameraInfo(), ErrorCode.SUCCESSFUL_TASK);
            }
        }).execute(commands);
    }


}
