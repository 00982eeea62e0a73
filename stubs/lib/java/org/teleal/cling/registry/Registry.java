// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.registry;

import java.util.Collection;

import org.teleal.cling.model.meta.Device;

/**
 * The devices known to the UPnP service, and the listeners told about them.
 */
public interface Registry {

    void addListener(RegistryListener listener);

    void removeListener(RegistryListener listener);

    Collection<Device> getDevices();
}
