/*
 * Keeps a user's notification preferences in step with the server. fetchNotifications and
 * sendNotificationsUpdate call the "api/mobile/" commands through ServerCallTask,
 * fetchNotificationSettings reads one type's settings into one of two cached NotificationSettings
 * fields, and updateNotificationSettings turns cached or given settings into XML that
 * SettingsPushTask posts on a background thread. Each outcome goes to its own optional listener,
 * which is skipped when unset. The two fetch calls and sendNotificationsUpdate do nothing, not
 * even a callback, while the user is not logged in, and updateNotificationSettings needs the
 * type's settings fetched or passed in first.
 */
package com.dalvarix.android.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.dalvarix.android.C2DMReceiver;
import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.NotificationSettings;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class NotificationSettingsManager {
    private CameraManager cameraManager;
    private Context context;

    /**
     * Settings for "CAMERA_DOWN"; null until a successful fetch of that type or an update that
     * passes non-null settings.
     */
    private NotificationSettings cameraDownSettings;
    /**
     * Receives the fetched settings for every type other than "CAMERA_DOWN", and the settings
     * updated for "NO_SD_CARD".
     */
    private NotificationSettings noSdCardSettings;

    /**
     * The four listeners are each set separately; every callback site checks for null, so any of
     * them may be left unset.
     */
    private NotificationsListener notificationsListener;
    private SettingChangeListener settingChangeListener;
    private LsuListener lsuListener;
    private PushListener pushListener;

    public NotificationSettingsManager(CameraManager cameraManager, Context context) {
        this.cameraManager = cameraManager;
        this.context = context;
    }

    /**
     * Posts one settings record for the given type; the result reaches pushListener through
     * SettingsPushTask, not settingChangeListener.
     */
    private void sendNotificationSettings(String notificationType, String cameraDownEnabled,
                                          String cameraDownAlertDelay, String cameraDownRepeatTime,
                                          String cameraDownAlertByEmail, String cameraDownAlertByPush) {
        // Prepare XML document
        String xml = "";
        // If building the XML throws, the error is printed and the empty string is still posted as
        // the body.
        try {
            xml = buildNotificationXml(notificationType, cameraDownEnabled, cameraDownAlertDelay, cameraDownRepeatTime, cameraDownAlertByEmail, cameraDownAlertByPush);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copied from the manager's user params so that the session_id and user_id read below come
        // from one snapshot.
        HashMap<String, String> cameraDownParams = new HashMap<String, String>(cameraManager.getUserParams());
        String apiMethod = "api/user/notifications/";
        String commandName = "setNotificationSettings";
        // The task is never executed here; it is only used to resolve the server's base URL for
        // this command.
        ServerCallTask callTask = new ServerCallTask(context, apiMethod, commandName, cameraDownParams, null);
        String urlSetCameraDown = callTask.resolveServerUrl(context, null, cameraDownParams, commandName, null);
        // The notification path and the session and user ids are appended to the resolved base URL
        // as query parameters.
        urlSetCameraDown += "api/user/notifications/setNotificationSettings?session_id=" + cameraDownParams.get("session_id") +
                "&user_id=" + cameraDownParams.get("user_id");

        // A new task per send, since an AsyncTask instance can run only once.
        SettingsPushTask task1 = new SettingsPushTask();
        // Index 0 must be the URL and index 1 the body, the order postSoapRequest reads them in.
        String[] strArray = {urlSetCameraDown, xml};
        task1.execute(strArray);
    }

    /**
     * Writes one NotificationSetting element whose six children always appear in this fixed order,
     * each holding one argument as text; for example type "CAMERA_DOWN" and enabled "true" yield
     * <NotificationType>CAMERA_DOWN</NotificationType><IsEnabled>true</IsEnabled> and so on.
     */
    public String buildNotificationXml(String notificationType, String cameraDownEnabled,
                                       String cameraDownAlertDelay, String cameraDownRepeatTime,
                                       String cameraDownAlertByEmail, String cameraDownAlertByPush) throws IOException {
        // Create XML document
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        // Declares UTF-8 encoding and standalone="yes" in the XML prolog.
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "NotificationSetting");
        serializer.startTag("", "NotificationType");
        serializer.text(notificationType);
        serializer.endTag("", "NotificationType");
        serializer.startTag("", "IsEnabled");
        serializer.text(cameraDownEnabled);
        serializer.endTag("", "IsEnabled");
        serializer.startTag("", "AlertDelay");
        serializer.text(cameraDownAlertDelay);
        serializer.endTag("", "AlertDelay");
        serializer.startTag("", "RepeatTime");
        serializer.text(cameraDownRepeatTime);
        serializer.endTag("", "RepeatTime");
        serializer.startTag("", "AlertByEmail");
        serializer.text(cameraDownAlertByEmail);
        serializer.endTag("", "AlertByEmail");
        serializer.startTag("", "AlertByPush");
        serializer.text(cameraDownAlertByPush);
        serializer.endTag("", "AlertByPush");
        serializer.endTag("", "NotificationSetting");
        serializer.endDocument();
        // The serializer writes into the StringWriter, so its contents are the finished document
        // only after endDocument.
        return writer.toString();
    }

    /**
     * Adds the device IMEI and the application id to the user params and asks the server for this
     * device's notifications.
     */
    public void fetchNotifications() {
        if (cameraManager.isLoggedIn()) {
            HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
            params.put("imei", C2DMReceiver.getImei(context));
            params.put("application_id", context.getString(R.string.application_id));
            new ServerCallTask(context, "api/mobile/", "getNotifications", params, null)
                    .setResponseListener(new ServerCallTask.ResponseListener() {
                        @Override
                        public void onResponse(Response response, ResponseStatus status) {
                            try {
                                // Only status code 200 counts as a load; the status object itself
                                // is handed to the listener as the notifications.
                                if (status.getCode() != 200) {
                                    if (notificationsListener != null) {
                                        notificationsListener.onNotificationsLoaded(false, status);
                                    }
                                } else {
                                    if (notificationsListener != null) {
                                        notificationsListener.onNotificationsLoaded(true, status);
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception thrown while handling the response is reported as
                                // a failure with null notifications.
                                if (notificationsListener != null) {
                                    notificationsListener.onNotificationsLoaded(false, null);
                                }
                            }
                        }
                    }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus rs) {
                            // A failed request is reported the same way as a failure thrown while
                            // handling the response.
                            if (notificationsListener != null) {
                                notificationsListener.onNotificationsLoaded(false, null);
                            }
                            return true;
                        }
                    }).
                    execute();
        }
    }

    public void setNotificationsListener(NotificationsListener listener) {
        this.notificationsListener = listener;
    }

    public void setSettingChangeListener(SettingChangeListener l) {
        settingChangeListener = l;
    }

    public void setLsuListener(LsuListener l) {
        lsuListener = l;
    }

    public void setPushListener(PushListener l) {
        pushListener = l;
    }

    /**
     * On success the settings are cached by type and settingChangeListener gets true; a non-200
     * code, a parse error or a request error gives false.
     */
    public void fetchNotificationSettings(final String notificationType) {
        if (cameraManager.isLoggedIn()) {
            HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
            params.put("notification_type", notificationType);
            new ServerCallTask(context, "api/user/notifications/", "getNotificationSettings", params, null)
                    .setResponseListener(new ServerCallTask.ResponseListener() {
                        @Override
                        public void onResponse(Response response, ResponseStatus status) {
                            try {
                                if (status.getCode() != 200) {
                                    if (settingChangeListener != null) {
                                        settingChangeListener.onSettingChanged(notificationType, false);
                                    }
                                } else {
                                    // Any type other than "CAMERA_DOWN" is cached in
                                    // noSdCardSettings.
                                    if (notificationType.equals("CAMERA_DOWN")) {
                                        cameraDownSettings = new NotificationSettings(status.asElement().findChild("NotificationSetting"));
                                    } else {
                                        noSdCardSettings = new NotificationSettings(status.asElement().findChild("NotificationSetting"));
                                    }
                                    if (settingChangeListener != null) {
                                        settingChangeListener.onSettingChanged(notificationType, true);
                                    }
                                }
                            } catch (Exception e) {
                                // Parsing fails when the response lacks a usable
                                // NotificationSetting child; the cache for the type keeps its
                                // previous value.
                                LogUtils.errorWithCause("Can't parse new notifiation settings", e);
                                if (settingChangeListener != null) {
                                    settingChangeListener.onSettingChanged(notificationType, false);
                                }
                            }
                        }
                    }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus rs) {
                            if (settingChangeListener != null) {
                                settingChangeListener.onSettingChanged(notificationType, false);
                            }
                            return true;
                        }
                    }).execute();
        }
    }

    /**
     * Non-null viewSettings replace the cached settings for the type before sending; null resends
     * the cached settings. Types other than the two named do nothing.
     */
    public void updateNotificationSettings(String notificationType, NotificationSettings viewSettings) {
        if (notificationType.equals("CAMERA_DOWN")) {
            if (viewSettings != null) {
                cameraDownSettings = viewSettings;
            }

            // Each getter's value is passed as text in the order buildNotificationXml writes the
            // elements.
            sendNotificationSettings(
                    notificationType,
                    cameraDownSettings.getEnabled(),
                    cameraDownSettings.getAlertDelay(),
                    cameraDownSettings.getRepeatTime(),
                    cameraDownSettings.getAlertByEmail(),
                    cameraDownSettings.getAlertByPush()
            );
        } else if (notificationType.equals("NO_SD_CARD")) {
            if (viewSettings != null) {
                noSdCardSettings = viewSettings;
            }

            sendNotificationSettings(
                    notificationType,
                    noSdCardSettings.getEnabled(),
                    noSdCardSettings.getAlertDelay(),
                    noSdCardSettings.getRepeatTime(),
                    noSdCardSettings.getAlertByEmail(),
                    noSdCardSettings.getAlertByPush()
            );
        }
    }

    /**
     * Sends the push flag and the LSU periods for this device; lsuListener gets true only when the
     * server status is ok.
     */
    public void sendNotificationsUpdate(boolean lsuEnabled, boolean lsuHour, boolean lsuDay,
                                        boolean lsuWeek, boolean lsuMonth, boolean push) {
        if (cameraManager.isLoggedIn()) {
            // No notification update is sent in demo mode
            if (cameraManager.dataMode != CameraListType.DEMO_CAMERAS) {
                // Period letters go in the fixed order h, d, w, m; for example enabled with hour
                // and week set gives "hw".
                StringBuilder lsuPeriods = new StringBuilder();

                // With lsuEnabled false the periods stay empty whatever the four period flags say.
                if (lsuEnabled) {
                    if (lsuHour)
                        lsuPeriods.append("h");
                    if (lsuDay)
                        lsuPeriods.append("d");
                    if (lsuWeek)
                        lsuPeriods.append("w");
                    if (lsuMonth)
                        lsuPeriods.append("m");
                }

                // A copy, so the added keys do not reach the map returned by getUserParams.
                HashMap<String, String> params = new HashMap<String, String>(cameraManager.getUserParams());
                params.put("imei", C2DMReceiver.getImei(context));
                params.put("push_enabled", push ? "yes" : "no");
                // lsu_down is "yes" exactly when at least one period letter was added.
                params.put("lsu_down", !lsuPeriods.toString().equals("") ? "yes" : "no");
                params.put("lsu_periods", lsuPeriods.toString());
                params.put("application_id", context.getString(R.string.application_id));
                new ServerCallTask(context, "api/mobile/", "setNotifications", params, null)
                        .setResponseListener(new ServerCallTask.ResponseListener() {
                            @Override
                            public void onResponse(Response response, ResponseStatus status) {
                                // Success is judged by isOk() here, not by comparing the code with
                                // 200 as the fetch calls do.
                                if (!status.isOk()) {
                                    if (lsuListener != null) {
                                        lsuListener.onLsuSet(false);
                                    }
                                } else {
                                    if (lsuListener != null) {
                                        lsuListener.onLsuSet(true);
                                    }
                                }
                            }
                        }).setErrorHandler(new ServerCallTask.ErrorHandler() {
                            @Override
                            public boolean handle(ResponseStatus rs) {
                                if (lsuListener != null) {
                                    lsuListener.onLsuSet(false);
                                }
                                return true;
                            }
                        }).execute();
            } else if (lsuListener != null) {
                // In demo mode no request is made and the listener is told the update failed.
                lsuListener.onLsuSet(false);
            }
        }
    }

    /**
     * Null until a settings fetch or update for "CAMERA_DOWN" has set it.
     */
    public NotificationSettings getCameraDownSettings() {
        return cameraDownSettings;
    }

    /**
     * Null until a settings fetch for a type other than "CAMERA_DOWN" or an update for
     * "NO_SD_CARD" has set it.
     */
    public NotificationSettings getNoSdCardSettings() {
        return noSdCardSettings;
    }

    /**
     * Posts the settings XML off the main thread; onPostExecute then runs on the main thread, so
     * pushListener is called there.
     */
    private class SettingsPushTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            return postSoapRequest(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            handleResponse(result);
        }

        /**
         * attrs[0] is the target URL and attrs[1] the request body.
         */
        protected String[] postSoapRequest(String... attrs) {
            RequestBody body = RequestBody.create(MediaType.parse("text/xml"), attrs[1]);
            Request.Builder bld = new Request.Builder();
            bld.url(attrs[0]);
            bld.addHeader("Content-Type", "application/soap+xml;charset=UTF-8");
            bld.post(body);
            OkHttpClient client = HttpRequest.createClient(30000).build();
            // result[0] holds the status code as text and result[1] the body; if the call throws
            // IOException both stay null, which handleResponse reports as failure.
            String[] result = new String[3];
            try {
                okhttp3.Response response = client.newCall(bld.build()).execute();
                result[0] = String.valueOf(response.code());
                StringBuilder sb = new StringBuilder();

                if (response != null) {
                    try {
                        InputStream in = response.body().byteStream();
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(in, "US-ASCII"));
                        for (String line; (line = br.readLine()) != null; ) {
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The body is closed even when reading it fails, releasing the connection.
                        response.body().close();
                    }
                    // If reading fails part way, the text read so far is kept.
                    result[1] = sb.toString();
                } else {
                    result[1] = "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Only the status code decides the outcome; the response body in result[1] is not
         * examined.
         */
        protected void handleResponse(String[] result) {
            if (result == null || result[0] == null) {
                if (pushListener != null) {
                    pushListener.onPushSet(false);
                }
            } else {
                // The code is compared as text, so only the string "200" counts as success.
                if (result[0].equals("200")) {
                    if (pushListener != null) {
                        pushListener.onPushSet(true);
                    }
                } else {
                    if (pushListener != null) {
                        pushListener.onPushSet(false);
                    }
                }
            }
        }
    }

    /*
     * Listeners for the results of the notification server calls.
     */
    public interface NotificationsListener {
        /**
         * On success notifications is the response status object; on any failure it is null.
         */
        public void onNotificationsLoaded(boolean loadSuccessful, TreeNode notifications);
    }

    public interface SettingChangeListener {
        /**
         * Called once per fetch, with the type that was requested.
         */
        public void onSettingChanged(String notificationType, boolean success);
    }

    public interface LsuListener {
        /**
         * enabled is true only when the setNotifications request came back with an ok status.
         */
        public void onLsuSet(boolean enabled);
    }

    public interface PushListener {
        /**
         * enabled is true only when the settings POST returned HTTP 200.
         */
        public void onPushSet(boolean enabled);
    }
}
