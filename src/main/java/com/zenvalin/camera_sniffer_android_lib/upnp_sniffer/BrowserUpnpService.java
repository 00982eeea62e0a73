/*
 * Android UPnP service that the sniffer binds to; its configuration is the stock Cling Android
 * configuration for the given WifiManager, with the UDA 1.0 device descriptor binder taken
 * unchanged from the superclass.
 */
package com.zenvalin.camera_sniffer_android_lib.upnp_sniffer;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * Service UPnP Android utilisé pour la découverte des périphériques
 * 
 */
public class BrowserUpnpService extends AndroidUpnpServiceImpl {
	
	@Override
	public AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		return new AndroidUpnpServiceConfiguration( wifiManager ) {
			@Override
			public org.teleal.cling.binding.xml.DeviceDescriptorBinder getDeviceDescriptorBinderUDA10() {
				return super.getDeviceDescriptorBinderUDA10();
			}
		};
	}

}
