/*
 * Discovers one tenant, either inline or as a queued task, and records the outcome on the tenant
 * and in alarms and events. doDiscovery first takes a lock: a creation lock while the tenant is
 * still pending creation, otherwise an exclusive lock. It then marks the tenant updating, creates
 * an empty database for a new non-remote tenant, applies a logo uploaded in the request's session,
 * and runs discovery with a listener that reports progress. handleResponse maps the result to a
 * tenant state and alarm, new tenants that succeed are enabled, and the finally block releases the
 * locks and removes any tenant draft. State changes and logo saves run under the shared
 * RemoteTenantAllocationLock.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantAllocateLowLicenseUnitsAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateLowSpaceAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantDataNotPresentAlarm;
import com.company.product.services.multitenancy.core.event.TenantInaccessibleAlarm;
import com.company.product.services.multitenancy.core.event.TenantUpdateStartedEvent;
import com.company.product.services.multitenancy.core.event.TenantUpdatedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscoverTenantOperation extends AbstractTenantOperation {

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BrandingService brandingService;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * In async mode only the enqueue call runs here; the task reports success or failure through
     * the request itself, so this method does not see discovery errors. In sync mode any discovery
     * error propagates and is wrapped into a MultitenancyServiceException.
     */
    public void discover(final DiscoverTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.mt.task.discovery.name", factory -> {
                    try {
                        doDiscovery(request);
                        request.success();
                    } catch (Throwable e) {
                        request.failure(e);
                    }
                });
            } else {
                doDiscovery(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }

    }

    protected void doDiscovery(DiscoverTenantRequest request) throws MultitenancyServiceException {
        LockResult lock = null;
        String creationLockUuid = null;
        Tenant tenant = gr.reattach(request.getTenant());
        // This first reading only selects the kind of lock to take; it is read again once the lock
        // is held.
        boolean isNew = tenant.getStateInfo().getChangeStatus().createIsPending();
        boolean silent = request.isSilent();
        try {
            if (isNew) {
                // The returned UUID is kept so that the finally block can complete the same
                // creation lock.
                creationLockUuid = multitenancyService.claimCreationLock(request.getCreationLockUuid(), tenant);
            } else {
                lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.discovery")), LockingConstants.LOCK_REASON.DISCOVER);
            }
            tenant = gr.reattach(tenant);
            // The tenant is obtained again and the pending-create flag re-read after locking,
            // because the tenant may have changed while this call waited for the lock.
            isNew = tenant.getStateInfo().getChangeStatus().createIsPending();
            tenantService.setStatus(tenant, StateInfo.STATUS.UPDATING);
            // A failure here raises an alarm and marks the tenant inaccessible; the exception is
            // silent, so the outer catch's repeated alarm is transient.
            if (isNew && !tenant.isRemoteTenant()) { // do not create db at spoke side, it is already created
                try {
                    tenantDiscoveryService.createEmptyTenant(tenant);
                } catch (Throwable t) {
                    alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant, tenant.getNameDesired(), Utils.getDescription(t), true));
                    setState(tenant, Stateful.STATE.INACCESSIBLE);
                    throw new MultitenancyServiceException(t).setSilent(true);
                }
            }
            if (request.getSessionUuid() != null) {
                try {
                    File[] images = brandingService.getSessionImagesAndClose(request.getSessionUuid());
                    // Only the first session image is used, and only as the logo; a null array or
                    // null first element skips the logo step.
                    if (images != null && images[0] != null) {
                        File tempLogo = images[0];
                        String path = tenantDiscoveryService.applyTenantLogo(tenant, tempLogo);
                        RemoteTenantAllocationLock.LOCK.lock();
                        try { // applied logo is requiring tenant instance to be reloaded, otherwise further changes get lost
                            tenant = gr.reattach(tenant);
                            ValidationUtils.assertNotNull(tenant, "common.no.item");
                            tenant.setLogo(path);
                            tenant = gr.save(tenant);
                        } finally {
                            RemoteTenantAllocationLock.LOCK.unlock();
                        }
                    }
                } catch (Throwable t) {
                    // Only a tenant that is being created is marked inaccessible when the logo
                    // cannot be applied; an existing tenant keeps its state, but discovery still
                    // stops.
                    if (isNew) {
                        alerter.alarmError(EventConstants.SOURCE.MT,
                                new TenantCreateUpdateFailedAlarm(tenant, tenant.getNameDesired(), Utils.getDescription(t), true));
                        setState(tenant, Stateful.STATE.INACCESSIBLE);
                    }
                    throw new MultitenancyServiceException(t).setSilent(true);//fail when session with temporary logo is not present
                }
            }
            // A silent request passes no start event, so no progress event is published and only
            // the tenant's own progress is updated.
            ProgressListener pl = getProgressListener(silent ? null : new TenantUpdateStartedEvent(tenant), tenant);
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            DiscoverResponse response = tenantDiscoveryService.discover(request, tenant, isNew, pl);
            // The response is handled before the ok check so that state and alarms are recorded
            // even for a failed discovery; the silent exception that follows lets the outer catch
            // mark its alarm transient.
            handleResponse(tenant, request, response, isNew);
            if (!response.isOk()) {
                throw new MultitenancyServiceException().setSilent(true);
            }
            notifyMspAllocatedLicenseChanged(tenant);
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            // Whole seconds between start and end are truncated, for example 10:00:00.000 to
            // 10:00:42.900 gives 42.
            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
            // A partial assignment problem produces a persistent warning in place of the updated
            // event, but it does not fail the discovery.
            if (response.isHasProblemAssigning()) {
                alerter.alarmWarning(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant,
                        tenant.getName(), Lang.get("notification.assigned.to.tenant.failed.reason"), isNew)
                        .setTransient(false));
            } else {
                alerter.eventInfo(EventConstants.SOURCE.MT, new TenantUpdatedEvent(tenant, secondsSpent).setTransient(silent));
            }
            if (isNew) {
                // A new tenant is enabled synchronously only if it is remote or discovery created
                // its database; an enable failure is ignored, so the discovery still counts as
                // successful.
                if (request.isRemoteTenant() || response.isDatabaseCreated()) {
                    EnableTenantRequest enableRequest = new EnableTenantRequest()
                            .setEnable(true)
                            .setRemoteTenant(request.isRemoteTenant())
                            .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                            .setTenant(tenant);
                    enableRequest.setAsync(false);
                    try {
                        multitenancyService.enable(enableRequest);
                    } catch (MultitenancyServiceException e) {
                        //ignore
                    }
                }
            }
        } catch (Throwable t) {
            // The error is swallowed, with no alarm and no rethrow, only when no lock was
            // obtained, the error is a LockServiceException, and the request allows skipping on
            // lock failure. For example, a busy tenant with skipOnLockFail set makes the call
            // return normally.
            if (lock != null || creationLockUuid != null || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                // The alarm is transient if the request is silent or if the failure was already
                // alarmed as a silent MultitenancyServiceException.
                boolean keepSilent = silent || (t instanceof MultitenancyServiceException && ((MultitenancyServiceException) t).isSilent());
                alerter.alarmError(EventConstants.SOURCE.MT,
                        new TenantCreateUpdateFailedAlarm(tenant, tenant.getNameDesired(), Utils.getDescription(t), isNew)
                                .setTransient(keepSilent));
                throw new MultitenancyServiceException(t);
            }
        } finally {
            lockService.unlock(lock);
            if (creationLockUuid != null) {
                // The creation lock is completed with the id of the tenant taken from the request,
                // using the UUID claimed earlier.
                multitenancyService.completeCreationLock(request.getTenant().getId(), creationLockUuid);
            }
            try {
                // Removing the draft failures are only reported, so they cannot hide the discovery
                // result or a rethrown error.
                if (request.getTenantDraftId() != null) {
                    multitenancyFencingService.removeTenantDraft(request.getTenantDraftId());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Connection checks and notification errors are reported and never propagate, so a failed
     * notification does not undo a finished discovery.
     */
    private void notifyMspAllocatedLicenseChanged(Tenant tenant) {
        if (tenant != null && tenant.isRemoteTenant()) { // If changing master tenant, ignore
            try {
                if (remoteTenantConnectionInfoService.isConnected(tenant.getUuid())) {
                    mspPreLoadService.notifyMspAllocatedLicenseChanged(tenant.getUuid());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * OK clears the four tenant alarm types. LOW_SPACE, NO_TENANT_DATA, OTHER_ERROR and
     * CANNOT_CREATE_DB make the tenant inaccessible. LOW_LICENSES and ASSIGNED_ERROR leave it OK
     * but raise an alarm. For OTHER_ERROR and CANNOT_CREATE_DB, a new tenant gets a create-failed
     * alarm and an existing one an inaccessible alarm.
     */
    protected void handleResponse(Tenant tenant, DiscoverTenantRequest request, DiscoverResponse response, boolean isNew) {
        AbstractEvent alarm = null;
        boolean silent = request.isSilent();
        boolean inaccessible = false;
        switch (response.getResult()) {
            case OK:
                alerter.clearAlarmsForItem(tenant, new Class[]{TenantCreateLowSpaceAlarm.class, TenantAllocateLowLicenseUnitsAlarm.class,
                        TenantDataNotPresentAlarm.class, TenantInaccessibleAlarm.class});
                break;
            case LOW_SPACE:
                alarm = new TenantCreateLowSpaceAlarm(tenant, response.getRequiredSpace());
                inaccessible = true;
                break;
            case LOW_LICENSES:
                alarm = new TenantAllocateLowLicenseUnitsAlarm(tenant, isNew);
                break;
            case NO_TENANT_DATA:
                alarm = new TenantDataNotPresentAlarm(tenant);
                inaccessible = true;
                break;
            case OTHER_ERROR:
            case CANNOT_CREATE_DB:
                alarm = isNew ? new TenantCreateUpdateFailedAlarm(tenant, tenant.getName(), response.getReason(), true) : new TenantInaccessibleAlarm(tenant, response.getReason());
                inaccessible = true;
                break;
            case ASSIGNED_ERROR:
                alarm = new TenantCreateUpdateFailedAlarm(tenant, tenant.getName(), response.getReason(), isNew);
                break;
            default:
                // An unknown result throws before any state is set.
                throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
        }
        // A failure to store the state is only reported, so the alarm is still raised.
        try {
            setState(tenant, inaccessible ? Stateful.STATE.INACCESSIBLE : Stateful.STATE.OK);
        } catch (TenantServiceException e) {
            alerter.error(e);
        }
        if (alarm != null) {
            alerter.alarmError(EventConstants.SOURCE.MT, alarm.setTransient(silent));
        }
    }

    /**
     * State is written under the same RemoteTenantAllocationLock that guards remote tenant info
     * and logo saves, so these writes do not interleave.
     */
    private void setState(Tenant tenant, Stateful.STATE state) throws TenantServiceException {
        RemoteTenantAllocationLock.LOCK.lock();
        try {
            tenantService.setState(tenant, state);
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }

    /**
     * The start event is published once, when the listener is created. Each progress callback then
     * stores the tenant's progress and, if that event received an id, updates the event too. Each
     * step's failure is reported separately, so the other step still runs.
     */
    protected ProgressListener getProgressListener(@N final AbstractEvent toCreate, final Tenant tenant) {
        Event event = toCreate != null ? alerter.eventInfo(EventConstants.SOURCE.MT, toCreate) : null;
        return ProgressListener.create((progress) -> {
            try {
                tenantService.setProgress(tenant, progress);
            } catch (TenantServiceException e) {
                alerter.error(e);
            }
            if (event != null && event.getId() != null) {
                try {
                    alerter.updateProgressAndDescription(event, progress, null);
                } catch (EventServiceException e) {
                    alerter.error(e);
                }
            }
        });
    }
}
