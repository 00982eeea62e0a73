/*
 * Receives C2DM push messages, turns camera alarm and status keys into system notifications, and
 * reports the device's registration id to the app server. A message is matched by its extra key,
 * and the key's value, split on ':', gives the camera id, a time and an optional snapshot id.
 * Before posting, onMessage reads the saved session, camera tree and settings from serialized
 * files in app storage, and finds the camera by id with findCamera. Analytic events that carry a
 * snapshot go through buildNotification, which fetches the picture with downloadSnapshot.
 * Registration flows from restoreRegistration or onRegistered into registerWithServer, which needs
 * a logged-in application object.
 */
package com.dalvarix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.prosegur.android.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class C2DMReceiver extends C2DMBaseReceiver {

    private static String TAG = "C2DMReceiver";

    /**
     * The single notification channel id shared by every notification posted here; onMessage
     * creates this channel on Android 8 and later before posting.
     */
    private static String CHANNEL_ID = "alarms";

    /**
     * Passes the sender id to the base receiver; restoreRegistration registers with the same
     * literal, so the two must stay equal.
     */
    public C2DMReceiver() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Builds, without posting, a high-priority notification that opens notificationIntent. The
     * snapshot is fetched on the calling thread first, so this call blocks for the download. Any
     * exception while building is swallowed and null is returned, and the caller passes that
     * result straight to notify.
     */
    @SuppressLint("NewApi")
    private Notification buildNotification(Context ctx, Intent notificationIntent, String title, String text, String snapshotId, String userId, String serverIp, String httpsPort) {
        Notification tray = null;
        try {
            Bitmap bitmap = downloadSnapshot(snapshotId, userId, serverIp, httpsPort);

            // Without a snapshot the notification is posted without the picture.
            NotificationCompat.BigPictureStyle bigStyle = null;
            if (bitmap != null) {
                bigStyle = new NotificationCompat.BigPictureStyle();
                bigStyle.setBigContentTitle(title);
                bigStyle.setSummaryText(text);
                bigStyle.bigPicture(bitmap);
            }
            // setFlags replaces any flags already on the intent rather than adding to them.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The request code comes from the current time cast to int, so each notification gets
            // its own PendingIntent; with FLAG_UPDATE_CURRENT a shared code would let a later
            // alarm overwrite the extras of an earlier one still in the tray.
            tray = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this,
                            (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(title).setContentText(text).setStyle(bigStyle).setPriority(Notification.PRIORITY_MAX).build();
        } catch (Exception e) {
        }

        return tray;
    }

    /**
     * Fetches the event snapshot with a blocking GET on the server's HTTPS port and decodes it.
     * Returns null on a bad URL, an I/O error, or a body BitmapFactory cannot decode. The query
     * values are appended as given, without encoding, and other runtime exceptions escape to the
     * caller.
     */
    private Bitmap downloadSnapshot(String snapshotId, String userId, String serverIp, String httpsPort) {
        try {
            String snapshotUrl = "https://" + serverIp + ":" + httpsPort + "/api/event/snapshot/getEventSnapshot?user_id=" + userId + "&ident=" + snapshotId;

            URL url = new URL(snapshotUrl);
            Request.Builder builder = new Request.Builder();
            builder.get().url(url);
            Request request = builder.build();

            // Execute request
            Response response = HttpRequest.createClient(30000).build().newCall(request).execute();
            // Closing in finally releases the connection even when decoding fails.
            try {
                return BitmapFactory.decodeStream(response.body().byteStream());
            } finally {
                response.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Depth-first search of the camera tree for the item whose id equals camid, returning the
     * first match in pre-order or null. A non-empty item is expanded through ListItem.createItems
     * and searched recursively, so cameras nested in groups at any depth are found, and a
     * duplicate id resolves to the earlier occurrence.
     */
    private ListItem findCamera(ArrayList<ListItem> listItems, String camid) {
        for (Iterator iterator = listItems.iterator(); iterator.hasNext();) {
            ListItem camera = (ListItem) iterator.next();
            if (camera.getId().equals(camid)) {
                return camera;
            }

            if (!camera.isEmpty()) {
                ArrayList<ListItem> children = ListItem.createItems(camera);
                ListItem child = findCamera(children, camid);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * On API 8 and later, a stored registration id is sent to the server again. An empty id starts
     * a new registration instead, whose result arrives later in onRegistered and is forwarded from
     * there. Below API 8 nothing happens.
     */
    public static void restoreRegistration(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final String id = C2DMessaging.getRegistrationId(context);
            if (id.equals("")) {
                C2DMessaging.register(context, "YOUR_GCM_SENDER_ID");
            } else {
                registerWithServer(context, id);
            }
            Log.d(TAG, "restored id: " + id);
        }
    }

    /**
     * Sends the registration id to the app server with the user's parameters. The application
     * object is found from an Activity, a Service or the Application itself; any other kind of
     * context, or a logged-out user, sends nothing. Every exception, including a failed cast of
     * the application to CameraManager, is only logged.
     */
    public static void registerWithServer(Context context, final String id) {
        try {
            CameraManager app = null;
            if (context instanceof Activity) {
                app = (CameraManager) ((Activity)context).getApplication();
            } else if (context instanceof Service) {
                app = (CameraManager) ((Service) context).getApplication();
            } else if (context instanceof Application) {
                app = (CameraManager)context;
            }

            if (app != null && app.isLoggedIn()) {
                // A new map is built from the user parameters so the keys added below do not go
                // into the application's own map.
                HashMap<String, String> userParams = new HashMap<String, String>(app.getUserParams());
                // getImei can return null, and then the imei entry holds null.
                userParams.put("imei", getImei(context));
                userParams.put("registration_id", id);
                userParams.put("application_id", context.getString(R.string.application_id));
                userParams.put("gcm", "true");

                // The call goes to api/mobile/ with method addAndroidRegistrationId; the error
                // handler only logs and returns true.
                ServerCallTask task = new ServerCallTask(context, "api/mobile/", "addAndroidRegistrationId", userParams, null)
                .setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        Log.e(TAG, "Add registration id failed because we don't have credentials");
                        return true;
                    }
                });
                task.execute();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to register C2DM", e);
        }
    }

    /**
     * Returns the device id from TelephonyManager, or null when the service lookup or getDeviceId
     * throws; the exception is logged as a warning.
     */
    public static String getImei(Context ctx) {
        TelephonyManager mTelephonyMgr = null;
        String imei = null;
        try {
            mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyMgr.getDeviceId();
        } catch (Exception e) {
            Log.w(TAG, "Error getting device uid", e);
        }
        return imei;
    }

    /**
     * Handles one push by scanning the extras for the first key that is a known alarm or status
     * name, then returns, so at most one notification is posted per message. Exact names match
     * ignoring case, while CAMERA_DOWN, CAMERA_UP, EDGE_STORAGE_DOWN and EDGE_STORAGE_UP match
     * anywhere in the key and case-sensitively. Every early exit is silent, and any exception,
     * such as a missing value for the key or a non-numeric camera id, is caught and printed.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onMessage(Context context, Intent intent) {
		try {
			Bundle extras = intent.getExtras();
            // The application object is used only to get the server address and HTTPS port for the
            // snapshot request.
            CameraManager app = null;
            if (context instanceof Activity) {
                app = (CameraManager) ((Activity)context).getApplication();
            } else if (context instanceof Service) {
                app = (CameraManager) ((Service) context).getApplication();
            } else if (context instanceof Application) {
                app = (CameraManager)context;
            }
			if (extras != null) {
			    Log.i(TAG, "" + extras);
				for ( String key : extras.keySet() ) {

                    if(key.equalsIgnoreCase("ALARM_MOTION") ||
                            key.equalsIgnoreCase("SERVER_LSU_DOWN_USER_NOTIFICATION") ||
                            key.equalsIgnoreCase("ANALYTICSEVENT") ||
                            key.equalsIgnoreCase("ALARM_AUDIO") ||
                            key.equalsIgnoreCase("ALARM_PIR") ||
                            key.contains("CAMERA_DOWN") ||
                            key.contains("CAMERA_UP") ||
                            key.contains("EDGE_STORAGE_DOWN") ||
                            key.contains("EDGE_STORAGE_UP")){

                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        int sdkInt = Build.VERSION.SDK_INT;

                        Intent notificationIntent = new Intent(context, FragmentTabsActivity.class);

                        String alarm = "";
                        String notificationKey = "";

                        // Upper-casing the key lets the title checks below compare exact names;
                        // for example, a key alarm_motion becomes ALARM_MOTION.
                        String tempKey = key.toUpperCase();
                        String tempAlarm = intent.getStringExtra(key);
                        String tempNotificationKey = intent.getStringExtra("collapse_key");

                        // The value holds camera id, time and optional snapshot id separated by
                        // colons. For example, 42:T:7 splits into three parts, so cam_id 42,
                        // datetime T and snapshot_id 7 go into the intent. A value with fewer than
                        // two parts leaves body empty, and nothing is posted.
                        String[] alarms = tempAlarm.split("[:]");

                        String title = "";
                        String body = "";
                        SessionInfo userInfo = null;
                        TreeNode settings = null;
                        ArrayList<ListItem> listItems = null;

                        if(alarms.length>=2){
                            alarm = tempKey;
                            notificationKey = tempNotificationKey;
                            if(alarms.length==3){
                                notificationIntent.putExtra("type",alarm).
                                        putExtra("cam_id", alarms[0]).
                                        putExtra("datetime",alarms[1]).
                                        putExtra("snapshot_id",alarms[2]).
                                        setAction(notificationKey);
                                Log.i(TAG,"Snapshot Id: " + alarms[2]);
                            }else{
                                notificationIntent.putExtra("type",alarm).
                                        putExtra("cam_id", alarms[0]).
                                        putExtra("datetime",alarms[1]).
                                        setAction(notificationKey);
                            }
                            Log.i(TAG,"Type c2dm:" + alarm);
                            Log.i(TAG,"Cam ID c2dm: " + alarms[0]);
                            Log.i(TAG,"DateTime c2dm: " + alarms[1]);

                            Exception e1 = null;
                            try {
                                // The saved session gives the user id that names the per-user
                                // files; without it the message is dropped.
                                userInfo = (SessionInfo) ResourceUtils.deserializeObject(new File(getFilesDir(), "user.obj"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            if (userInfo == null)
                                return;
                            // Both files are read in one try. If the camera list fails, the
                            // settings are never read and stay null, and the check below drops the
                            // message. The settings are only checked for presence.
                            try {
                                listItems = (ArrayList<ListItem>) ResourceUtils.deserializeObject(new File(getFilesDir(), userInfo.getUserId() + "_cameras_list.obj"));
                                settings = (TreeNode) ResourceUtils.deserializeObject(new File(getFilesDir(), userInfo.getUserId() + "_settings.obj"));
                            } catch (Exception e) {
                                e1 = e;
                            }
                            if (e1 != null) {
                                e1.printStackTrace();
                            }

                            if (settings == null)
                                return;
                            if (listItems == null)
                                return;
                            // alarms[0] is the camera id. A camera missing from the saved tree
                            // drops the message; a found camera's name becomes the notification
                            // body.
                            ListItem camera = findCamera(listItems, alarms[0]);
                            if (camera == null)
                                return;

                            // Alarm types are checked in a fixed order. The four motion kinds use
                            // exact names and the others use substring tests, so a key such as
                            // X_CAMERA_DOWN still gets the camera-down title.
                            if(alarm.equals("ANALYTICSEVENT") || alarm.equals("ALARM_MOTION")
                                    || key.equalsIgnoreCase("ALARM_AUDIO") || key.equalsIgnoreCase("ALARM_PIR") ){


                                if(alarm.equals("ALARM_MOTION")){
                                    title = context.getString(R.string.push_motion_on_camera);
                                    body = camera.getName();
                                }

                                else if(alarm.equals("ANALYTICSEVENT")){
                                    title = context.getString(R.string.clvr_motion_on_camera);
                                    body = camera.getName();
                                }
                                else if(key.equalsIgnoreCase("ALARM_PIR")){
                                    title = context.getString(R.string.infrared_motion_on_camera);
                                    body = camera.getName();
                                }
                                else if(key.equalsIgnoreCase("ALARM_AUDIO")){
                                    title = context.getString(R.string.audio_motion_on_camera);
                                    body = camera.getName();
                                }

                            }

                            else if(alarm.contains("CAMERA_DOWN")){
                                title = context.getString(R.string.push_camera_is_down);
                                body = camera.getName();
                            }

                            else if(alarm.contains("CAMERA_UP")){
                                title = context.getString(R.string.push_camera_is_up);
                                body = camera.getName();
                            }

                            else if(alarm.contains("EDGE_STORAGE_DOWN")){
                                title = context.getString(R.string.push_sd_card_is_down);
                                body = camera.getName();
                            }

                            else if(alarm.contains("EDGE_STORAGE_UP")){
                                title = context.getString(R.string.push_sd_card_is_up);
                                body = camera.getName();
                            }

                            else if(alarm.equals("SERVER_LSU_DOWN_USER_NOTIFICATION")){
                                title = context.getString(R.string.push_lsu_is_down);
                                body = camera.getName();
                            }
                        }

                        Notification notification = null;

                        // body is empty when no branch above set it or when the camera name is
                        // empty. Then nothing is posted, though the message still counts as
                        // handled.
                        if(!body.equals("")) {

                            // From Android 8 a notification shows only on a channel; creating an
                            // existing one again changes nothing.
                            if (sdkInt >= Build.VERSION_CODES.O) {
                                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
                            }

                            // An analytics event with a snapshot id on API 16 or later gets the
                            // big-picture notification. The camera id serves as both tag and
                            // numeric id, so it replaces the previous notification for that
                            // camera. Without a snapshot id the event falls through to the plain
                            // notification.
                            if(alarm.equals("ANALYTICSEVENT") && sdkInt >= Build.VERSION_CODES.JELLY_BEAN && alarms.length>2){
                                int notificationID = Integer.valueOf(alarms[0]);
                                nm.notify(alarms[0], notificationID, buildNotification(context, notificationIntent, title, body, alarms[2], userInfo.getUserId(), userInfo.getServerIp(app), userInfo.getHttpsPort(app)));
                                return;
                            }
                            else if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                                // The builder needs API 11. Older devices use the
                                // deprecated constructor with title and body joined.
                                notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                        .setContentTitle(title)
                                        .setContentText(body)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setWhen(System.currentTimeMillis())
                                        .build();
                            } else {
                                notification = new Notification(R.drawable.notification_icon, title + " " + body, System.currentTimeMillis());
                            }

                            // Unlike buildNotification, this path grants no URI write permission,
                            // and it adds the default sound and auto-cancel through the
                            // notification's public fields.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            notification.defaults |= Notification.DEFAULT_SOUND;
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            // The time-based request code keeps each PendingIntent separate, as in
                            // buildNotification.
                            notification.contentIntent = PendingIntent.getActivity(this,
                                    (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                            //Using the camera ID to specify an ID and tag so that we override all notifications for the same camera
                            int notificationID = Integer.valueOf(alarms[0]);
                            nm.notify(alarms[0], notificationID, notification);
                        }
                        // Only the first matching key is handled
                        return;
                    }
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Registration errors are only logged here.
     */
    @Override
    public void onError(Context context, String s) {
        Log.w(TAG, "onError: " + s);
    }

    @Override
    public void onUnregistered(final Context context) {
        Log.i(TAG, "onUnregistered");
    }

    /**
     * A new registration id is forwarded to the app server, which completes the flow started by
     * restoreRegistration.
     */
    @Override
    public void onRegistered(Context context, final String s) {
        Log.i(TAG, "onRegistered: " + s);
        registerWithServer(context, s);
    }
}
