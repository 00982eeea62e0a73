/*
 * Reads and changes five image settings of one camera through server calls and reports each
 * outcome to an OperationListener. Every setting except night view loads in two chained requests:
 * a fetch of the allowed options, whose success handler then requests the current selection and
 * finds its position among those options. Results land in public option, selection and index
 * fields that the listener can read once onOperationSelected arrives. Setters send one value and
 * answer with onOperationUpdated. Any non-200 reply, empty reply, error callback or thrown
 * exception ends in onOperationFailed for the matching operation.
 */
package com.dalvarix.android.settings.camera;

import android.content.Context;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.settings.options.BacklightOptions;
import com.dalvarix.android.settings.options.DayNightOptions;
import com.dalvarix.android.settings.options.ExposureControlOptions;
import com.dalvarix.android.settings.options.NightViewOption;
import com.dalvarix.android.settings.options.RotationOptions;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.http.Response;

import java.util.HashMap;
import java.util.Map;

public class CameraSettingsController {

    /**
     * The camera every request targets; its id is sent as camera_id in each call.
     */
    private Camera session;
    private Context context;

    private CameraManager cameraManager = null;

    /**
     * Copied from the camera's getRecordingServerIp and getRecordingHttpsPort values and passed as
     * the last two arguments of every ServerCallTask. A null in either makes every fetch and set
     * method return with no request and no callback.
     */
    private String authUser = "", authPassword = "";

    /**
     * Public and read inside every reply handler, so replacing it between a request and its reply
     * changes who hears the result.
     */
    public OperationListener listener;

    /**
     * Each setting keeps three fields: the options offered, the selection last read from the
     * server, and the selection's position within the options. An index starts at 0 and keeps its
     * previous value when no option matches.
     */
    public NightViewOption nightViewOptions, nightViewSelection;
    public int nightViewIndex;
    public ExposureControlOptions exposureOptions, exposureSelection;
    public int exposureIndex;
    public BacklightOptions backlightOptions, backlightSelection;
    public int backlightIndex;
    public DayNightOptions dayNightOptions, dayNightSelection;
    public int dayNightIndex;
    public RotationOptions rotationOptions, rotationSelection;
    public int rotationIndex;


    /**
     * The listener is stored before the camera check, so when no camera is given the five failure
     * callbacks below already reach it before the constructor returns.
     */
    public CameraSettingsController(Camera camera, Context context, CameraManager cameraManager, OperationListener listener) {
        this.cameraManager = cameraManager;
        this.context = context;
        this.session = camera;
        this.listener = listener;

        if (this.session != null) {
            this.authUser = this.session.getRecordingServerIp();
            this.authPassword = this.session.getRecordingHttpsPort();
        } else {
            // With no camera, all five operations are reported as failed at once, while authUser
            // and authPassword keep their empty-string defaults.
            notifyExposureFailed();
            notifyBacklightFailed();
            notifyDayNightFailed();
            notifyNightViewFailed();
            notifyRotationFailed();
        }
    }


    /**
     * Starts only the night view flow: its options come from a locally built NightViewOption
     * instead of a server call, and then the current state is fetched. The other settings start
     * from their own public fetch methods.
     */
    public void initialize() {
        nightViewOptions = new NightViewOption();
        fetchNightViewSelection();
    }


    /**
     * ************************************
     * NIGHT VIEW
     * *************************************
     */

    public boolean isNightViewSupported() {
        return session.supportsColorNightView();
    }


