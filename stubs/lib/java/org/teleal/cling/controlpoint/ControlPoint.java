// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.controlpoint;

/**
 * Starts searches for UPnP devices.
 */
public interface ControlPoint {

    /**
     * Searches for all devices.
     */
    void search();
}
