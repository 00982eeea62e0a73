package com.zenvalin.camera_sniffer_android_lib.upnp_sniffer;

import android.net.wifi.WifiManager;

import org.b.a.a.c_2;
import org.b.a.a.d;

/**
 * Service UPnP Android utilisé pour la découverte des périphériques
 * 
 */
public class BrowserUpnpService extends d {
	
	@Override
	public c_2 a(WifiManager wifiManager) {
		return new c_2( wifiManager ) {
			@Override
			public org.b.a.b.b.c_2 a() {
				return super.a();
			}
		};
	}

}
