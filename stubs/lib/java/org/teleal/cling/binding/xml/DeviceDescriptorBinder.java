// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.binding.xml;

/**
 * Reads and writes UPnP device descriptors; the app calls none of its members.
 */
public interface DeviceDescriptorBinder {
}
