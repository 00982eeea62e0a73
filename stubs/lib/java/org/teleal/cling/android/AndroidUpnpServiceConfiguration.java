// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import org.teleal.cling.binding.xml.DeviceDescriptorBinder;

/**
 * Settings of the UPnP service on Android, bound to the Wi-Fi interface.
 */
public class AndroidUpnpServiceConfiguration {

    protected final WifiManager wifiManager;

    private final DeviceDescriptorBinder deviceDescriptorBinderUDA10;

    public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        this.deviceDescriptorBinderUDA10 = new DeviceDescriptorBinder() { };
    }

    public DeviceDescriptorBinder getDeviceDescriptorBinderUDA10() {
        return deviceDescriptorBinderUDA10;
    }
}
