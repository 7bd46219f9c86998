package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the discovery operations: the resolver, the discovery alerter, locking and the lookup of
 * the hypervisor integration of an inventory item.
 */
public abstract class AbstractDiscoveryOperation {

    /**
     * What configuring the transporter of a discovered item did: the transporter, and whether it
     * was created or deployed by this run (so a failed run knows what to clean up).
     */
    public static class ConfigureTransporterResponse {
        public final TransporterHost transporterHost;
        public final boolean transporterWasCreated;
        public final boolean transporterWasDeployed;

        public ConfigureTransporterResponse(TransporterHost transporterHost, boolean transporterWasCreated,
                boolean transporterWasDeployed) {
            this.transporterHost = transporterHost;
            this.transporterWasCreated = transporterWasCreated;
            this.transporterWasDeployed = transporterWasDeployed;
        }
    }

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Locks the item exclusively, bound to the current thread. A lock that is not granted throws
     * LockServiceException naming what blocks it.
     */
    protected LockResult lockExclusively(Identifiable item, LockOwner owner, LockingConstants.LOCK_REASON reason) throws Exception {
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(item, owner, reason)));
    }

    /**
     * The integration of the hypervisor type of the inventory item. An unsupported type raises
     * FeatureNotSupportedException.
     */
    protected HypervisorDiscoveryIntegration getIntegration(Object item) {
        HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class)
                .get(InventoryTypeService.getTypeInfoFromInstance(item).getHvType());
        if (integration == null) {
            throw new FeatureNotSupportedException("source type not supported");
        }
        return integration;
    }
}
