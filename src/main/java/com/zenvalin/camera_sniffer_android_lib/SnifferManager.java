/*
 * Finds cameras on the local network and reports each supported one to a CameraCallback. start
 * checks Wi-Fi, then loadSupportedModels fetches the supported-model table into the shared
 * CameraCache once and calls itself again, and that second call starts a UPnP sniffer and a UDP
 * sniffer for Panasonic devices. Both sniffers pass found devices to handleDetected, which swaps
 * the reported brand and model for cached display values and sends each new device, deduplicated
 * by MAC address, to the listener. Failures reach onCameraFound with a null device and an error
 * code, and stop shuts both sniffers down.
 */
package com.zenvalin.camera_sniffer_android_lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvalin.core.BrandNames;
import com.zenvalin.core.CameraCallback;
import com.zenvalin.core.DeviceInfo;
import com.zenvalin.core.ErrorCode;
import com.zenvalin.camera_sniffer_android_lib.exception.CameraException;
import com.zenvalin.camera_sniffer_android_lib.udp.UdpMessenger;
import com.zenvalin.camera_sniffer_android_lib.udp.StringListMessenger;
import com.zenvalin.camera_sniffer_android_lib.network.request.HttpRequest;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.ApiResult;
import com.zenvalin.camera_sniffer_android_lib.network.utilities.XmlNode;
import com.zenvalin.camera_sniffer_android_lib.upnp_sniffer.SnifferConnection;

import java.util.HashMap;

/**
 * Starts and stops different brand sniffers.
 */
public class SnifferManager {

    private SnifferConnection upnpSniffer;

    private StringListMessenger pannasonicSniffer;

    private Context context;

    /**
     * Read by the Panasonic loop on its own thread; volatile so that the write made in stop is
     * seen there.
     */
    private volatile boolean running = true;

    private Thread sniffThread;

    /**
     * Keyed by normalized MAC (lowercase, no separators) and used only to skip devices already
     * reported by this manager.
     */
    private HashMap<String, DeviceInfo> detectedCameras;

    public CameraCallback listener;

    private final String userId;
    private final String sessionId;
    private final String serverHost;
    private final String serverKey;

    /**
     * Static, so the value passed to the latest start call applies to every SnifferManager
     * instance.
     */
    private static boolean strictBrandFilter = false;

    private CameraCache cache;

    public SnifferManager(Context context, String userId, String sessionId, String serverHost, String serverKey){
        this.userId = userId;
        this.sessionId = sessionId;
        this.serverHost = serverHost;
        this.serverKey = serverKey;

        this.detectedCameras = new HashMap<String, DeviceInfo>();

        this.context = context;

        this.cache = CameraCache.getInstance();
    }

    /**
     * Devices missing from the cache, or cached with type UNKNOWN, are only logged as warnings and
     * never reach the listener.
     */
    private void handleDetected(DeviceInfo camera) {
        try {
            retrieveModelInfo(camera);
            if (camera.type.equals(CameraType.UNKNOWN)) {
                throw new CameraException(camera.brand, camera.model);
            }
            addDetectedCamera(camera);
        } catch(CameraException ce) {
            Log.w("CameraSniffer", String.format("onCameraDetected: Unsupported device found! %s - %s (%s)", camera.brand, camera.model, camera.type));
        }

    }

    private void addDetectedCamera(DeviceInfo camera) {
        try {
            // With the strict filter on, only devices whose display model contains the K-E brand
            // string pass; a model "K-E Cam" passes, "M1065" is dropped.
            if(!strictBrandFilter || camera.model.contains(BrandNames.KE_BRAND)) {
                String macAddress = MacAddressUtils.normalizeMac(camera.macAddress);
                // Deduplication uses the normalized MAC, so "00:11:22:33:44:55" and
                // "00-11-22-33-44-55" count as the same device.
                if(!detectedCameras.containsKey(macAddress)){
                    this.detectedCameras.put(macAddress, camera);
                    // The device is stored first, then its MAC is rewritten to upper-case dash
                    // form: 001122334455 becomes 00-11-22-33-44-55.
                    camera.macAddress = MacAddressUtils.formatMac(macAddress);
                    if(camera.port == null || camera.port.isEmpty()){
                        // Take the port from the host address when none was given
                        String host = camera.host.replace("http://", "");
                        if(host.contains(":")){
                            int colon = host.lastIndexOf(":");
                            camera.port = host.substring(host.lastIndexOf(":") + 1,host.length()).replace("/", "");
                            camera.host = host.substring(0,colon);
                        }
                    }
                    if (this.listener != null) {
                        Log.d(SnifferManager.class.getSimpleName(), String.format("Camera found %s", camera.brand + ":" + camera.model));
                        this.listener.onCameraFound(camera, ErrorCode.SUCCESSFUL_TASK);
                    }
                }
            }
        } catch(Exception e){
            Log.e("CameraSniffer", "Something wrong happened adding a camera device");
        }
    }

