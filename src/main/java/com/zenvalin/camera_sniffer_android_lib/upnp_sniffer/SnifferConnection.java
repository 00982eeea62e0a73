/*
 * Binds the app to BrowserUpnpService and connects its UPnP registry to a DeviceRegistryListener.
 * setListener must run before the service connects, because onServiceConnected hands the listener
 * to a new DeviceRegistryListener at that moment; later changes do not reach it. On connection,
 * devices already in the registry are reported first, then live registry events, then a new search
 * is started. unbind undoes the binding and detaches the registry listener.
 */
package com.zenvalin.camera_sniffer_android_lib.upnp_sniffer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenvalin.core.DeviceInfo;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.registry.RegistryListener;

/**
 * Permet la connexion et le parsing entre le service UPnP et la lib Sniffer
 * 
 */
public class SnifferConnection {

	private Context context;
	private org.teleal.cling.android.AndroidUpnpService binder;
	private DeviceRegistryListener deviceRegistry;
	private boolean connected = false;
	private boolean unbound = true;
	public SnifferListener listener;

	public SnifferConnection(Context ctx) {
		this.context = ctx;
	}
	

	/**
	 * Uses the application context, so the binding is not tied to the calling component;
	 * BIND_AUTO_CREATE starts the service if it is not running.
	 */
	public void bind() {
		context.getApplicationContext().bindService(new Intent(context, BrowserUpnpService.class),
				connection, Context.BIND_AUTO_CREATE);
		unbound = false;
	}
	
	public void setListener(SnifferListener l) {
		listener = l;
	}
	
	public void unbind() {
		// Unbinds at most once per bind.
		if (context != null && connection != null && !unbound) {
			
			context.getApplicationContext().unbindService(connection);
			unbound = true;
		}

		
		// The binder is kept after this, so a later call removes the same listener again.
		if (binder != null) {
			binder.getRegistry().removeListener(deviceRegistry);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			deviceRegistry = new DeviceRegistryListener(listener);
			connected = true;
			binder = (org.teleal.cling.android.AndroidUpnpService) service;
			
			// Replays devices the service already knows before subscribing, so the listener hears
			// of them even if the registry emits no new events; a device may then be reported
			// twice.
			for (Device device : binder.getRegistry().getDevices()) {
				deviceRegistry.handleDevice(device);
			}
			
			// The search runs after the listener is registered so that its responses arrive as
			// registry callbacks.
			binder.getRegistry().addListener( deviceRegistry );
			binder.getControlPoint().search();
		}

		// Detaches the registry listener and drops the binder before telling the app that the
		// service is gone.
		public void onServiceDisconnected(ComponentName className) {
			connected = false;
			binder.getRegistry().removeListener( deviceRegistry );
			binder = null;
			if (listener != null) {
				listener.onServiceDisconnected();
			}
		}
	};

	public interface SnifferListener {
		public void onServiceDisconnected();

		public void onDeviceFound(DeviceInfo d);
	}
}
