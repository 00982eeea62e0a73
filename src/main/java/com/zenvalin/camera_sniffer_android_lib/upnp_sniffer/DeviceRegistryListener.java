/*
 * Turns UPnP registry events into DeviceInfo records for a SnifferListener. Each registry callback
 * passes its device to handleDevice. handleDevice reads the manufacturer, model and base URL and
 * reduces the URL to a host. It takes the MAC address from the serial number, or else from the
 * system ARP table by host. It normalises the MAC to colon form and then reports the device.
 * Devices missing required details or any MAC are dropped without reaching the listener.
 */
package com.zenvalin.camera_sniffer_android_lib.upnp_sniffer;

import android.util.Log;

import com.zenvalin.core.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

/**
 * Listener utilisé pour détecter les périphériques UPnP
 * 
 */
public class DeviceRegistryListener extends org.teleal.cling.registry.DefaultRegistryListener {

	public static String panaVendor = "Pana";
	public static String defaultVendor = "General";
	/**
	 * Receives each accepted device; when null, devices are still parsed but nothing is reported.
	 */
	public SnifferConnection.SnifferListener listener;

	public DeviceRegistryListener(SnifferConnection.SnifferListener l) {
		this.listener = l;
	}
	
	/**
	 * Wraps a Cling device so that equality and hashing follow the wrapped device; handleDevice
	 * uses it only to reach the device's details.
	 */
	public class DeviceHolder {
		
		public Device device;
		
		public DeviceHolder(final Device _device) {
			device = _device;
		}
		
	    @Override
	    public boolean equals(final Object o) {
	        if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;
	        
	        final DeviceHolder that = (DeviceHolder) o;
	        return device.equals(that.device);
	    }
	    
	    @Override
	    public int hashCode() {
	        return device.hashCode();
	    }
	    
	    @Override
	    public String toString() {
	        // Falls back to getDisplayString() when there are no details or no friendly name. Devices that are not fully hydrated get a
	        // trailing " *".
	        String name = (device.getDetails() != null && device.getDetails().getFriendlyName() != null)
	                ? device.getDetails().getFriendlyName()
	                : device.getDisplayString();
	        if (!device.isFullyHydrated()) name = name + " *";
	        return name;
	    }
	}
	
	/**
	 * Scans /proc/net/arp line by line for a row whose first column equals the given address and
	 * returns its fourth column. Returns null for a null address, when no row matches, when the
	 * value is not six colon-separated pairs, or when reading fails.
	 */
	public String lookupMacAddress(String ipAddress) {
		String macAddress = null;
		
        	if(ipAddress != null){
        		BufferedReader br = null;
        		try
        		{
        			br = new BufferedReader(new FileReader("/proc/net/arp"));
        			String line;
        			while ((line = br.readLine()) != null)
        			{
					// Columns are separated by runs of spaces, so a row "host 0x1 0x2
					// aa:bb:cc:dd:ee:ff ..." yields the address at index 0 and the MAC at index 3.
					String[] splitted = line.split(" +");
					if ((splitted != null) && (splitted.length >= 4) && ipAddress.equals(splitted[0])) {
						String foundMac = splitted[3];
						br.close();
						// only the first entry for this address is considered
						if (foundMac.matches("..:..:..:..:..:..")) {
							macAddress = foundMac;
						}
						break;
					}
        			}
        		}catch(Exception e){
        			// Read errors are only printed; the method then returns whatever was found so
        			// far, normally null.
        			e.printStackTrace();
        		}
			finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        	}
	    return macAddress;
	}
	/**
	 * Inserts a colon after every two characters except the last pair, e.g. "a1b2c3d4e5f6" gives
	 * "a1", "b2" … "f6" joined as "a1:b2:c3:d4:e5:f6"; the caller only passes even-length strings.
	 */
	private String formatMacAddress(String macAddress){
		String formatedMac = new String();
		int index = 0;
		for(int i =2 ; i < macAddress.length()+2 ; i=i+2){
			formatedMac = formatedMac + macAddress.substring(index,i);
			if(i<macAddress.length()){
				formatedMac = formatedMac + ":";
			}
			index = index+2;
		}
		return formatedMac;
	}