    /**
     * Returns false when the Wi-Fi network info is missing or any call throws.
     */
    private boolean isWifiConnected() {
        try {
            NetworkInfo wifiInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo.isConnected();
        } catch(Exception e) {
            Log.e("CameraWizard", "Error when the app is check if there is WiFi connection");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs the cache loaded first, because every detection goes through retrieveModelInfo, which
     * throws IllegalStateException otherwise.
     */
    public void startSniffers(){
        upnpSniffer = new SnifferConnection(context);
        upnpSniffer.bind();
        upnpSniffer.setListener(new SnifferConnection.SnifferListener() {
            @Override
            public void onServiceDisconnected() {
                Log.d("CameraSniffer", "Error initiate PnPSniffer");
                if (listener != null) {
                    listener.onCameraFound(null, ErrorCode.ERROR_STARTING_SNIFFER);
                }
            }
            @Override
            public void onDeviceFound(DeviceInfo camera) {
                handleDetected(camera);
            }
        });

        running = true;
        pannasonicSniffer = new StringListMessenger(context,"panasonic_sniffer", 10669);
        pannasonicSniffer.setListener(new UdpMessenger.MessengerListener() {
            @Override
            public void onDeviceFound(DeviceInfo camera) {
                handleDetected(camera);
            }
            @Override
            public void onFailure() {
                Log.d("CameraSniffer", "On error on Panasonic Sniffer");
                if (listener != null) {
                    listener.onCameraFound(null, ErrorCode.ERROR_STARTING_SNIFFER);
                }
            }
        });
        // Each pass sends "hello" and then calls startListening, repeating until running is false;
        // any exception ends the thread.
        sniffThread = new Thread(){
            @Override
            public void run(){
                try{
                    while(running){
                        pannasonicSniffer.send("hello");
                        pannasonicSniffer.startListening();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Log.d("CameraSniffer", "On error on Panasonic Sniffer");
                }
            }
        };
        sniffThread.start();
    }

    /**
     * Looks up the reported brand and model without regard to case and overwrites them with the
     * cached display brand, display model and API type; a cache miss throws CameraException.
     */
    public void retrieveModelInfo(DeviceInfo data) throws CameraException {
        if(!cache.isInitialized()) {
            throw new IllegalStateException("Cache not initialized!");
        }

        ModelKey key = new ModelKey(data.brand, data.model);
        CachedCamera camera = cache.getCamera(key);

        if(camera == null) {
            throw new CameraException(data.brand, data.model);
        }

        Log.i("CameraSniffer", String.format("retrieveModelInfo: CacheHit for model %s - %s!", key.brand, key.model));
        data.model = camera.model;
        data.brand = camera.brand;
        data.type = camera.type;
    }

    public void setListener(CameraCallback listener){
        this.listener = listener;
    }

    /**
     * Initiates the camera sniffing.
     */
    public void start(boolean strict){
        strictBrandFilter = strict;
        // Without Wi-Fi nothing is loaded or started; the listener, if set, gets NO_WIFI.
        if(isWifiConnected()){
            loadSupportedModels();
        }else{
            if(listener != null){
                listener.onCameraFound(null, ErrorCode.NO_WIFI);
            }
        }
    }

    /**
     * Loads the currently supported models from the server.
     */
    public void loadSupportedModels() {
        // The second call after a successful load lands here, because the cache is then marked
        // initialized.
        if(cache.isInitialized()) {
            startSniffers();
        } else {
            HashMap<String, String> mParameters = new HashMap<String, String>();
            mParameters.put("user_id", userId);
            mParameters.put("session_id", sessionId);
            new HttpRequest(new HttpRequest.HttpRequestCallback() {

                @Override
                public void onError() {
                    Log.e("CameraSniffer", "retrieveSupportedCameraModels: error connecting to the server");
                    listener.onCameraFound(null, ErrorCode.ERROR_CAMERA_LOOKUP_UNREACHABLE);
                }

                @Override
                public void onSuccess(ApiResult result) {
                    // A missing result, node or Models element is reported like an unreachable
                    // server and leaves the cache uninitialized, so a later start sends the
                    // request again.
                    if (result == null  || result.asNode() == null || result.findChild("Models") == null) {
                        // Something strange happened
                        Log.e("CameraSniffer", String.format("retrieveSupportedCameraModels: wrong response %s",result));
                        listener.onCameraFound(null, ErrorCode.ERROR_CAMERA_LOOKUP_UNREACHABLE);
                    } else {
                        XmlNode listModels = result.findChild("Models");
                        for(XmlNode brand : listModels.findChildren("DeviceBrand")) {
                            for(XmlNode camera : brand.findChildren("Camera")) {

                                String deviceBrand = camera.getChildValue("DeviceBrand");
                                String deviceModel = camera.getChildValue("DeviceModel");
                                String displayBrand = camera.getChildValue("DisplayBrand");
                                String displayModel = camera.getChildValue("DisplayModel");
                                String apiType = camera.getChildValue("ApiType");

                                // Keyed by device-reported names but holding display names, so
                                // retrieveModelInfo can turn what a device reports into what the
                                // user sees.
                                ModelKey key = new ModelKey(deviceBrand, deviceModel);
                                // An unrecognised ApiType becomes UNKNOWN; such models are cached,
                                // but handleDetected rejects them.
                                CachedCamera cameraModel = new CachedCamera(displayBrand, displayModel, CameraType.fromName(apiType));

                                CameraCache.getInstance().putCamera(key, cameraModel);
                            }
                        }
                        // Marking must come before the recursive call; otherwise
                        // loadSupportedModels would request the table again instead of starting
                        // the sniffers.
                        cache.markInitialized();
                        loadSupportedModels();
                    }
                }
            }, serverHost, serverKey, "api/camera/", "getSupportedCameraModels", mParameters);
        }
    }

    /**
     * Each step checks for null, so calling stop before startSniffers does nothing.
     */
    public void stop() {
        if(upnpSniffer != null){
            upnpSniffer.unbind();
        }
        if(sniffThread != null){
            // Lets the sniff loop exit after its current pass.
            running = false;
        }
        if(pannasonicSniffer != null){
            pannasonicSniffer.stopListening();
        }
    }

}
