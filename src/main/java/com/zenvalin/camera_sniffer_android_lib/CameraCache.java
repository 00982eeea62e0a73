/*
 * Holds one process-wide table of supported camera models, filled once from the server and then
 * read while devices are detected. putCamera stores each entry under its device key and also lists
 * the entry's display model under its display brand. getCamera answers lookups by key, while
 * modelsByBrand gives the models per brand. Loaders call markInitialized when done, and readers
 * check isInitialized first.
 */
package com.zenvalin.camera_sniffer_android_lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs a caching operation. Simple cache implementation, along with appropriate locking
 * to grab Camera models.
 */
public class CameraCache {

    /**
     * Created eagerly when the class loads, so getInstance returns this same object every time.
     */
    private static CameraCache instance = new CameraCache();

    Map<String, List<String>> modelsByBrand = new HashMap<String, List<String>>();

    /**
     * Keys hold device-reported brand and model and compare case-insensitively through ModelKey;
     * values hold display names.
     */
    private volatile Map<ModelKey, CachedCamera> cameras =  new HashMap<ModelKey, CachedCamera>();

    private volatile boolean initialized = false;


    private CameraCache() { }

    public static synchronized CameraCache getInstance() {
        return instance;
    }

    /**
     * Scans every cached entry and returns the first whose type and display model match exactly,
     * case included, or null when none does.
     */
    public synchronized CachedCamera findByTypeAndModel(CameraType type, String modelName) {
        for (CachedCamera camera : cameras.values()) {
            if(camera.type.equals(type) && camera.model.equals(modelName)) {
                return camera;
            }
        }

        return null;
    }

    public synchronized CachedCamera getCamera(ModelKey key) {
        return cameras.get(key);
    }

    public Map<String, List<String>> getModelsByBrand() {
        return modelsByBrand;
    }

    public synchronized void putCamera(ModelKey key, CachedCamera camera) {
        this.cameras.put(key, camera);

        String model = camera.model;
        String brand = camera.brand;

        // Keyed by display brand. A model already listed for the brand is not added again.
        List<String> deviceModels = modelsByBrand.get(brand);

        // The first model seen for a brand starts a new list; the put below stores the list either
        // way.
        if(deviceModels == null) {
            deviceModels = new ArrayList<String>();
        }

        if(!deviceModels.contains(model)) {
            deviceModels.add(model);
        }

        modelsByBrand.put(brand, deviceModels);
    }

    public synchronized void markInitialized() {
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return this.initialized;
    }

}
