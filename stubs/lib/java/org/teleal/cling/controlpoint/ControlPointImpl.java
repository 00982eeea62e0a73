// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.controlpoint;

import org.teleal.cling.registry.Registry;

/**
 * The control point of the stand-in service. It has no network transport, so a search sends
 * nothing and the registry stays as it is.
 */
public class ControlPointImpl implements ControlPoint {

    protected final Registry registry;

    public ControlPointImpl(Registry registry) {
        this.registry = registry;
    }

    @Override
    public void search() {
        // No SSDP transport in this stand-in: nothing is sent.
    }
}
