/*
 * Lists the results the library reports to callbacks, each with a numeric code and a message for
 * the user. Codes are grouped by hundreds: 1xx for input and environment problems, 200 for
 * success, 3xx for credential checks, 4xx for credential updates, 5xx for sniffer start-up, 6xx
 * for adding a camera, 7xx for deletion and 8xx for Wi-Fi settings. toString joins the two as
 * "code: message".
 */
package com.zenvalin.core;

public enum ErrorCode {
    /* Default Errors */
    NO_WIFI(100, "This library require Wifi capacity to scan cameras."),
    INVALID_CAMERA_NAME(101, "The name of the camera contains invalid characters or empty."),
    INVALID_ZONE_ID(102, "The zone id introduced is invalid."),
    INVALID_CAMERA_USERNAME_FORMAT(103, "The camera username introduced is invalid."),
    INVALID_CAMERA_PASSWORD_FORMAT(104, "The camera password introduced is invalid."),
    UNAUTHORIZED_CAMERA_ACCESS(105, "The username or password introduced is invalid."),
    INVALID_SESSION_ID(106, "Wrong session Id or your session has expired!"),
    UNSUPPORTED_CAMERA(107, "This camera is not supported by the SDK"),
    /* General success */
    SUCCESSFUL_TASK(200, "The task has been ended successfully."),    
    /* Credentials check Error Codes */
    ERROR_CHECK_CREDENTIALS(300, "Something wrong happened checking the credentials"),
    /* Credentials update Error Codes */
    ERROR_SETTING_CREDENTIALS(400, "Something wrong happened setting credentials"),
    /**
     * Codes 401 to 403 narrow down the general 400 credential-update failure.
     */
    ERROR_SETTING_CREDENTIALS_UNKNOWN_CAMERA_STATE(401, "Could not change credentials: could not check whether camera was already added to the server or not."),
    ERROR_SETTING_CREDENTIALS_SERVER_ERROR(402, "Could not change credentials: there was an error communicating with the server."),
    ERROR_SETTING_CREDENTIALS_CAMERA_ALREADY_ADDED(403, "Error Setting credentials: camera was already added to the system"),
    /* Sniffer initialization Error Codes */
    ERROR_STARTING_SNIFFER(500, "Something wrong happened starting camera sniffers"),
    /**
     * SnifferManager sends this when the supported-model request fails or its response has no
     * Models element.
     */
    ERROR_CAMERA_LOOKUP_UNREACHABLE(501, "Could not reach platform server for supported camera table"),
    /* Camera on Board Error Codes */
    ERROR_ADDING_CAMERA_DC(600, "Something wrong happened adding camera on server."),
    /**
     * Codes 600 to 602 and 604 share one message, so only the number tells them apart in toString
     * output.
     */
    ERROR_ADDING_CAMERA_DCI(601, "Something wrong happened adding camera on server."),
    ERROR_ADDING_CAMERA_DCII(602, "Something wrong happened adding camera on server."),
    ERROR_ADDING_CAMERA_STRANDED_CAMERA(603, "There was an error setting up your device after addition. Please remove the camera if it has already been added and restart the process."),
    ERROR_ADDING_CAMERA_DCIV(604, "Something wrong happened adding camera on server."),
    ERROR_ADDING_CAMERA_ALREADY_ADDED(605, "This camera has already been added to the system."),
    ERROR_ADDING_CAMERA_ZONE_NAME(606, "Zone name is not valid. Please specify a zone name between 2 and 64 characters"),
    /* Deletion Error Codes */
    ERROR_DELETING_CAMERA(700, "Failed deleting camera from server."),
    ERROR_DELETING_ZONE(701, "Failed deleting zone from server."),
    /* Wifi Settings Error Codes */
    ERROR_RETRIEVING_WIFI_SETTINGS(800, "Failed retrieving wifi settings from camera."),
    ERROR_UPDATING_WIFI_SETTINGS(801, "Failed updating wifi settings from camera."),
    ERROR_CANCELLING_WIFI_SETTINGS_TASK(802, "Failed cancelling wifi settings task from camera.");
 
    private final int code;
    private final String message;
 
    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // NO_WIFI, for example, prints as "100: This library require Wifi capacity to scan
        // cameras."
        return code + ": " + message;
    }
}
