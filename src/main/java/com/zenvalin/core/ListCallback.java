package com.zenvalin.core;

import java.util.List;

/**
 * Receives the results of the wifi settings lookup and update started by SnifferClient.
 */
public interface ListCallback {
    /**
     * Returns the lists of camera brands and camera models
     */
    void onModelsLoaded(ErrorCode error_code, List<String> brands, List<String> deviceBrands, List<WifiNetwork> cameras, boolean hasMoreDevices, WifiNetwork retrievedCamera);
    
    void onError(ErrorCode errorCode);
    
}
