// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.model.meta;

/**
 * A device served by this process.
 */
public class LocalDevice extends Device {

    public LocalDevice(DeviceDetails details) {
        super(details);
    }
}