	/**
	 * Converts one Cling device into a DeviceInfo and hands it to the listener. It is called from
	 * every registry callback, and from SnifferConnection for devices already known when the
	 * service connects.
	 */
	public void handleDevice(final Device device) {
		final DeviceHolder deviceHolder = new DeviceHolder(device);
		
		// Manufacturer, base URL, model name and model number must all be present, or the device
		// is ignored silently.
		if (deviceHolder == null || 
				deviceHolder.device.getDetails() == null || deviceHolder.device.getDetails().getManufacturerDetails().getManufacturer() == null || deviceHolder.device.getDetails().getBaseURL() == null || deviceHolder.device.getDetails().getManufacturerDetails().getManufacturer() == null ||
				 deviceHolder.device.getDetails().getModelDetails().getModelName() == null || deviceHolder.device.getDetails().getModelDetails().getModelNumber() == null
				) {
			  return; 
		}
		
		String deviceName = deviceHolder.device.getDetails().getManufacturerDetails().getManufacturer().toString();
		String friendlyName = deviceHolder.device.getDetails().getModelDetails().getModelName().toString();
		String deviceId = deviceHolder.device.getDetails().getModelDetails().getModelNumber().toString();
		String ipAddress = deviceHolder.device.getDetails().getBaseURL().toString();
		String macAddress =  deviceHolder.device.getDetails().getSerialNumber();
		String addr = ipAddress.replace("http://", "").replace("/", "").replace(" ", "");

		if (addr.indexOf(":") != -1) {
			addr = addr.substring(0, addr.indexOf(":"));
		}
		
		// The device's serial number is used as its MAC when it has one; only otherwise is the ARP
		// table consulted.
		if(macAddress == null || macAddress.isEmpty()){
			macAddress = this.lookupMacAddress(addr);
		}
		if(macAddress == null || macAddress.equals("")){
			Log.v("BorwserRegistryListener","device discarded: no mac");
		}else if(!deviceName.equals("") && !deviceId.equals("") && !ipAddress.equals("") 
			&&  !macAddress.equals("")){
			if (!ipAddress.startsWith("http")) {
				ipAddress = "http://" + ipAddress;
			}

			// A MAC without colons is reformatted only when its length is even; any exception
			// during formatting leaves the value as it was.
			if (!macAddress.contains(":")){
				try{
					if(macAddress.length() % 2 == 0){
						macAddress = this.formatMacAddress(macAddress);
					}
				}catch(Exception e){

				}
			}

			// DeviceInfo receives the manufacturer, model name, URL and MAC, with an empty last
			// field.
			if (ipAddress != null && !ipAddress.equals("") && listener != null) {
				DeviceInfo cameraDevice = new DeviceInfo(deviceName, friendlyName, ipAddress, macAddress, "");
			       
				listener.onDeviceFound(cameraDevice);
			}
		}
	}

	/**
	 * Every overridden callback except remoteDeviceRemoved ends in handleDevice, so the listener can receive the same device
	 * several times.
	 */
	@Override
	public void deviceAdded(Registry registry, Device device) {
		super.deviceAdded(registry, device);
		handleDevice(device);
	}

	@Override
	public void localDeviceAdded(Registry arg0, LocalDevice arg1) {
		handleDevice(arg1);
	}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry arg0, RemoteDevice arg1) {
		handleDevice(arg1);
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry arg0, RemoteDevice arg1, Exception arg2) {
		handleDevice(arg1);
	}

	@Override
	public void deviceRemoved(Registry arg0, Device arg1) {
		super.deviceRemoved(arg0, arg1);
		handleDevice(arg1);
	}

	@Override
	public void remoteDeviceAdded(Registry arg0, RemoteDevice arg1) {
                super.remoteDeviceAdded(arg0, arg1);
		handleDevice(arg1);
	}

	@Override
	public void remoteDeviceUpdated(Registry arg0, RemoteDevice arg1) {
		handleDevice(arg1);
	}

	@Override
	public void remoteDeviceRemoved(Registry arg0, RemoteDevice arg1) {
	}
}
