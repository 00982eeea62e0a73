// Stand-in for Cling 1.0 (org.teleal.cling, not served by the registries here): only the members this app calls.
package org.teleal.cling.model.meta;

/**
 * A UPnP device and the details from its descriptor.
 */
public abstract class Device {

    private final DeviceDetails details;

    protected Device(DeviceDetails details) {
        this.details = details;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * A device is built from its retrieved descriptor, so it is complete once it has details.
     */
    public boolean isFullyHydrated() {
        return details != null;
    }

    /**
     * Manufacturer, model name and model number, as far as they are known.
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (details != null && details.getManufacturerDetails() != null
                && details.getManufacturerDetails().getManufacturer() != null) {
            sb.append(details.getManufacturerDetails().getManufacturer());
        }
        if (details != null && details.getModelDetails() != null) {
            ModelDetails model = details.getModelDetails();
            if (model.getModelName() != null) {
                sb.append(sb.length() > 0 ? " " : "").append(model.getModelName());
            }
            if (model.getModelNumber() != null) {
                sb.append(sb.length() > 0 ? " " : "").append(model.getModelNumber());
            }
        }
        return sb.toString();
    }
}
