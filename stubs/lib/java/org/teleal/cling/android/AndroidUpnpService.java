// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * What a client gets when it binds to the UPnP service.
 */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
