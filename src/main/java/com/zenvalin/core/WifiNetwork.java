package com.zenvalin.core;

/**
 * A wireless network as listed by the camera or by the phone's own scan.
 */
public class WifiNetwork {

    private String ssid;
    private String band;
    private String encryption;

    public WifiNetwork(String ssid, String band, String encryption) {
        this.ssid = ssid;
        this.band = band;
        this.encryption = encryption;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBand() {
        return band;
    }

    public String getEncryption() {
        return encryption;
    }
}
