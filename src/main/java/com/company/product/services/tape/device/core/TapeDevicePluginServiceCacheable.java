package com.company.product.services.tape.device.core;

import com.company.product.services.tape.core.TapeServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the plugin-side service of each tape device, built from the device's current settings,
 * so that it is built once. Services built from desired settings or for a new device are never
 * kept.
 */
public abstract class TapeDevicePluginServiceCacheable {

    private final Map<Long, Object> services = new ConcurrentHashMap<>();

    /**
     * Builds the plugin-side service of the device from its current settings.
     */
    protected abstract Object getSpecificService(Long deviceId) throws TapeServiceException;

    /**
     * Builds the plugin-side service of the device from its desired settings.
     */
    protected abstract Object getDesiredValueSpecificService(Long deviceId) throws TapeServiceException;

    /**
     * @param desiredValue build from the desired settings rather than the current ones
     * @param isNew        build a fresh service, without the cache
     */
    public Object getService(Long deviceId, boolean desiredValue, boolean isNew) throws TapeServiceException {
        if (desiredValue) {
            return getDesiredValueSpecificService(deviceId);
        }
        if (isNew) {
            return getSpecificService(deviceId);
        }
        Object service = services.get(deviceId);
        if (service == null) {
            service = getSpecificService(deviceId);
            services.put(deviceId, service);
        }
        return service;
    }

    /**
     * Forgets the service of the device, so that the next call builds it from its new settings.
     */
    public void removeService(long deviceId) {
        services.remove(deviceId);
    }

    /**
     * Forgets every kept service, when the tenant they belong to goes away.
     */
    public void removeTenantServices() {
        services.clear();
    }
}
