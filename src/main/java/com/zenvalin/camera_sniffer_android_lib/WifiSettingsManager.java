/*
 * Loads a camera's Wi-Fi settings through a chain of HTTP requests, and can send new settings to
 * it. start resets the models and asks the main server (serverHost/serverPort) for the camera's
 * server address. That address is kept in globalIp and httpsPort and used for every later request,
 * including updateWifiSettings. The chain then reads the networks the camera reports, falls back
 * to the phone's own Wi-Fi scan when it reports none, and asks whether the camera's wireless is
 * enabled. When it is, the chain also reads the network the camera uses now. Each step starts the
 * next one from its success callback, and a run normally ends with a notifyListener call carrying
 * SUCCESSFUL_TASK or an error code.
 */
package com.zenvalin.camera_sniffer_android_lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.XmlNode;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.core.ListCallback;
import com.zenvalin.core.WifiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiSettingsManager {
    /**
     * Receives the loaded models, and also the outcome of updateWifiSettings through onError; it
     * may be null, in which case every result is dropped.
     */
    public ListCallback listener;

    private String sessionId;
    private String userId;
    /**
     * The main server is used only for the first request; each camera-specific request goes to
     * globalIp and httpsPort instead.
     */
    private String serverHost;
    private String serverPort;
    private Context context;
    /**
     * ssid, band and encryption are scratch fields overwritten each time a WifiNetwork is built,
     * so after a run they hold the values of the last network built.
     */
    private String ssid;
    private String band;
    private String encryption;
    /**
     * These fixed choice lists are filled by start; encryptions.get(0) is "None", which
     * updateWifiSettings compares against.
     */
    private List<String> bands;
    private List<String> encryptions;
    /**
     * Null from start until fetchAvailableNetworks creates it; camera-reported entries or scanned
     * entries are then appended.
     */
    private List<WifiNetwork> networks;
    private boolean wirelessEnabled;
    private WifiNetwork currentNetwork;
    private String cameraId;
    /**
     * Filled from the ServerInfo reply; every request after the first one targets this host and
     * port.
     */
    private String globalIp;
    private String httpsPort;
    /**
     * Holds only the most recently created request, since each step overwrites it.
     */
    private HttpRequest serverTask;
    /**
     * Rebuilt on each scan, with one entry per scan result whose SSID is not null.
     */
    private ArrayList<NetworkEntry> scannedNetworks;
    /**
     * Checked before each request is created; start and updateWifiSettings reset it to false.
     */
    private boolean cancelled;

    /**
     * Stores the session details only; no request is made until start or updateWifiSettings is
     * called.
     */
    public WifiSettingsManager(Context context, String sessionId, String userId, String serverHost,
                               String serverPort, ListCallback listener) {
        this.context = context;
        this.sessionId = sessionId;
        this.userId = userId;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.ssid = "";
        this.encryption = "";
        this.band = "";
        this.listener = listener;
    }

    /**
     * Sends every model field as it stands at call time, so after an early failure networks and
     * currentNetwork may still be null and wirelessEnabled false, as start left them.
     */
    private void notifyListener(ErrorCode errorCode) {
        // return models as result
        if (this.listener != null)
            this.listener.onModelsLoaded(errorCode, this.bands, this.encryptions, this.networks, this.wirelessEnabled, this.currentNetwork);
    }

    /**
     * First step of the chain: asks the main server which server handles this camera, and on
     * success hands over to fetchAvailableNetworks.
     */
    private void fetchVideoServers() {

        Log.i(WifiSettingsManager.class.getSimpleName(), "get Video Servers START");

        try {

            HashMap<String, String> input = new HashMap<>();
            input.put("user_id", this.userId);
            input.put("session_id", this.sessionId);
            input.put("camera_id", this.cameraId);

            // When cancelled, no request is built and the listener gets
            // ERROR_CANCELLING_WIFI_SETTINGS_TASK instead.
            if (!this.cancelled) {
                this.serverTask = new HttpRequest(new HttpRequest.HttpRequestCallback() {

                    @Override
                    public void onSuccess(ApiResult result) {

                        // A null result produces an error only while not cancelled; when
                        // cancelled, the listener hears nothing from this step.
                        if (result != null) {
                            if (result.asNode().findChild("ServerInfo")
                                    != null) {
                                globalIp = result.asNode().findChild("ServerInfo").getChildValue("GlobalIp");
                                httpsPort = result.asNode().findChild("ServerInfo").getChildValue("HttpsPort");

                                Log.i(WifiSettingsManager.class.getSimpleName(), "getVideoServers RESOLVED");
                                // The next step starts only after both values are stored, because
                                // fetchAvailableNetworks sends its request to globalIp and
                                // httpsPort.
                                fetchAvailableNetworks();
                            } else
                                notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                        } else if (!cancelled)
                            notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }

                    @Override
                    public void onError() {
                        notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }
                }, this.serverHost, this.serverPort, "api/camera/", "getCameraServer", input);
            } else notifyListener(ErrorCode.ERROR_CANCELLING_WIFI_SETTINGS_TASK);
        } catch (Exception e) {
            // Any exception while building the request, including a failure inside HttpRequest's
            // constructor, is reported as a retrieval error rather than thrown to the caller.
            notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
        }

        Log.i(WifiSettingsManager.class.getSimpleName(), "get Video Servers END");
    }

    // Maps the key length to the key type code expected by the camera API
    private String keyTypeForLength(String key) {
        // Picks the code from the trimmed key length alone; for example, a 10-character key gives
        // "1" and a 26-character key gives "2".
        switch (key.length()) {
            case 5:
                return "4";
            case 16:
                return "6";
            case 10:
                return "1";
            case 26:
                return "2";
            case 13:
                return "5";
            case 32:
                return "3";
            default:
                // Any other length is sent as the length itself, so a 12-character key gives "12".
                return String.valueOf(key.length());
        }
    }

    private void fetchAvailableNetworks() {

        Log.i(WifiSettingsManager.class.getSimpleName(), "get Video Available Networks START");

        try {
            // A fresh list is made on each run; both the loop below and scanWifiNetworks append to
            // it.
            networks = new ArrayList<WifiNetwork>();

            HashMap<String, String> input = new HashMap<>();
            input.put("user_id", this.userId);
            input.put("session_id", this.sessionId);
            input.put("camera_id", this.cameraId);

            if (!this.cancelled) {
                this.serverTask = new HttpRequest(new HttpRequest.HttpRequestCallback() {

                    @Override
                    public void onSuccess(ApiResult result) {

                        if (result != null) {
                            if (result.asNode().findChild("WirelessNetworks")
                                    != null) {
                                if (result.asNode().findChild("WirelessNetworks").findChildren("WirelessInfo") != null) {
                                    // Each WirelessInfo child becomes one WifiNetwork, in reply
                                    // order, built from its SSID, Band and Encryption values.
                                    for (XmlNode node :
                                            result.asNode().findChild("WirelessNetworks").findChildren("WirelessInfo")) {
                                        ssid = node.getChildValue("SSID");
                                        band = node.getChildValue("Band");
                                        encryption = node.getChildValue("Encryption");
                                        networks.add(new WifiNetwork(ssid, band, encryption));
                                    }

                                    // An empty list, a missing WirelessNetworks node or missing
                                    // WirelessInfo children all fall back to the phone's own scan
                                    // before the wireless check.
                                    if (networks.size() == 0) loadScannedNetworks();
                                    else {
                                        Log.i(WifiSettingsManager.class.getSimpleName(), "getAvailableNetworksFromCamera RESOLVED");
                                        checkWirelessEnabled();
                                    }
                                } else {
                                    loadScannedNetworks();
                                }
                            } else {
                                loadScannedNetworks();
                            }
                        } else if (!cancelled) {
                            loadScannedNetworks();
                        }
                    }

                    @Override
                    public void onError() {
                        // A transport error ends the chain here with an error; only a reply
                        // without networks leads to the scan fallback.
                        notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }
                }, this.globalIp, this.httpsPort, "api/camera/", "getAvailableNetworks", input);
            } else notifyListener(ErrorCode.ERROR_CANCELLING_WIFI_SETTINGS_TASK);
        } catch (Exception e) {
            notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
        }

        Log.i(WifiSettingsManager.class.getSimpleName(), "get Video Available Networks END");
    }

    private void checkWirelessEnabled() {

        Log.i(WifiSettingsManager.class.getSimpleName(), "IsWirelessEnabled START");
        try {
            // Reset before the reply arrives, so a failed check leaves the listener seeing
            // wireless as disabled.
            wirelessEnabled = false;

            HashMap<String, String> input = new HashMap<>();
            input.put("user_id", this.userId);
            input.put("session_id", this.sessionId);
            input.put("camera_id", this.cameraId);

            if (!this.cancelled) {
                this.serverTask = new HttpRequest(new HttpRequest.HttpRequestCallback() {

                    @Override
                    public void onSuccess(ApiResult result) {

                        if (result != null) {
                            if (result.asNode().getChildValue("IsWirelessEnabled")
                                    != null) {
                                // Only the exact, case-sensitive value "yes" counts as enabled;
                                // any other value takes the disabled branch.
                                wirelessEnabled = result.asNode().getChildValue("IsWirelessEnabled").toString().equals("yes");
                                if (wirelessEnabled) {
                                    Log.i(WifiSettingsManager.class.getSimpleName(), "isWirelessEnabledOnCamera RESOLVED -> Wifi on");
                                    fetchCurrentNetwork();
                                } else {
                                    Log.i(WifiSettingsManager.class.getSimpleName(), "isWirelessEnabledOnCamera RESOLVED -> Wifi off");
                                    // Disabled wireless still counts as success, and the listener
                                    // then gets currentNetwork as null.
                                    notifyListener(ErrorCode.SUCCESSFUL_TASK);
                                }
                            } else
                                notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                        } else if (!cancelled)
                            notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }

                    @Override
                    public void onError() {
                        notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }
                }, this.globalIp, this.httpsPort, "api/camera/", "isWirelessEnabled", input);
            } else notifyListener(ErrorCode.ERROR_CANCELLING_WIFI_SETTINGS_TASK);
        } catch (Exception e) {
            notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
        }

        Log.i(WifiSettingsManager.class.getSimpleName(), "IsWirelessEnabled END");
    }


    private void loadScannedNetworks() {
        // Uses the phone's own connection state: a scan is read only when the phone is on Wi-Fi,
        // otherwise the chain goes straight to the wireless check with networks left empty.
        ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected()) {
            scanWifiNetworks();
        } else checkWirelessEnabled();
    }

    // Reads the scan results, retrying every 3 seconds while none are available
    private void scanWifiNetworks() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        final Handler handler = new Handler();
        scannedNetworks = new ArrayList<>();
        final WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        final String currentSSID = wifiManager.getConnectionInfo().getSSID();

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults == null) {
                    // getScanResults returned null, so the same Runnable is posted again to retry
                    // after 3000 ms, and the chain waits until results arrive.
                    handler.postDelayed(this, 3000);
                } else {
                    // Drops any pending retry of this Runnable so that it runs only once more per
                    // delivered result.
                    handler.removeCallbacks(this);
                    if (scanResults.size() > 0) {
                        for (ScanResult network : scanResults) {
                            if (network.SSID != null) {
                                // The frequency is turned into a channel number and stored as a
                                // string; it is not passed on into the WifiNetwork built below.
                                NetworkEntry newNetwork = new NetworkEntry(network.SSID, network.BSSID, encryptionFromCapabilities(network.capabilities), String.valueOf(channelFromFrequency(network.frequency)));
                                scannedNetworks.add(newNetwork);
                            }
                        }
                    }
                    for (int i = 0; i < scannedNetworks.size(); i++) {
                        ssid = scannedNetworks.get(i).ssid;
                        // Scan results carry no band value here, so each scanned network is
                        // reported with an empty band.
                        band = "";
                        encryption = scannedNetworks.get(i).encryption;
                        networks.add(new WifiNetwork(ssid, band, encryption));
                    }
                    // Called only once results are non-null, so the wireless check waits through
                    // every retry.
                    checkWirelessEnabled();
                }
            }
        };

        // The first attempt runs at once on the calling thread; only the retries go through the
        // handler.
        r.run();
    }


    public int channelFromFrequency(int frequency) {

        // Frequencies at or below 2412, including 0 or negative values, keep channel 1.
        int channel = 1;

        if (frequency > 2412) {
            // Each range is the 5-unit step ending at a channel's value, so 2437 gives 6 and 2415
            // rounds up to 2.
            if (2412 < frequency && frequency <= 2417) {
                channel = 2;
            } else if (2417 < frequency && frequency <= 2422) {
                channel = 3;
            } else if (2422 < frequency && frequency <= 2427) {
                channel = 4;
            } else if (2427 < frequency && frequency <= 2432) {
                channel = 5;
            } else if (2432 < frequency && frequency <= 2437) {
                channel = 6;
            } else if (2437 < frequency && frequency <= 2442) {
                channel = 7;
            } else if (2442 < frequency && frequency <= 2447) {
                channel = 8;
            } else if (2447 < frequency && frequency <= 2452) {
                channel = 9;
            } else if (2452 < frequency && frequency <= 2457) {
                channel = 10;
            } else if (2457 < frequency && frequency <= 2462) {
                channel = 11;
            } else if (2462 < frequency && frequency <= 2467) {
                channel = 12;
            } else if (2467 < frequency && frequency <= 2472) {
                channel = 13;
            } else if (2472 < frequency && frequency <= 2484) {
                // Every frequency above 2472 gives 14, including 5 GHz values such as 5180.
                channel = 14;
            } else if (frequency > 2484) {
                channel = 14;
            }
        }

        return channel;
    }

    /**
     * Last step when wireless is enabled: reads the camera's current network into currentNetwork
     * and reports success.
     */
    public void fetchCurrentNetwork() {

        Log.i(WifiSettingsManager.class.getSimpleName(), "getCurrentWifiNetworkFromCamera START");

        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("user_id", this.userId);
            input.put("session_id", this.sessionId);
            input.put("camera_id", this.cameraId);

            if (!this.cancelled) {
                this.serverTask = new HttpRequest(new HttpRequest.HttpRequestCallback() {

                    @Override
                    public void onSuccess(ApiResult result) {

                        if (result != null) {
                            if (result.asNode().findChild("WirelessInfo")
                                    != null) {
                                ssid = result.asNode().findChild("WirelessInfo").getChildValue("SSID");
                                band = result.asNode().findChild("WirelessInfo").getChildValue("Band");
                                encryption = result.asNode().findChild("WirelessInfo").getChildValue("Encryption");
                                // The network comes from the single WirelessInfo child of the
                                // reply; a reply without it is reported as a retrieval error
                                // instead.
                                currentNetwork = new WifiNetwork(ssid, band, encryption);

                                Log.i(WifiSettingsManager.class.getSimpleName(), "getCurrentWifiNetworkFromCamera RESOLVED");
                                notifyListener(ErrorCode.SUCCESSFUL_TASK);
                            } else
                                notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                        } else if (!cancelled) notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }

                    @Override
                    public void onError() {
                        notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
                    }
                }, this.globalIp, this.httpsPort, "api/camera/", "getWirelessInfo", input);
            } else notifyListener(ErrorCode.ERROR_CANCELLING_WIFI_SETTINGS_TASK);
        } catch (Exception e) {
            notifyListener(ErrorCode.ERROR_RETRIEVING_WIFI_SETTINGS);
        }

        Log.i(WifiSettingsManager.class.getSimpleName(), "getCurrentWifiNetworkFromCamera END");
    }

    /**
     * Must be called to begin a load: it resets the cancel flag, the choice lists and the result
     * models, then starts the request chain.
     */
    public void start(String cameraId) {
        this.cancelled = false;
        this.cameraId = cameraId;
        this.bands = new ArrayList<>();
        this.bands.add("B");
        this.bands.add("Bgn");
        this.bands.add("G");

        this.encryptions = new ArrayList<>();
        this.encryptions.add("None");
        this.encryptions.add("WEP");
        this.encryptions.add("WPA");
        this.encryptions.add("WPA2");

        // Null until fetchAvailableNetworks creates the list, so a failure in the first step
        // reports networks as null.
        this.networks = null;
        this.wirelessEnabled = false;
        this.currentNetwork = null;

        fetchVideoServers();
    }

    /**
     * Sends new settings to the camera, relying on globalIp, httpsPort and encryptions that an
     * earlier start set up.
     */
    public void updateWifiSettings(String cameraId, String ssid, String band, String encryption, String password) {

        try {
            this.cancelled = false;
            this.cameraId = cameraId;
            HashMap<String, String> input = new HashMap<>();
            input.put("user_id", this.userId);
            input.put("session_id", this.sessionId);
            input.put("camera_id", this.cameraId);
            // The text values are trimmed before sending; a null ssid, band, encryption or
            // password throws here and is reported through the catch below.
            input.put("ssid", ssid.trim());
            input.put("band", band.trim());
            input.put("encryption", encryption.trim());
            // The password is sent untrimmed, and only when the chosen encryption is not "None".
            if (!encryption.equals(this.encryptions.get(0))) input.put("password", password);
            // key_type is always sent and is based on the trimmed password, even when no password
            // is sent.
            input.put("key_type", keyTypeForLength(password.trim()));

            this.serverTask = new HttpRequest(new HttpRequest.HttpRequestCallback() {

                @Override
                public void onSuccess(ApiResult result) {

                    if (result != null) {

                        // Success is reported through onError, carrying SUCCESSFUL_TASK, rather
                        // than through onModelsLoaded.
                        if (listener != null) listener.onError(ErrorCode.SUCCESSFUL_TASK);
                    } else if (!cancelled && listener != null) listener.onError(ErrorCode.ERROR_UPDATING_WIFI_SETTINGS);
                }

                @Override
                public void onError() {
                    if (listener != null) listener.onError(ErrorCode.ERROR_UPDATING_WIFI_SETTINGS);
                }
            }, this.globalIp, this.httpsPort, "api/camera/", "enableWirelessFunctionality", input, 1200000);
        } catch (Exception e) {
            if (listener != null) listener.onError(ErrorCode.ERROR_UPDATING_WIFI_SETTINGS);
        }

    }

    /**
     * Maps a scan capabilities string to one of the names in the encryptions list, and returns
     * "WPA2" when no checked token is found.
     */
    public String encryptionFromCapabilities(String capabilities) {

        String encryptionType = "WPA2";

        // WPA2 must be tested before WPA because "WPA" also matches inside "WPA2"; for example,
        // "[WPA-PSK-TKIP][ESS]" gives "WPA", and "[ESS]" alone gives "None".
        if (capabilities.contains("WPA2")) {

            encryptionType = "WPA2";
        } else if (capabilities.contains("WPA")) {

            encryptionType = "WPA";
        } else if (capabilities.contains("WEP")) {

            encryptionType = "WEP";
        } else if (capabilities.contains("ESS")) {

            encryptionType = "None";
        }

        return encryptionType;
    }

    /**
     * One scan result kept for building networks; as an inner class, each instance holds a
     * reference to its WifiSettingsManager.
     */
    public class NetworkEntry {
        public String ssid;
        public String bssid;
        public String encryption;
        public String channel;

        public NetworkEntry(String ssid, String bssid, String encryption, String channel) {
            this.encryption = encryption;
            this.channel = channel;
            this.ssid = ssid;
            this.bssid = bssid;
        }


    }
}