    /**
     * Reads whether night view is on and maps the reply's state to its position among the local
     * options. It is reachable only through initialize, which sets nightViewOptions first.
     */
    private void fetchNightViewSelection() {
        // Empty strings pass this guard; only a null from the camera getters skips the request,
        // and it does so without any failure callback.
        if (authUser != null && authPassword != null) {
            try {
                // Copies the shared user parameters into a new map, so adding camera_id here
                // leaves the map that cameraManager returns unchanged; every method below does the
                // same.
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                // Each request names the path api/camera/ plus an action, has no body argument,
                // and passes the two stored values last; the same call shape repeats in every
                // method below.
                new ServerCallTask(context, "api/camera/", "isNightViewEnabled", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        // Success needs both HTTP 200 and a non-null element; anything else is
                        // reported as a night view failure.
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            nightViewSelection = new NightViewOption(status.asElement());
                            for (int i = 0; i < nightViewOptions.getOptions().size(); i++) {
                                // Night view compares the selection's state, while the other
                                // settings compare the first entry of the selection's option list.
                                if (nightViewSelection.getState().equals(nightViewOptions.getOptions().get(i))) {
                                    nightViewIndex = i;
                                    break;
                                }
                            }
                            // The listener is told only after nightViewIndex is set, so it can
                            // read the index from inside the callback.
                            if (listener != null)
                                listener.onOperationSelected(CameraOperation.NIGHTVIEW_OPERATION);
                        } else {
                            notifyNightViewFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        // The error handler and the rejected-reply branch report the same failure,
                        // so the listener cannot tell a transport error from a refused request.
                        notifyNightViewFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                // Exceptions thrown while building or starting the request, such as from a null
                // camera, are reported as failures instead of propagating to the caller.
                notifyNightViewFailed();
            }
        }
    }


    /**
     * Sends yes only for the exact, case-sensitive text On; any other text, including on or Off,
     * is sent as no. A null argument throws inside the try and is reported as a night view
     * failure.
     */
    public void setNightViewEnabled(String nightViewEnabled) {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                params.put("enabled", nightViewEnabled.equals("On") ? "yes" : "no");
                new ServerCallTask(context, "api/camera/", "setNightViewEnabled", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        // On success only onOperationUpdated is sent; the stored selection and
                        // index are not refreshed here, so they still describe the state read
                        // before the change.
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            if (listener != null)
                                listener.onOperationUpdated(CameraOperation.NIGHTVIEW_OPERATION);
                        } else {
                            notifyNightViewFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyNightViewFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyNightViewFailed();
            }
        }
    }

    /**
     * ************************************
     * ANTIFLICKERING
     * *************************************
     */

    public boolean isAntiflickeringSupported() {
        // Always reports support, unlike the other checks, which ask the camera.
        return true;
    }

