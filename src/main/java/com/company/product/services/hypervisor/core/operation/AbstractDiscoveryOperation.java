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
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.exception.TransporterIsInaccessibleException;
import com.company.product.services.alarmTracking.AlarmTrackingService;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.alarmTracking.event.EventError364;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.utils.Utils;

import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.context.annotation.Lazy;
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
    protected LockResult lockExclusively(Identifiable item, LockOwner owner, LockingConstants.LOCK_REASON reason) throws LockServiceException {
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

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    private AlarmTrackingService alarmTrackingService;

    @Autowired
    @Lazy
    private HypervisorDiscoveryService discoveryItemStateService;

    @Autowired
    @Lazy
    private TenantService tenantService;

    /**
     * Progress from 0 to 100 that goes both to the item and to the event of its refresh. It runs
     * as system in the tenant of the caller; a failure of either update is only logged.
     */
    protected ProgressListener getProgressListener(Event event, DiscoveryItem di) {
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    discoveryItemStateService.setProgress(di, progress);
                } catch (Exception e) {
                    alerter.error(e);
                }
                try {
                    alerter.updateProgressAndDescription(event, progress, null);
                } catch (Exception e) {
                    alerter.error(e);
                }
                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }

    /**
     * In the master tenant, the items that tenants were assigned from this one follow its state:
     * refreshing, inaccessible with the alert, or OK. A failure for one tenant is logged and the
     * other tenants still follow.
     */
    protected void changeStateForDIsInTenant(DiscoveryItem di, boolean refresh, boolean inaccessibleStatus, Alert alert) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        final String masterVid = InventoryTypeService.toVid(di);
        final Class<?> type = Hibernate.getClass(di);
        try {
            for (Tenant tenant : tenantService.getAllTenant(false)) {
                try {
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            gr.write(() -> {
                                List<?> assigned = gr.getMultipleByAttribute(type, null, "masterTenantVid", masterVid);
                                for (Object item : assigned) {
                                    if (item instanceof AssignedDiscoveryItem) {
                                        ((AssignedDiscoveryItem) item).changeState(refresh, inaccessibleStatus, alert);
                                        gr.save(item);
                                    }
                                }
                            });
                            return null;
                        }
                    }.runAsSystemNoException(tenant.getUuid());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * In the master tenant, the tenants that were assigned inventory of this item get it
     * refreshed, synchronously. A failure is only logged.
     */
    protected void refreshTenantInventory(DiscoveryItem di) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        try {
            RefreshInventoryTenantsRequest request = new RefreshInventoryTenantsRequest();
            request.setAsync(false);
            request.setTenantUuid(MultitenancyInfoService.getTenantIdentifier()).setDiscoverItemVid(InventoryTypeService.toVid(di));
            tenantInventoryDiscoverService.refreshTenantInventory(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * An item reached through a proxy transporter needs that transporter: its info is refreshed
     * and an inaccessible or missing proxy fails the refresh with
     * TransporterIsInaccessibleException. Once the item has no pending changes, its proxy counts
     * as settled and the previous proxy is forgotten.
     */
    protected void doRefreshProxyTransporter(DiscoveryItem di) throws Exception {
        if (!di.hasProxyTransporter()) {
            return;
        }
        TransporterHost proxy = InventoryUtils.get(gr, di.getProxyTransporterVid());
        if (proxy == null) {
            throw new TransporterIsInaccessibleException(null);
        }
        transporterService.refreshTransporterInfo(proxy);
        proxy = gr.reattach(proxy);
        if (!proxy.isAccessible()) {
            throw new TransporterIsInaccessibleException(proxy);
        }
        if (di instanceof ReconciliableProxyDiscoveryItem && ((ReconciliableProxyDiscoveryItem) di).isProxyTransporterSettled()) {
            di.setProxyTransporterVidPrevious(di.getProxyTransporterVid());
            gr.save(di);
        }
    }

    /**
     * The alarm for a refresh that failed on the item's proxy transporter, or null when the
     * failure has another cause.
     */
    protected AbstractEvent handleRefreshProxyTransporterFailed(DiscoveryItem di, Object typeName, Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        if (rootCause instanceof TransporterIsInaccessibleException && di.hasProxyTransporter()) {
            alerter.l7warn("services.discovery.proxy.transporter.inaccessible", di.getName(), String.valueOf(typeName));
            return new TransporterCannotBeUsedAlarm(di, di.getName(), ((TransporterIsInaccessibleException) rootCause).getTransporterHost());
        }
        return null;
    }

    /**
     * Raises, once per unsupported version found under the item, the alarm that the version is not
     * supported, and for an item that holds protected machines also the protection alarm.
     */
    protected void checkAndDisplayUnSupportedVersionProtectionAlarms(DiscoveryItem di, UnsupportedVersionTrackingAware item) {
        try {
            if (item == null || !item.isUnsupported() || !alarmTrackingService.track(di, item)) {
                return;
            }
            String itemName = item instanceof Identifiable ? ((Identifiable) item).getName() : di.getName();
            alerter.alarmError(EventConstants.SOURCE.DISCOVERY, new EventError321(itemName, item.getTrackingKey()));
            if (item.hasChildItem()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, new EventError364(itemName, item.getTrackingKey()));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Keeps two refreshes from detecting or deploying a transporter on the same host at once. The
     * host name is compared case-insensitively; a lock not granted in time throws.
     */
    protected LockResult lockHostForTransporterDetectionOrDeployment(String host) throws LockServiceException {
        String target = "transporter-detection-or-deployment:" + (host == null ? "" : host.toLowerCase());
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(target,
                LockOwner.create(target), 120, 5000, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER, true)));
    }

    /**
     * Undoes what a failed discovery did to the transporter: one it created is removed, and
     * destroyed on the host when it was also deployed. A removal failure is only logged.
     */
    protected void cleanupTransporter(ConfigureTransporterResponse response) {
        if (response == null || response.transporterHost == null || !response.transporterWasCreated) {
            return;
        }
        try {
            RemoveTransporterRequest request = new RemoveTransporterRequest()
                    .setInstance(response.transporterHost)
                    .setDestroy(response.transporterWasDeployed);
            request.setAsync(false);
            transporterService.remove(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Whether the failure, or one of its causes, is a failure to reach the host over the network.
     */
    protected boolean isConnectionException(Throwable t) {
        return Utils.isConnectionException(t);
    }
}
