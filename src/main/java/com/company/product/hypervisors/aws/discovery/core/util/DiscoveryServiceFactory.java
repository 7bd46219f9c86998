package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.emulation.plugin.aws.discovery.EmulatedDiscoveryService;
import com.company.product.services.util.version.VersionService;

/**
 * A factory to create a discovery service.
 *
 */
public final class DiscoveryServiceFactory {

    /**
     * Not meant to be instantiated; create is the only entry point.
     */
    private DiscoveryServiceFactory() {

    }

    /**
     * @return Create a discovery service
     */
    public static DiscoveryService create() {
        // Outside production mode the emulated subclass is returned, so callers must rely only on
        // the DiscoveryService type.
        if (VersionService.isProductionMode()) {
            return new DiscoveryService();
        } else {
            return new EmulatedDiscoveryService();
        }
    }
}