    /**
     * First step of the antiflickering flow: it stores the options and then chains
     * fetchImageSettings, so when the flow starts here the selection lookup always has an option
     * list to search. Failures in either step are reported under ANTIFLICKERING_OPERATION.
     */
    public void fetchExposureOptions() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getExposureOptions", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            exposureOptions = new ExposureControlOptions(status.asElement());
                            // The listener hears nothing at this point; onOperationSelected waits
                            // for the selection step to answer.
                            fetchImageSettings();
                        } else {
                            notifyExposureFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyExposureFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyExposureFailed();
            }
        }
    }


    /**
     * Second step of the antiflickering flow. It is public, but its reply handler searches
     * exposureOptions, so fetchExposureOptions must have succeeded before it is called on its own.
     */
    public void fetchImageSettings() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getImageSettings", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            exposureSelection = new ExposureControlOptions(status.asElement());
                            // Example: options [A, B, C] and a selection whose first entry is B
                            // give exposureIndex 1; with no match the old index stays.
                            for (int i = 0; i < exposureOptions.getOptions().size(); i++) {
                                if (exposureSelection.getOptions().get(0).equals(exposureOptions.getOptions().get(i))) {
                                    exposureIndex = i;
                                    break;
                                }
                            }
                            if (listener != null)
                                listener.onOperationSelected(CameraOperation.ANTIFLICKERING_OPERATION);
                        } else {
                            notifyExposureFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyExposureFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyExposureFailed();
            }
        }
    }


    /**
     * The brightness parameter is always sent as 0 along with the chosen option, and the result is
     * reported under ANTIFLICKERING_OPERATION.
     */
    public void setExposureControl(String option) {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                params.put("exposurecontrol", option);
                params.put("brightness", "0");
                new ServerCallTask(context, "api/camera/", "setExposureControl", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            if (listener != null)
                                listener.onOperationUpdated(CameraOperation.ANTIFLICKERING_OPERATION);
                        } else {
                            notifyExposureFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyExposureFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyExposureFailed();
            }
        }
    }

    /**
     * ************************************
     * BACKLIGHT
     * *************************************
     */

    public boolean isExposureSupported() {
        // Uses the same camera check as isDayNightSupported.
        return session.hasImageSettings();
    }

    /**
     * Stores the backlight options and then chains fetchBacklightSelection, in the same two-step
     * pattern as the exposure flow.
     */
    public void fetchBacklightOptions() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getBacklightOptions", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            backlightOptions = new BacklightOptions(status.asElement());
                            fetchBacklightSelection();
                        } else {
                            notifyBacklightFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyBacklightFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyBacklightFailed();
            }
        }
    }


    /**
     * Public, but its reply handler reads backlightOptions, so it needs fetchBacklightOptions to
     * have succeeded first.
     */
    public void fetchBacklightSelection() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getBacklightOption", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            // The selection reply is parsed with the same BacklightOptions type as
                            // the option list, and its first entry is taken as the current choice.
                            backlightSelection = new BacklightOptions(status.asElement());
                            for (int i = 0; i < backlightOptions.getOptions().size(); i++) {
                                if (backlightSelection.getOptions().get(0).equals(backlightOptions.getOptions().get(i))) {
                                    backlightIndex = i;
                                    break;
                                }
                            }
                            if (listener != null)
                                listener.onOperationSelected(CameraOperation.BACKLIGHT_OPERATION);
                        } else {
                            notifyBacklightFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyBacklightFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyBacklightFailed();
            }
        }
    }


    public void setBacklightOption(String option) {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                // Sends the option text unchanged under the key option; the day-night setter uses
                // the same key with a different action.
                params.put("option", option);
                new ServerCallTask(context, "api/camera/", "setBacklightOption", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            if (listener != null)
                                listener.onOperationUpdated(CameraOperation.BACKLIGHT_OPERATION);
                        } else {
                            notifyBacklightFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyBacklightFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyBacklightFailed();
            }
        }
    }

    /**
     * ************************************
     * ROTATION
     * *************************************
     */


    public boolean isRotationSupported() {
        // Rotation has its own camera flag rather than the image-settings check used by exposure
        // and day-night.
        return session.isRotateImage();
    }

    /**
     * Public entry of the rotation flow. Its private selection step is reachable only from this
     * method's success handler, so rotationOptions is always set before a selection is matched
     * against it.
     */
    public void fetchRotationOptions() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getRotationImageOptions", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            rotationOptions = new RotationOptions(status.asElement());
                            fetchRotationSelection();
                        } else {
                            notifyRotationFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyRotationFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyRotationFailed();
            }
        }
    }


    private void fetchRotationSelection() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getRotateImageSettedOption", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            rotationSelection = new RotationOptions(status.asElement());
                            // Example: options [A, B] and a selection whose first entry is A give
                            // rotationIndex 0. That is also the starting value, so a match at 0
                            // and no match at all leave the same index.
                            for (int i = 0; i < rotationOptions.getOptions().size(); i++) {
                                if (rotationSelection.getOptions().get(0).equals(rotationOptions.getOptions().get(i))) {
                                    rotationIndex = i;
                                    break;
                                }
                            }
                            if (listener != null)
                                listener.onOperationSelected(CameraOperation.ROTATION_OPERATION);
                        } else {
                            notifyRotationFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyRotationFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyRotationFailed();
            }
        }
    }

    public void setRotateImage(String option) {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                // Sends the chosen value under the key rotation and reports the result under
                // ROTATION_OPERATION.
                params.put("rotation", option);
                new ServerCallTask(context, "api/camera/", "setRotateImage", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            if (listener != null)
                                listener.onOperationUpdated(CameraOperation.ROTATION_OPERATION);
                        } else {
                            notifyRotationFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyRotationFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyRotationFailed();
            }
        }
    }


    /**
     * ************************************
     * DAY-NIGHT
     * *************************************
     */


    public boolean isDayNightSupported() {
        return session.hasImageSettings();
    }


    /**
     * Day-night follows the rotation pattern: the selection fetch is private and only chained from
     * here after dayNightOptions is set.
     */
    public void fetchDayNightOptions() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getDayNightOptions", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            dayNightOptions = new DayNightOptions(status.asElement());
                            fetchDayNightSelection();
                        } else {
                            notifyDayNightFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyDayNightFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyDayNightFailed();
            }
        }
    }


    private void fetchDayNightSelection() {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                new ServerCallTask(context, "api/camera/", "getDayNightOption", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            dayNightSelection = new DayNightOptions(status.asElement());
                            // The search stops at the first equal option, so if the option list
                            // holds duplicates the lower position wins.
                            for (int i = 0; i < dayNightOptions.getOptions().size(); i++) {
                                if (dayNightSelection.getOptions().get(0).equals(dayNightOptions.getOptions().get(i))) {
                                    dayNightIndex = i;
                                    break;
                                }
                            }
                            if (listener != null)
                                listener.onOperationSelected(CameraOperation.DAYNIGHT_OPERATION);
                        } else {
                            notifyDayNightFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyDayNightFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyDayNightFailed();
            }
        }
    }


    public void setDayNightOption(String option) {
        if (authUser != null && authPassword != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("camera_id", session.getId());
                // On success the listener gets onOperationUpdated for DAYNIGHT_OPERATION, but
                // dayNightSelection and dayNightIndex keep their earlier values.
                params.put("option", option);
                new ServerCallTask(context, "api/camera/", "setDayNightOption", params, null, authUser, authPassword).setSuppressDialogs(true).setResponseListener(new ServerCallTask.ResponseListener() {
                    @Override
                    public void onResponse(Response response, ResponseStatus status) {
                        if (response.getCode() == 200 && status.asElement() != null) { //OK
                            if (listener != null)
                                listener.onOperationUpdated(CameraOperation.DAYNIGHT_OPERATION);
                        } else {
                            notifyDayNightFailed();
                        }
                    }
                }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        notifyDayNightFailed();
                        return true;
                    }
                }).execute();
            } catch (Exception exc) {
                notifyDayNightFailed();
            }
        }
    }




     /**
     * ************************************
     * NOTIFY
     * *************************************
     */

    private void notifyNightViewFailed() {
        // Each notify helper maps one setting to its CameraOperation and does nothing while no
        // listener is set.
        if (listener != null)
            listener.onOperationFailed(CameraOperation.NIGHTVIEW_OPERATION);
    }

    private void notifyExposureFailed() {
        // Exposure failures use ANTIFLICKERING_OPERATION, the same value the exposure success
        // callbacks send.
        if (listener != null)
            listener.onOperationFailed(CameraOperation.ANTIFLICKERING_OPERATION);
    }

    private void notifyBacklightFailed() {
        if (listener != null)
            listener.onOperationFailed(CameraOperation.BACKLIGHT_OPERATION);
    }

    private void notifyDayNightFailed() {
        if (listener != null)
            listener.onOperationFailed(CameraOperation.DAYNIGHT_OPERATION);
    }

    private void notifyRotationFailed() {
        if (listener != null)
            listener.onOperationFailed(CameraOperation.ROTATION_OPERATION);
    }

    /**
     * Callbacks for the three outcomes: Selected after a fetch flow has stored a selection and its
     * index, Updated after a set request succeeds, and Failed for any failed or refused request
     * and, in the constructor, for a missing camera. Each callback carries the operation it
     * concerns.
     */
    public interface OperationListener {

        void onOperationSelected(CameraOperation operation);

        void onOperationUpdated(CameraOperation operation);

        void onOperationFailed(CameraOperation operation);
    }

}
