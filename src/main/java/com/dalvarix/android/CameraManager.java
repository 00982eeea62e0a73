/*
 * Holds the process-wide state of the camera app as its Application object. This state covers the
 * signed-in session, per-user cached objects, server host and ports, shared fonts, the HTTP client
 * and the analytics tracker. Most getters load their object from a serialized file in the app's
 * files directory the first time they are called, naming the file after the user id from
 * getSessionInfo; the matching save methods write the file, then replace the field. App-wide flags
 * and saved credentials live in the "commons" preferences, while getUserPreferences picks a
 * per-user file through the "current_user" key that saveUser writes. onCreate must run before the
 * static helpers that use appContext.
 */
package com.dalvarix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.dalvarix.android.model.ListItem;
import com.dalvarix.android.model.CameraEntry;
import com.dalvarix.android.model.EventRecordingInfo;
import com.dalvarix.android.model.ViewSettings;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.account.SessionInfo;
import com.dalvarix.android.model.account.UserAccount;
import com.dalvarix.android.model.AccountDetails;
import com.dalvarix.android.model.CameraConfigs;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.model.recording.LockedRecordings;
import com.dalvarix.android.utilities.ServerCallTask;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.http.Response;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * isFootageEnabled casts appContext back to this class, which works because onCreate stores the
 * application context there.
 */
public class CameraManager extends Application {

    /**
     * Both fonts stay null until their getter first creates them from the assets, then the same
     * instance is reused.
     */
    private static Typeface robotoRegular = null;
    private static Typeface robotoBold = null;
    /**
     * Both stay null until initAnalytics runs from onCreate, so getTracker returns null before
     * that.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics;

    /**
     * These are only starting values: loadServerConfig in onCreate replaces all four, either from
     * the "commons" preferences or from string resources.
     */
    public static String apiHost = "api.zenvalin.com";
    public static String httpsPort = "443";
    public static String httpPort = "80";
    public static String rtspPort = "6554";

    /**
     * Preference key names, not values; loadServerConfig reads the host and the three ports under
     * the first four of these.
     */
    public static String hostKey = "default_host";
    public static String httpsPortKey = "default_https";
    public static String httpPortKey = "default_http";
    public static String rtspPortKey = "default_rtsp";
    public static String sizeRefreshBarKey = "size_refresh_bar";
    public static String sizeRefreshBarLeftColumnKey = "size_refresh_bar_left_column";
    public static String sizeRefreshBarTotalKey = "size_refresh_bar_total";
    public static String sizeRefreshBarLateralMenuKey = "size_refresh_bar_lateral_menu";
    public static String sizeRefreshBarHeightBarKey = "size_refresh_bar_height_bar";
    public static String sizeRefreshBarHeightBarSearchKey = "size_refresh_bar_height_bar_search";

    /**
     * onCreate sets this back to 0 at each process start.
     */
    public static long lastResetTime = 0;

    public long timestamp;
    /**
     * 90 * 1000 = 90000; final, so it cannot change at run time.
     */
    public final long sessionTimeout = 90 * 1000;
    public boolean isDebug = false;
    public boolean isOffline = false;
    public String version = "0";

    public static Context appContext;
    /**
     * Filled lazily by getCameraVolumeAudio from the current user's file; saveCameraVolumeAudio
     * replaces it.
     */
    public ArrayList<CameraEntry> cameraEntries = null;
    public ArrayList<Object> extras = null;
    public HashMap<String, Integer> cameraVolumeAudio = null;
    private boolean isAppBusy = false;

    /**
     * Cached session; getSessionInfo loads it from user.obj whenever the field is null.
     */
    private SessionInfo user;
    /**
     * These three are kept only in memory; their getters turn null into "" and store that.
     */
    private String sessionId = null;
    private String userName = null;
    private String password = null;
    private TreeNode settings;
    private AccountDetails accountDetails = null;
    /**
     * Passed to HttpRequest.createClient by initNetwork as the connect timeout, 10000.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private UserAccount accountInfo;
    /**
     * Boolean rather than boolean so that null can mean the preference has not been read yet.
     */
    private Boolean shouldShowDailyDigest = null;
    private EventRecordingInfo eventRecordingInfo;
    private ViewSettings multiview;
    private ViewSettings demoMultiview;
    /**
     * onCreate sets NONE; updateDemoMode only ever switches it to DEMO_CAMERAS, and nothing in
     * this class sets it back.
     */
    public CameraListType dataMode;
    private LockedRecordings filter = null;
    private boolean isProcessing = false;
    private String searchText = "";
    /**
     * volatile makes a newly assigned list visible to other threads; it does not guard changes to
     * the contents of a list.
     */
    private volatile ArrayList<ListItem> demoCameras;
    private volatile ArrayList<ListItem> cameras;
    /**
     * Held in memory only; no file backs it.
     */
    private volatile CameraConfigs loginState;
    private volatile ArrayList<ListItem> selectedCameras;

