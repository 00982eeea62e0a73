// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.teleal.cling.model.meta.Device;

/**
 * Keeps the listeners and the known devices. Nothing in the stand-in discovers devices, so the
 * device list stays empty.
 */
public class RegistryImpl implements Registry {

    protected final Set<RegistryListener> registryListeners = new LinkedHashSet<RegistryListener>();
    protected final Set<Device> devices = new LinkedHashSet<Device>();

    @Override
    public synchronized void addListener(RegistryListener listener) {
        registryListeners.add(listener);
    }

    @Override
    public synchronized void removeListener(RegistryListener listener) {
        registryListeners.remove(listener);
    }

    @Override
    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices);
    }
}
