package com.zenvalin.core;

/**
 * Api definition for the sniffer
 */
public interface SnifferApi {

    /**
     * Starts to sniff for cameras on the network
     */
    void start();

    /**
     * Begins a camera connection
     * @param cameraInfo device info for the camera
     */
    void connectCamera(DeviceInfo cameraInfo);

    /**
     * Stops the sniffing process
     */
    void stop();

}
