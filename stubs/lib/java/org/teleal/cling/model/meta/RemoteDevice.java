// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.model.meta;

/**
 * A device found on the network.
 */
public class RemoteDevice extends Device {

    public RemoteDevice(DeviceDetails details) {
        super(details);
    }
}