    /**
     * set for release builds
     */
    private boolean isReleaseBuild;
    /**
     * Built once by initNetwork during onCreate and null before that.
     */
    private okhttp3.OkHttpClient httpClient;
    /**
     * Kept in a field so the registered listener stays reachable; the preferences do not hold it
     * strongly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener trackingListener;
    String beforeUser;

    /**
     * Reads a boolean resource through appContext, so it throws NullPointerException if called
     * before onCreate has set appContext.
     */
    public static boolean isTablet() {
        return appContext.getResources().getBoolean(R.bool.isTablet);
    }

    ;

    /**
     * The dp argument is used as a dimension resource id: the resolved pixel size is cut to an
     * int, multiplied by 1.5, then 0.5 is added and the result cut again, so a dimension of 11.4
     * px becomes 11, then 16.5 + 0.5 = 17.
     */
    public static int dpToPx(Context context, int dp) {
        int pixels = (int) ((int) context.getResources().getDimension(dp) * 1.5 + 0.5);
        return pixels;
    }

    /**
     * Needs appContext, so it only works after onCreate.
     */
    public static Typeface getRobotoRegular() {
        if (robotoRegular == null) {
            robotoRegular = Typeface.createFromAsset(getAppContext()
                    .getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return robotoRegular;
    }

    ;

    /**
     * Does nothing when the activity is null or has no focused view or window token; any exception
     * is printed and swallowed, so the caller never sees a failure.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            if (activity != null && activity.getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null
                        && activity.getCurrentFocus().getWindowToken() != null) {
                    inputManager.hideSoftInputFromWindow(activity
                            .getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ;

    /**
     * Only connectTimeout goes into the builder here.
     */
    private void initNetwork(){
        httpClient = HttpRequest.createClient(connectTimeout).build();
    }

    public static Typeface getRobotoBold() {
        if (robotoBold == null) {
            robotoBold = Typeface.createFromAsset(getAppContext().getAssets(),
                    "fonts/Roboto-Bold.ttf");
        }
        return robotoBold;
    }

    ;

    /**
     * Precondition: accountInfo must not be null. A non-demo account leaves dataMode as it was.
     */
    private void updateDemoMode(UserAccount accountInfo) {
        if (accountInfo.isDemoAccount()) {
            dataMode = CameraListType.DEMO_CAMERAS;
        }
    }

    /**
     * Gets the default tracker.
     *
     * @return tracker.
     */
    public static Tracker getTracker() {
        // Null until initAnalytics has run.
        return tracker;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * No in-memory cache: each call reads the file again, and with no session it returns null. For
     * user id "42" the file is "42_expandCollapsedZonesListObject.obj", written by
     * saveExpandedZones.
     */
    public Map<Long, Boolean> getExpandedZones() {
        SessionInfo s = getSessionInfo();
        if (s != null)
            return (Map<Long, Boolean>) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            s.getUserId()
                                    + "_expandCollapsedZonesListObject.obj"));
        return null;
    }

    /**
     * Same pattern as getExpandedZones, reading the file that saveExpandedGroups writes for the
     * current user.
     */
    public Map<Long, Boolean> getExpandedGroups() {
        SessionInfo s = getSessionInfo();
        if (s != null)
            return (Map<Long, Boolean>) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            s.getUserId()
                                    + "_expandCollapsedgroupsListObject.obj"));
        return null;
    }

    /**
     * Reads the per-user file written by saveExpandedLockGroups, again on every call.
     */
    public Map<Long, Boolean> getExpandedLockGroups() {
        SessionInfo s = getSessionInfo();
        if (s != null)
            return (Map<Long, Boolean>) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            s.getUserId()
                                    + "_expandCollapsedgroupsLockGroupsListObject.obj"));
        return null;
    }

    /**
     * Reads the per-user file written by saveExpandedLockChilds, again on every call.
     */
    public Map<Long, Boolean> getExpandedLockChilds() {
        SessionInfo s = getSessionInfo();
        if (s != null)
            return (Map<Long, Boolean>) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            s.getUserId()
                                    + "_expandCollapsedgroupsLockChildsListObject.obj"));
        return null;
    }

    public CameraConfigs getLoginState() {
        return loginState;
    }

    /**
     * saveBeforeUser must run before user is cleared, or the previous user id would be lost.
     * saveCameras looks up the session through getSessionInfo, which reads user.obj again once
     * user is null, so the cameras file it overwrites with null belongs to the user stored there.
     */
    public void logout() {
        setSearchText("");
        saveBeforeUser(user);
        user = null;
        demoMultiview = null;
        demoCameras = null;
        cameras = null;
        settings = null;
        accountDetails = null;
        multiview = null;
        saveAccountDetails(null);
        saveCameras(null);
    }

    /**
     * getSessionInfo is called first so that a session kept in user.obj is loaded before the
     * check.
     */
    public boolean isLoggedIn() {
        getSessionInfo();
        return user != null && user.isLoggedIn();
    }

    /**
     * Loaded once per user from "<userId>_settings.obj"; stays null with no session, and
     * fetchNotifications uses a null result as the cue to fetch settings from the server.
     */
    public TreeNode getSettings() {
        if (settings == null) {
            SessionInfo s = getSessionInfo();
            if (s != null)
                settings = (TreeNode) ResourceUtils
                        .deserializeObject(new File(getFilesDir(), s.getUserId()
                                + "_settings.obj"));
        }
        return settings;
    }

    /**
     * Both keys are always present: a logged-out call yields user_id "" and session_id "", and a
     * logged-in one takes both ids from the session.
     */
    public HashMap<String, String> getUserParams() {
        HashMap<String, String> userParams = new HashMap<>();
        String u_id = "";
        String s_id = "";
        if (isLoggedIn()) {
            u_id = getSessionInfo().getUserId();
            s_id = getSessionInfo().getSessionId();
        }
        userParams.put("user_id", u_id);
        userParams.put("session_id", s_id);
        return userParams;
    }

    /**
     * getUserName and the two getters below never return null, since they store "" in place of
     * null.
     */
    public String getUserName() {
        if (userName == null)
            userName = "";
        return userName;
    }

    public String getSessionId() {
        if (sessionId == null)
            sessionId = "";
        return sessionId;
    }

    public String getPassword() {
        if (password == null)
            password = "";
        return password;
    }

    /**
     * The file name has no user-id prefix, so one account_info.obj is shared by whoever is logged
     * in.
     */
    public UserAccount getAccountInfo() {
        if (accountInfo == null) {
            accountInfo = (UserAccount) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            "account_info.obj"));
        }
        return accountInfo;
    }

    /**
     * Like getAccountInfo, this file is not per user; logout writes null into it through
     * saveAccountDetails.
     */
    public AccountDetails getAccountDetails() {
        if (accountDetails == null) {
            accountDetails = (AccountDetails) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            "account_details.obj"));
        }
        return accountDetails;
    }

    /**
     * Not per user either; saveEventRecordingInfo writes the same file.
     */
    public EventRecordingInfo getEventRecordingInfo() {
        if (eventRecordingInfo == null) {
            eventRecordingInfo = (EventRecordingInfo) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            "event_recording_info_server.obj"));
        }
        return eventRecordingInfo;
    }

    /**
     * Read from the "commons" preferences only once, defaulting to false; later calls use the
     * cached value, which setShowDailyDigest keeps in step.
     */
    public boolean shouldShowDailyDigestSettings() {
        if (shouldShowDailyDigest == null) {
            shouldShowDailyDigest = getPreferences().getBoolean(
                    "shouldShowDailyDigestSettings", false);
        }
        return shouldShowDailyDigest;
    }

    /**
     * Stays null when there is no session.
     */
    public HashMap<String, Integer> getCameraVolumeAudio() {
        if (cameraVolumeAudio == null) {
            SessionInfo s = getSessionInfo();
            if (s != null)
                cameraVolumeAudio = (HashMap<String, Integer>) ResourceUtils
                        .deserializeObject(new File(getFilesDir(), s.getUserId()
                                + "_camera_id_volume_audio_list.obj"));
        }
        return cameraVolumeAudio;
    }

    public boolean isHoneycombOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public LockedRecordings getFilter() {
        return filter;
    }

    /**
     * Defaults to false until setFeatureInfoSeen stores a value.
     */
    public boolean isFeatureInfoSeen() {
        return getPreferences().getBoolean("is_feature_info_already_seen",
                false);
    }

    public boolean isProcessingNow() {
        return isProcessing;
    }

    /**
     * Unlike the other flags, this one defaults to true.
     */
    public boolean shouldShowSearchBar() {
        return getPreferences().getBoolean("shouldShowSearchBar",
                true);
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isBusy() {
        return isAppBusy;
    }

    /**
     * True when no push alert label (kept in the user name field) is left to handle before a
     * camera opens.
     */
    public boolean isAlertAccepted() {
        // getUserName turns null into "", so a null user name also counts as accepted.
        return getUserName().equals("");
    }

    /**
     * Footage needs the footage right, or the demo data mode. Depends on appContext.
     */
    public static boolean isFootageEnabled() {
        // Demo mode alone is enough; otherwise the account must be loaded and hold the footage
        // right. getAccountInfo returns the cached object on its second call.
        CameraManager app = (CameraManager) appContext;
        return app.dataMode == CameraListType.DEMO_CAMERAS || (app.getAccountInfo() != null
                && app.getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS));
    }

    /**
     * Runs only when a session exists and no settings are cached or stored, so once saveSettings
     * has stored them no further request is made. The reply's "Notifications" child is stored
     * through saveSettings, and a parse failure is only logged.
     */
    public void fetchNotifications(final Context context) {
        if (isLoggedIn() && getSettings() == null) {
            HashMap<String, String> params = new HashMap<String, String>(
                    getUserParams());
            // The request sends a copy of the user params with the device IMEI and the application
            // id added.
            params.put("imei", C2DMReceiver.getImei(context));
            params.put("application_id",
                    getString(R.string.application_id));
            new ServerCallTask(context, "api/mobile/",
                    "getNotifications", params, null)
                    .setResponseListener(new ServerCallTask.ResponseListener() {
                        @Override
                        public void onResponse(Response response,
                                               ResponseStatus responseStatus) {
                            try {
                                TreeNode settingsNode = responseStatus
                                        .asElement().findChild(
                                                "Notifications");
                                saveSettings(settingsNode);
                            } catch (Exception ex) {
                                LogUtils.errorWithCause(
                                        "Can't parse notifiation settings", ex);
                            }
                        }
                    })
                    .setErrorHandler(new ServerCallTask.ErrorHandler() {
                        @Override
                        public boolean handle(ResponseStatus status) {
                            // Returns true to ServerCallTask after logging.
                            LogUtils.error("Can't parse notifiation settings: listenerError");
                            return true;
                        }
                    }).execute();
        }
    }

    /**
     * sets the accountDetails in memory and saves the same to file
     */
    public void saveAccountDetails(AccountDetails accountDetails) {
        // The file is written before the field is set; logout passes null here.
        ResourceUtils.serializeObject(accountDetails, new File(getFilesDir(),
                "account_details.obj"));
        this.accountDetails = accountDetails;
    }

    /**
     * sets the filter object
     */
    public void setFilter(LockedRecordings filter) {
        this.filter = filter;
    }

    /**
     * sets the accountInfo in memory and saves the same to file
     */
    public void saveAccountInfo(UserAccount accountInfo) {
        // updateDemoMode runs after the save, so a demo account switches dataMode to DEMO_CAMERAS.
        ResourceUtils.serializeObject(accountInfo, new File(getFilesDir(),
                "account_info.obj"));
        this.accountInfo = accountInfo;
        updateDemoMode(accountInfo);
    }

    /**
     * saves last logged in user into shared preferences
     */
    public void saveBeforeUser(SessionInfo userInfo) {
        // Stores "" when no one is logged in; commit writes synchronously.
        String user = "";
        if (userInfo != null && userInfo.isLoggedIn()) {
            user = userInfo.getUserId();
        }

        getEditor().putString("before_user", user).commit();
    }

    public void setLoginState(CameraConfigs loginState) {
        this.loginState = loginState;
    }

    /**
     * sets the eventRecordingInfo in memory and saves the same to file
     */
    public void saveEventRecordingInfo(EventRecordingInfo eventRecordingInfo) {
        ResourceUtils.serializeObject(eventRecordingInfo, new File(
                getFilesDir(), "event_recording_info_server.obj"));
        this.eventRecordingInfo = eventRecordingInfo;
    }

    /**
     * sets the multiview
     */
    public void setMultiview(ViewSettings multiview) {
        // Always writes to the file, unlike saveMultiview with false.
        saveMultiview(multiview, true);
    }

    /**
     * With saveToFile false, or with no session, only the in-memory field changes.
     */
    public void saveMultiview(ViewSettings multiview, boolean saveToFile) {
        SessionInfo s = getSessionInfo();
        if (s != null && saveToFile)
            ResourceUtils.serializeObject(multiview,
                    new File(getFilesDir(), s.getUserId()
                            + "_my_cameras_multiview.obj"));
        this.multiview = multiview;
    }

    /**
     * Without a session only the in-memory settings change.
     */
    public void saveSettings(TreeNode settings) {
        SessionInfo s = getSessionInfo();
        if (s != null)
            ResourceUtils.serializeObject(settings, new File(getFilesDir(),
                    s.getUserId() + "_settings.obj"));
        this.settings = settings;
    }

    /**
     * sets the userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Duplicates go through a HashSet, which drops the caller's order, and the caller's list is
     * rewritten in that new order. Up to four non-empty entries go into slots 1 to 4. Slots beyond
     * the list size keep their old values: with ["a", "b", "a"] only slots 1 and 2 are written.
     */
    public void saveLoggedBeforeUsers(ArrayList<String> users) {
        HashSet<String> hashSet = new HashSet<>();
        hashSet.addAll(users);
        users.clear();
        users.addAll(hashSet);

        if (users.size() > 0 && !users.get(0).equals("")) {
            getEditor().putString("user_logged_before1", users.get(0)).commit();
        }
        if (users.size() > 1 && !users.get(1).equals("")) {
            getEditor().putString("user_logged_before2", users.get(1)).commit();
        }
        if (users.size() > 2 && !users.get(2).equals("")) {
            getEditor().putString("user_logged_before3", users.get(2)).commit();
        }
        if (users.size() > 3 && !users.get(3).equals("")) {
            getEditor().putString("user_logged_before4", users.get(3)).commit();
        }
    }

    /**
     * Takes the session as an argument instead of calling getSessionInfo; the field is updated
     * even when s is null.
     */
    public void saveCameraVolumeAudio(HashMap<String, Integer> cameraVolumeAudio, SessionInfo s) {
        if (s != null)
            ResourceUtils.serializeObject(cameraVolumeAudio, new File(
                    getFilesDir(), s.getUserId()
                    + "_camera_id_volume_audio_list.obj"));
        this.cameraVolumeAudio = cameraVolumeAudio;
    }

    /**
     * saves the expanded/collapsed state of the zones for the current user
     */
    public void saveExpandedZones(Map<Long, Boolean> expandedZonesMap) {
        SessionInfo s = getSessionInfo();
        if (s != null)
            ResourceUtils.serializeObject(expandedZonesMap,
                    new File(getFilesDir(), s.getUserId()
                            + "_expandCollapsedZonesListObject.obj"));
    }

    public void setApplicationClosed(boolean isClosed) {
        getEditor().putBoolean("is_application_closed", isClosed).commit();
    }

    /**
     * sets the user
     */
    public void saveUser(SessionInfo user) {

        // Falls back to "commons" when there is no logged-in user, so getUserPreferences then
        // returns the shared preferences file.
        String currentUser = "commons";
        if (user != null && user.isLoggedIn()) {
            currentUser = user.getUserId();
        }
        getEditor().putString("current_user", currentUser).commit();

        // The preference is committed before user.obj is written, and the field is set last.
        ResourceUtils.serializeObject(user, new File(getFilesDir(), "user.obj"));
        CameraManager.this.user = user;
    }

    /**
     * sets the sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * sets the cameras in memory and saves them to the current user's file
     */
    public void saveCameras(ArrayList<ListItem> cameras) {
        // With no session only memory changes; logout passes null here.
        SessionInfo s = getSessionInfo();
        if (s != null)
            ResourceUtils.serializeObject(cameras, new File(getFilesDir(),
                    s.getUserId() + "_cameras_list.obj"));
        this.cameras = cameras;
    }

    /**
     * saves the expanded/collapsed state of the groups for the current user
     */
    public void saveExpandedGroups(Map<Long, Boolean> expandedgroupsMap) {
        // File only, read back by getExpandedGroups.
        SessionInfo s = getSessionInfo();
        if (s != null)
            ResourceUtils.serializeObject(expandedgroupsMap, new File(
                    getFilesDir(), s.getUserId()
                    + "_expandCollapsedgroupsListObject.obj"));
    }

    /**
     * saves the shouldShowDailyDigest status and keeps it in memory
     */
    public void setShowDailyDigest(boolean status) {
        // Commits first, then caches, so shouldShowDailyDigestSettings sees the new value without
        // rereading.
        getEditor().putBoolean("shouldShowDailyDigestSettings", status).commit();
        shouldShowDailyDigest = status;
    }

    public okhttp3.OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * sets the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Memory only, never persisted.
     */
    public void setSelectedCameras(ArrayList<ListItem> cameras) {
        selectedCameras = cameras;
    }

    /**
     * saves the expanded/collapsed state of the lock groups for the current user
     */
    public void saveExpandedLockGroups(Map<Long, Boolean> expandedgroupsLockGroupsMap) {
        // File only, read back by getExpandedLockGroups.
        SessionInfo s = getSessionInfo();
        if (s != null)
            ResourceUtils.serializeObject(expandedgroupsLockGroupsMap,
                    new File(getFilesDir(), s.getUserId()
                            + "_expandCollapsedgroupsLockGroupsListObject.obj"));
    }

    public void setFeatureInfoSeen(boolean isSeen) {
        getEditor().putBoolean("is_feature_info_already_seen", isSeen).commit();
    }

    /**
     * init Analytics
     */
    public void initAnalytics() {
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setDryRun(true);
        analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
        tracker = analytics.getTracker(getResources().getString(
                R.string.ga_trackingId));

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(
                        trackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                            public void onSharedPreferenceChanged(
                                    SharedPreferences sharedPreferences,
                                    String key) {
                                // Only the "trackingPreference" key in the default shared
                                // preferences, not in "commons", changes the opt-out; a missing
                                // value counts as false, meaning no opt-out.
                                if (key.equals("trackingPreference")) {
                                    GoogleAnalytics.getInstance(getApplicationContext())
                                            .setAppOptOut(sharedPreferences.getBoolean(key, false));
                                }
                            }

                        });
    }

    public void setSearchText(String search) {
        searchText = search;
    }

    /**
     * saves the expanded/collapsed state of the lock children for the current user
     */
    public void saveExpandedLockChilds(Map<Long, Boolean> expandedgroupsLockChildsMap) {
        // File only, read back by getExpandedLockChilds.
        SessionInfo s = getSessionInfo();
        if (s != null)
            ResourceUtils.serializeObject(expandedgroupsLockChildsMap,
                    new File(getFilesDir(), s.getUserId()
                            + "_expandCollapsedgroupsLockChildsListObject.obj"));
    }

    public void setProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }

    /**
     * loads host name and ports from the preferences, or from the resources if none are saved
     */
    public void loadServerConfig() {
        // The saved host decides the branch. When it is present, each port is read with a null
        // default, so a missing port key leaves that port null. Otherwise all four values come
        // from string resources.
        String host = getPreferences().getString(hostKey, null);
        if(host != null) {
            apiHost = getPreferences().getString(hostKey, null);
            httpsPort = getPreferences().getString(httpsPortKey, null);
            httpPort = getPreferences().getString(httpPortKey, null);
            rtspPort = getPreferences().getString(rtspPortKey, null);
        } else {
            apiHost = getResources().getString(R.string.default_host);
            httpsPort = getResources().getString(R.string.default_https_port);
            httpPort = getResources().getString(R.string.default_http_port);
            rtspPort = getResources().getString(R.string.default_rtsp_port);
        }
    }

    /**
     * Sends the user params plus device details to the server. Only the logged copy drops
     * session_id; the request still carries it.
     */
    public void reportLogin(final String pwd) {
        final HashMap<String, String> params = new HashMap<>();
        params.putAll(getUserParams());
        params.put("os", "Android");
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("gui_version",
                getResources().getString(R.string.version_name_packet));
        // isTablet is static and needs appContext, which onCreate has set by now.
        params.put("device_type", isTablet() ? "Tablet" : "Mobile");
        params.put("platform", "MobileApp");
        // the session id is left out of the log
        HashMap<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("session_id");
        LogUtils.info("Registering user access with params " + loggedParams);
        new ServerCallTask(getApplicationContext(), "api/user/",
                "saveLoginDetails", params, "")
                .setErrorHandler(new ServerCallTask.ErrorHandler() {
                    @Override
                    public boolean handle(ResponseStatus status) {
                        LogUtils.error(String
                                .format("Could not register user login action! Error Code: %s",
                                        status.getCode()));
                        return true;
                    }
                }).execute();

        // Crashlytics is started in onCreate only under the same flag, so its identifiers are set
        // only then.
        if (isReleaseBuild) {
            String userId = params.get("user_id");
            com.crashlytics.android.Crashlytics.setUserIdentifier(userId);
            com.crashlytics.android.Crashlytics.setUserEmail(pwd);
        }
    }

    /**
     * saves the shouldShowSearchBar status
     */
    public void setShowSearchBar(boolean status) {
        getEditor().putBoolean("shouldShowSearchBar", status)
                .commit();
    }

    /**
     * Every call opens the private "commons" file by name; the flags, credentials and server
     * config are kept there.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences("commons", Context.MODE_PRIVATE);
    }

    public void setBusy(boolean busy) {
        this.isAppBusy = busy;
    }

    /**
     * Returns true on Wi-Fi, or when the user's "bandwidth" preference is false. The default is
     * true, so on mobile data it returns false until that preference is turned off.
     */
    public boolean isBandwidthAllowed() {
        SharedPreferences preferences = getUserPreferences();
        boolean allowForTablets = preferences.getBoolean(
                "bandwidth", true);
        return isWifi() || !allowForTablets;
    }

    /**
     * The file name is the "current_user" value that saveUser stores: a user id, or "commons" when
     * no one is logged in.
     */
    public SharedPreferences getUserPreferences() {
        String userPreferences = getPreferences().getString(
                "current_user", "commons");
        return getSharedPreferences(userPreferences, MODE_PRIVATE);
    }

    public boolean isWifi() {
        ConnectivityManager cp = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cp.getActiveNetworkInfo();
        // With no active network this returns true.
        return networkInfo != null ? networkInfo.getType() == ConnectivityManager.TYPE_WIFI : true;
    }

    public SharedPreferences.Editor getUserEditor() {
        return getUserPreferences().edit();
    }

    public boolean isApplicationClosed() {
        return getPreferences().getBoolean("is_application_closed",
                false);
    }

    /**
     * Rereads the preference each call and caches it in beforeUser; returns null if it was never
     * saved and "" after a logged-out save.
     */
    public String getBeforeUser() {
        beforeUser = getPreferences().getString("before_user",
                null);
        return beforeUser;
    }

    /**
     * Slots are read in order 1 to 4, and empty ones are skipped, so the list may hold fewer than
     * four names.
     */
    public ArrayList<String> getLoggedBeforeUsers() {
        ArrayList<String> list = new ArrayList<>();

        String user1 = getPreferences().getString("user_logged_before1", "");
        if (!user1.equals("")) {
            list.add(user1);
        }

        String user2 = getPreferences().getString("user_logged_before2", "");
        if (!user2.equals("")) {
            list.add(user2);
        }

        String user3 = getPreferences().getString("user_logged_before3", "");
        if (!user3.equals("")) {
            list.add(user3);
        }

        String user4 = getPreferences().getString("user_logged_before4", "");
        if (!user4.equals("")) {
            list.add(user4);
        }

        return list;
    }

    /**
     * returns if there are saved credentials
     */
    public boolean hasCredentials() {
        // Both values must be non-empty; getCredentials never yields null, since it defaults to
        // "".
        HashMap<String, String> credentials = getCredentials();
        String email = credentials.get("email");
        String pwd = credentials.get("password");
        return email != null && !email.equals("") && pwd != null
                && !pwd.equals("");
    }

    /**
     * gets saved credentials
     */
    public HashMap<String, String> getCredentials() {
        // Both values come from the "commons" preferences with "" as default; nothing in this
        // class writes those keys.
        HashMap<String, String> credentials = new HashMap<>();
        final SharedPreferences settings = getPreferences();
        String email = settings.getString("currentEmail", "");
        String pwd = settings.getString("currentPassword", "");
        credentials.put("email", email);
        credentials.put("password", pwd);
        return credentials;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if ("release".equals("release")) {
            isReleaseBuild = true;
        }

        if (isReleaseBuild) {
            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        }

        CameraManager.appContext = getApplicationContext();

        // Clears any account details before getAccountDetails loads them from the file on first
        // use.
        accountDetails = null;

        initNetwork();

        // default display options with the place holder image
        com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnLoading(R.drawable.place_holder)
                .showImageOnFail(R.drawable.place_holder)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500)).build();
        // Images cache in memory and on disk, show the place holder while loading and on failure,
        // and fade in over 500 ms; ImageLoader has to be initialised before it loads any image.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

        // Initialize Analytics
        initAnalytics();

        // Initial data mode
        dataMode = CameraListType.NONE;

        // Load host name & ports
        loadServerConfig();

        // Reset last reset time
        lastResetTime = 0;
    }

    /**
     * returns the saved current useremail
     */
    public String getCurrentEmail() {
        // Returns "" when no email is saved.
        final SharedPreferences settings = getPreferences();
        return settings.getString("currentEmail", "");
    }

    /**
     * Results are discarded; the calls only warm the four in-memory caches.
     */
    public void initData() {
        getCameras();
        getDemoCameras();
        getMultiview();
        getDemoMultiview();
    }

    /**
     * Stays null with no session; logout clears the field and the current file.
     */
    public ArrayList<ListItem> getCameras() {
        if (cameras == null) {
            SessionInfo s = getSessionInfo();
            if (s != null)
                cameras = (ArrayList<ListItem>) ResourceUtils
                        .deserializeObject(new File(getFilesDir(), s.getUserId()
                                + "_cameras_list.obj"));
        }
        return cameras;
    }

    /**
     * Shared by all users, as the file name has no user-id prefix.
     */
    public ArrayList<ListItem> getDemoCameras() {
        if (demoCameras == null) {
            demoCameras = (ArrayList<ListItem>) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            "demo_cameras_list.obj"));
        }
        return demoCameras;
    }

    /**
     * A failed read yields an empty ViewSettings, and the exception is sent to the tracker as
     * non-fatal (false). A null result also yields an empty ViewSettings, so this never returns
     * null, though that empty one is not saved.
     */
    public ViewSettings getMultiview() {
        if (multiview == null) {
            SessionInfo s = getSessionInfo();
            if (s != null) {
                try {
                    multiview = (ViewSettings) ResourceUtils
                            .deserializeObject(new File(getFilesDir(), s.getUserId()
                                    + "_my_cameras_multiview.obj"));
                } catch (Exception e){
                    multiview = new ViewSettings();
                        getTracker()
                                .send(MapBuilder.createException(new StandardExceptionParser(getAppContext(), null).getDescription(Thread.currentThread().getName(), e),
                                        false).build());
                }
            }
        }
        if (multiview == null) {
            multiview = new ViewSettings();
        }
        return multiview;
    }

    /**
     * Never returns null; an empty ViewSettings stands in when the file yields none.
     */
    public ViewSettings getDemoMultiview() {
        if (demoMultiview == null) {
            demoMultiview = (ViewSettings) ResourceUtils
                    .deserializeObject(new File(getFilesDir(),
                            "demo_cameras_multiview.obj"));
        }
        if (demoMultiview == null) {
            demoMultiview = new ViewSettings();
        }
        return demoMultiview;
    }

    /**
     * Stays null while deserializing user.obj gives null, so each later call tries the file again.
     */
    public SessionInfo getSessionInfo() {
        if (user == null) {
            user = (SessionInfo) ResourceUtils.deserializeObject(new File(
                    getFilesDir(), "user.obj"));
        }
        return user;
    }

    /**
     * Each call returns a fresh editor, so the caller must commit on the editor it was given.
     */
    public SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    public ArrayList<ListItem> getSelectedCameras() {
        return selectedCameras;
    }

}
