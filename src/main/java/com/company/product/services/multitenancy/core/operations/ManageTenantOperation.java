package com.company.product.services.multitenancy.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantlicense.core.TenantLicenseService;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.event.RemoteTenantAllocationTurnedOffAlarm;
import com.company.product.services.multitenancy.core.event.TenantCountLimitReachedAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateFinishedEvent;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantEditFinishedEvent;
import com.company.product.services.multitenancy.core.event.TenantRemoveFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantRemovedEvent;
import com.company.product.services.multitenancy.core.exceptions.FatalMultitenancyException;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.integration.TenantReferenceAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryServiceException;
import com.company.product.services.multitenancy.label.MultitenancyLabelService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.multitenancy.util.LicenseAllocationRetentionUtils;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The operation is used for the management of tenants
 */
@Component
public class ManageTenantOperation extends AbstractTenantOperation {
    ////////////////////////////////////////////////
    // Dependencies
    ////////////////////////////////////////////////
    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    protected MultitenancyLabelService multitenancyLabelService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    protected TenantInitializationService tenantInitializationService;

    @Autowired
    protected RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private TenantStatisticService tenantStatisticService;

    /**
     * Typed as MtDataCollectService despite the field name; used here only to stop a running data
     * collection before a tenant is removed.
     */
    @Autowired
    private MtDataCollectService mtDataCollectOperation;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    @Autowired
    private TenantLicenseService tenantLicenseService;

    /**
     * Supplies the session images whose first entry becomes the logo of a disabled tenant that is
     * being edited.
     */
    @Autowired
    private BrandingService brandingService;

    /**
     * Filled by initialize from the application context. canRemove asks every bean in it for items
     * that still reference a local tenant, so initialize must run before canRemove is called.
     */
    private Collection<TenantReferenceAware> tenantReferenceAwareBeans;

    /**
     * Monitor shared by the local and remote create paths, so the instance count read and the
     * canAddMore check run for one caller at a time. Updates never take it.
     */
    private final Object CREATE_LOCK = new Object();

    /**
     * Initialize the bean
     */
    @PostInitialize
    public void initialize() {
        // collect the beans that may be linked to a tenant
        this.tenantReferenceAwareBeans = SpringUtils.getBeansOfType(this.applicationContext, TenantReferenceAware.class);
    }

    /**
     * Create a new tenant
     *
     * @param request
     * @return
     * @throws MultitenancyServiceException
     */
    public Tenant create(CreateTenantRequest request) throws MultitenancyServiceException {
        // fail early on a negative allocation
        validateNonNegativeAllocation(request, null);

        // A request flagged remote goes through the remote path, which afterwards notifies
        // mspPreLoadService if the tenant is connected. Every other request goes through the local
        // path.
        return request.isRemoteTenant() ? doCreateOrUpdateRemoteTenant(request) : doCreateOrUpdateLocalTenant(request);
    }

    /**
     * Update an existing tenant
     *
     * @param request
     * @return
     * @throws MultitenancyServiceException
     */
    public Tenant update(UpdateTenantRequest request) throws MultitenancyServiceException {
        // May be null for an unknown id. The type check and the allocation check both accept null,
        // and validateNonNegativeAllocation then treats the request like a create, rejecting any
        // negative dimension. Otherwise the create-or-update path fails later at its own not-null
        // assertion with common.no.item.
        Tenant persistedTenant = this.gr.get(Tenant.class, request.getId());

        // Rejects a request whose remote flag differs from the stored tenant's flag, so an update
        // can never switch a tenant between local and remote.
        assertPersistedTenantType(persistedTenant, request);

        // Passing the stored tenant lets negative values that are ignored for that tenant be
        // tolerated instead of rejected.
        validateNonNegativeAllocation(request, persistedTenant);

        return request.isRemoteTenant()
                ? doCreateOrUpdateRemoteTenant(request)
                : doCreateOrUpdateLocalTenant(request);
    }

    /**
     * Builds the requested allocation, with null NAS sizes read as 0, and returns when no
     * dimension is negative. For a create, persistedTenant is null, so any negative dimension
     * throws; for example, allocated -1 on a new tenant always fails. For an update, negatives are
     * dropped when the request's allocation is ignored, or are filtered through
     * getNegativeDimensionsNotIn against the tenant's current and desired allocation. If nothing
     * is left, the negatives are replaced by zero and processing continues.
     */
    private void validateNonNegativeAllocation(CreateTenantRequest request, Tenant persistedTenant)
            throws MultitenancyServiceException {
        AllocationInfo requestedAllocation = toRequestedAllocationInfo(request);
        List<AllocationInfo.ALLOCATION_DIMENSION> negativeDimensions = requestedAllocation.getNegativeDimensions();
        if (negativeDimensions.isEmpty()) {
            return;
        }

        if (persistedTenant != null) {
            negativeDimensions = isRequestedAllocationIgnored(persistedTenant, request)
                    ? Collections.emptyList()
                    : requestedAllocation.getNegativeDimensionsNotIn(
                            MultitenancyInfoService.getCurrentTenantAllocationInfo(persistedTenant),
                            MultitenancyInfoService.getDesiredTenantAllocationInfo(persistedTenant));
        }

        // Can be empty here only on an update, because a create's list was non-empty at the first
        // check and is not changed. So the zero clamp never runs for a create.
        if (negativeDimensions.isEmpty()) {
            replaceNegativeAllocationByZero(request);
            return;
        }

        // The error names only the first remaining negative dimension. Its wording depends on
        // whether the license is workload based or, failing that, in SOCKET mode.
        boolean workloadLicense = licensingService.isWorkloadLicense();
        boolean socketLicense = !workloadLicense &&
                licensingService.getLicensingMode() == LicensingConstants.LIMIT_MODE.SOCKET;
        // Thrown before either create-or-update path starts, so no lock is taken and no
        // TenantCreateUpdateFailedAlarm is raised.
        throw new MultitenancyServiceException(
                AllocationInfo.getNegativeValueMessage(negativeDimensions.get(0), workloadLicense, socketLicense))
                .setSilent(true);
    }

    /**
     * True only for remote requests whose allocation will not be used. Either the request turns
     * allocation to the remote tenant off, which makes setDesiredAllocationInfo store zeros, or
     * the stored tenant's allocation is frozen, which makes it roll the edit changes back. In both
     * cases negative values never reach the desired fields.
     */
    private boolean isRequestedAllocationIgnored(Tenant persistedTenant, CreateTenantRequest request) {
        return request.isRemoteTenant()
                && (!request.isAllocateLicenseToRemote() || isRemoteLicenseAllocationFrozen(persistedTenant));
    }

    /**
     * Clamps every allocation dimension at zero in place on the request: integer counts through
     * Math.max, NAS sizes through AllocationInfo.toNonNegative. For example, allocated -4 becomes
     * 0 while allocatedProtectedVms 7 stays 7.
     */
    private static void replaceNegativeAllocationByZero(CreateTenantRequest request) {
        request.setAllocated(Math.max(0, request.getAllocated()))
                .setAllocatedProtectedVms(Math.max(0, request.getAllocatedProtectedVms()))
                .setAllocatedForRtr(Math.max(0, request.getAllocatedForRtr()))
                .setAllocatedProtectedVmsForRtr(Math.max(0, request.getAllocatedProtectedVmsForRtr()))
                .setAllocatedEc2Instance(Math.max(0, request.getAllocatedEc2Instance()))
                .setAllocatedPhysicalServer(Math.max(0, request.getAllocatedPhysicalServer()))
                .setAllocatedPhysicalWorkstation(Math.max(0, request.getAllocatedPhysicalWorkstation()))
                .setAllocatedOffice365User(Math.max(0, request.getAllocatedOffice365User()))
                .setAllocatedOracleDatabase(Math.max(0, request.getAllocatedOracleDatabase()))
                .setAllocatedNasSize(AllocationInfo.toNonNegative(request.getAllocatedNasSize()))
                .setAllocatedNasSizeSubscription(AllocationInfo.toNonNegative(request.getAllocatedNasSizeSubscription()));
    }

    /**
     * A null tenant passes here; the later lookup reports it missing.
     */
    private void assertPersistedTenantType(Tenant persistedTenant, UpdateTenantRequest request)
            throws MultitenancyServiceException {
        if (persistedTenant != null && persistedTenant.isRemoteTenant() != request.isRemoteTenant()) {
            throw new MultitenancyServiceException(Lang.get("common.error.invalid.type"));
        }
    }

    /**
     * Rollback a tenant
     *
     * @param tenant
     * @throws MultitenancyServiceException
     */
    public void rollback(Tenant tenant) throws MultitenancyServiceException {
        LockResult lock = null;
        try {
            // reattach the tenant
            tenant = this.gr.reattach(tenant);

            // The tenant lock is taken before RemoteTenantAllocationLock, the same order
            // saveRemoteTenant uses.
            lock = lockExclusively(tenant, // lock exclusively for the rollback
                    toLockOwner(Lang.get("services.mt.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);

            // reattach again after the locking
            tenant = this.gr.reattach(tenant);

            // nothing to rollback
            if (!tenant.getStateInfo().getChangeStatus().hasChanges()) {
                // Returning here still runs the finally block, so the tenant lock is released when
                // there is nothing to undo.
                return;
            }

            // Held around the rollback because the callback sums desired sockets over all remote
            // tenants. saveRemoteTenant and saveRemoteTenantWithAllocationChange change remote
            // allocations under the same lock.
            RemoteTenantAllocationLock.LOCK.lock();
            try {
                // undo the pending changes, validating the remote socket reservation
                this.tenantService.rollback(tenant, this::validateRemoteTenantDesiredSocketReservation);
            } finally {
                RemoteTenantAllocationLock.LOCK.unlock();
            }
        } catch (Throwable t) {
            // Every failure, including a failure to take the lock, leaves as
            // MultitenancyServiceException.
            throw new MultitenancyServiceException(t);
        } finally {
            // Runs on every exit, including the early return when nothing has changed.
            this.lockService.unlock(lock);
        }
    }

    /**
     * Check whether the target tenant can be removed
     *
     * @param tenant
     * @return
     * @throws MultitenancyServiceException
     */
    public OperationCheckResponse canRemove(Tenant tenant) throws MultitenancyServiceException {
        try {
            OperationCheckResponse response;
            // The remote branch never consults tenantReferenceAwareBeans.
            if (tenant.isRemoteTenant()) {
                // a remote tenant can always be removed
                response = new OperationCheckResponse(null, null, true);
            } else {
                // iterate over all the references for the tenants
                List<Identifiable> blockingItems = new ArrayList<>();
                // Each bean lists the items that still reference this tenant. Any item found
                // blocks the removal, and the items are returned in the response.
                for (TenantReferenceAware tenantReferenceAware : this.tenantReferenceAwareBeans) {
                    List<? extends Identifiable> list = tenantReferenceAware.getReferences(tenant);
                    blockingItems.addAll(list);
                }

                // check if the removal is allowed
                response = new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
            }
            return response;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Remove target tenant
     *
     * @param request
     * @throws MultitenancyServiceException
     */
    public void remove(RemoveTenantRequest request) throws MultitenancyServiceException {
        try {
            // In async mode the caller returns as soon as the task is queued. The outcome reaches
            // the request only through success or failure, never as an exception to this caller.
            if (request.isAsync()) {
                // enqueue the task
                enqueue("services.mt.task.destroy.name", factory -> {
                    // Catches every Throwable so that a failed removal is reported on the request
                    // instead of escaping the task.
                    try {
                        // delete the tenant
                        doRemoveTenant(request);
                        request.success();
                    } catch (Throwable t) {
                        // notify failed status
                        request.failure(t);
                    }
                });
            } else {
                // delete the tenant
                doRemoveTenant(request);
            }
        } catch (Throwable t) {
            // In async mode, only a failure to enqueue the task reaches this catch.
            throw new MultitenancyServiceException(t);
        }
    }

    ////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////

    /**
     * Create or update a LOCAL tenant
     *
     * @param request
     * @return
     * @throws MultitenancyServiceException
     */
    private Tenant doCreateOrUpdateLocalTenant(CreateTenantRequest request) throws MultitenancyServiceException {
        // local tenant must check the license allocation
        LockResult lock = null;
        // UpdateTenantRequest is passed where a CreateTenantRequest is expected, so it is a
        // subtype, and the runtime type alone decides between create and update.
        boolean isNew = !(request instanceof UpdateTenantRequest);
        Tenant tenant = null;

        try {
            if (isNew) {
                ////////////////////////////////////
                // TENANT COUNT VALIDATION
                ////////////////////////////////////
                synchronized (CREATE_LOCK) {
                    // check if can add more
                    Integer instanceCount = this.gr.getInstanceCount(Tenant.class);
                    // The count is read before the new tenant exists, so canAddMore judges whether
                    // one more tenant fits.
                    boolean canAdd = this.licensingService.canAddMore(LicensingConstants.PROPERTY.SYS_MAX_TENANT_COUNT, instanceCount);
                    if (!canAdd) { // reached the limit of tenants
                        // The limit alarm is raised before throwing. The catch block then also
                        // raises a TenantCreateUpdateFailedAlarm, marked transient because the
                        // exception is silent, and releases nothing because tenant is still null.
                        this.alerter.alarmError(EventConstants.SOURCE.MT, new TenantCountLimitReachedAlarm(request.getName(), instanceCount));
                        throw new MultitenancyServiceException(Lang.get("services.mt.tenant.limit.reached"))
                                .setSilent(true);
                    }
                }
            }

            // A new tenant starts as LOCAL_TENANT. An update loads the stored tenant by id, and a
            // missing one throws through assertNotNull into the catch block.
            tenant = isNew ? new Tenant().setType(Tenant.TYPE.LOCAL_TENANT) : this.gr.get(Tenant.class, ((UpdateTenantRequest) request).getId());
            ValidationUtils.assertNotNull(tenant, "common.no.item");

            // New tenants are not locked: lock stays null and the finally block passes it to
            // unlock unchanged.
            lock = isNew
                    ? null
                    : lockExclusively(tenant, // lock exclusively for editing
                    toLockOwner(Lang.get("services.mt.lock.create")), LockingConstants.LOCK_REASON.EDIT);

            // For a local tenant this returns at its first check, because the tenant is not
            // remote.
            validateRemoteTenantRequestedAllocationReservation(tenant, request);

            // contact info -> desired values
            setDesiredContactInfo(tenant, request);

            // get current datetime
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // init state info if new tenant or creation still pending
            if (isNew || tenant.getStateInfo().getChangeStatus().createIsPending()) {
                // A tenant whose creation is still pending keeps its state info, but its applied
                // contact values and zeroed allocation are rewritten just as for a new one.
                if (isNew) {
                    // Gives the tenant its UUID, which the license allocation and the failure
                    // cleanup below use.
                    initStateInfo(tenant, now);
                }

                // contact info
                setContactInfo(tenant, request);

                // init the allocation info
                initAllocationInfo(tenant);
            } else {
                // the tenant already exists -> mark the change as pending
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }

            // assign inventory data
            if (isNew || tenant.getTenantInventoryReference() == null) {
                // Created for a new tenant, or for an older one that lacks a reference. Its added
                // time is the same now that the tenant uses.
                TenantInventoryReference tenantInventoryReference = new TenantInventoryReference().setAdded(now);
                tenant.setTenantInventoryReference(tenantInventoryReference);
            }
            // On every create and update, the request's temporary inventory nodes are serialized
            // to JSON with the shared Gson instance, replacing the previous value.
            tenant.getTenantInventoryReference().setJsonInventoriesTemp(SerializationUtils.getSharedGsonInstance().toJson(request.getTempInventoryNodes()));
            tenant.getTenantInventoryReference().setUpdated(DatetimeUtils.getCurrentDatetime());

            // allocation property -> saved as desired
            setDesiredAllocationInfo(tenant, request);

            // check license for the creation
            if (isNew) {
                // Only a new local tenant allocates license units here, taken straight from the
                // request values. A failure such as too few units lands in the catch block, which
                // removes the units held under the new UUID. An update only changes the desired
                // values.
                this.licensingService.allocateLicenseUnits(tenant.getUuid(), new AllocationInfo(request.getAllocated(), request.getAllocatedProtectedVms(), request.getAllocatedEc2Instance(),
                        request.getAllocatedPhysicalServer(), request.getAllocatedPhysicalWorkstation(), request.getAllocatedOffice365User(),
                        request.getAllocatedOracleDatabase(), request.getAllocatedNasSize(), request.getAllocatedForRtr(), request.getAllocatedProtectedVmsForRtr(),
                        request.getAllocatedNasSizeSubscription()));
            }

            // labels
            List<Label> labels = this.multitenancyLabelService.syncLabels(request.getLabels(), tenant.getLabels());
            // syncLabels receives the requested labels and the current labels, and its result
            // replaces the tenant's labels.
            tenant.setLabels(labels);

            // a disabled tenant gets its info applied directly
            if (!isNew && !tenant.getStateInfo().getEnabled()) {
                // A disabled tenant gets its applied contact fields and logo written at once. An
                // enabled one keeps its applied values unchanged, and the request reaches it only
                // as desired values.
                setTenantInfoForDisableTenant(tenant, (UpdateTenantRequest) request);
            }

            // update timestamp and save
            tenant.setUpdated(now).getStateInfo().setAlert(null);
            // The tenant returned by gr.save is the one used for the events and returned to the
            // caller.
            tenant = this.gr.save(tenant);

            if (isNew) {
                // notify the event for the new entity
                this.alerter.eventInfo(EventConstants.SOURCE.MT, new TenantCreateFinishedEvent(tenant));
            } else {
                this.alerter.eventInfo(EventConstants.SOURCE.MT, new TenantEditFinishedEvent(tenant));
            }

            // return the tenant
            return tenant;
        } catch (Throwable t) {
            // tenant is non-null only after the create-or-fetch line succeeded. For a new tenant,
            // the cleanup removes license units under its UUID and passes the tenant to
            // tenantDiscoveryService.remove with true. A discovery failure is only logged, so the
            // original error is the one rethrown.
            if (isNew && tenant != null) {
                // release license units
                this.licensingService.removeAllocatedUnits(tenant.getUuid());

                // release file structure
                try {
                    this.tenantDiscoveryService.remove(tenant, true);
                } catch (TenantDiscoveryServiceException e) {
                    this.alerter.error(e);
                }
            }
            // A silent exception, such as the tenant limit or a rejected allocation, still raises
            // the failure alarm, but marked transient.
            boolean keepSilence = t instanceof MultitenancyServiceException && ((MultitenancyServiceException) t).isSilent();
            this.alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant, request.getName(), Utils.getDescription(t), isNew)
                    .setTransient(keepSilence));

            // Always rethrows wrapped, even when the cause already is a
            // MultitenancyServiceException.
            throw new MultitenancyServiceException(t);
        } finally {
            // unlock
            this.lockService.unlock(lock);
        }
    }

    /**
     * Create or update a REMOTE tenant
     *
     * @param request
     * @return
     * @throws MultitenancyServiceException
     */
    protected Tenant doCreateOrUpdateRemoteTenant(CreateTenantRequest request) throws MultitenancyServiceException {
        // Stores the tenant first. The notification runs only after a successful save, and its own
        // failures are only logged, so they never fail the call.
        Tenant tenant = saveRemoteTenant(request);

        // remote tenant requires only to notify that changes were made
        notifyRemoteTenantAllocatedLicenseChanged(tenant);
        return tenant;
    }

    /**
     * Store changes of REMOTE tenant
     *
     * @param request
     * @return
     * @throws MultitenancyServiceException
     */
    private Tenant saveRemoteTenant(CreateTenantRequest request) throws MultitenancyServiceException {
        // Runs before the try block, so an invalid retention value throws without locks, cleanup
        // or a failure alarm.
        validateLicenseAllocationRetention(request);
        LockResult lock = null;
        boolean isNew = !(request instanceof UpdateTenantRequest);
        Tenant tenant = null;
        // These flags record how far the method got, so the catch block undoes only what actually
        // happened: the allocation before the change, whether units were reserved before saving,
        // whether gr.save returned, and whether RemoteTenantAllocationLock is held.
        AllocationInfo previousAllocation = null;
        boolean reservedBeforeSave = false;
        boolean saved = false;
        boolean allocationLocked = false;

        try {
            if (isNew) {
                // Same tenant-count check as the local path, under the shared CREATE_LOCK.
                synchronized (CREATE_LOCK) {
                    // check if can add more
                    Integer instanceCount = this.gr.getInstanceCount(Tenant.class);
                    boolean canAdd = this.licensingService.canAddMore(LicensingConstants.PROPERTY.SYS_MAX_TENANT_COUNT, instanceCount);
                    if (!canAdd) { // reached the limit of tenants
                        this.alerter.alarmError(EventConstants.SOURCE.MT, new TenantCountLimitReachedAlarm(request.getName(), instanceCount));
                        throw new MultitenancyServiceException(Lang.get("services.mt.tenant.limit.reached"))
                                .setSilent(true);
                    }
                }
            }

            // A new tenant starts as REMOTE_TENANT.
            tenant = isNew ? new Tenant().setType(Tenant.TYPE.REMOTE_TENANT) : this.gr.get(Tenant.class, ((UpdateTenantRequest) request).getId());
            ValidationUtils.assertNotNull(tenant, "common.no.item");

            lock = isNew
                    ? null
                    : lockExclusively(tenant, // lock exclusively for editing
                    toLockOwner(Lang.get("services.mt.lock.create")), LockingConstants.LOCK_REASON.EDIT);

            // Taken after the tenant lock. Every read and write of remote allocation below happens
            // while it is held, so socket sums over all remote tenants cannot interleave with
            // another caller of this lock.
            RemoteTenantAllocationLock.LOCK.lock();
            allocationLocked = true;

            if (!isNew) {
                // Loaded again once both locks are held, so the checks and changes below start
                // from the stored state at this point rather than from the copy read before
                // waiting.
                tenant = this.gr.get(Tenant.class, ((UpdateTenantRequest) request).getId());
                ValidationUtils.assertNotNull(tenant, "common.no.item");
            }

            // For a new tenant the UUID is still null here, so the disconnect check is skipped.
            // The request can still be rejected by the socket and unit validation.
            validateRemoteTenantRequestedAllocationReservation(tenant, request);

            // contact info -> desired values
            setDesiredContactInfo(tenant, request);

            // get current datetime
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // init state info if new tenant or creation still pending
            if (isNew || tenant.getStateInfo().getChangeStatus().createIsPending()) {
                if (isNew) {
                    initStateInfo(tenant, now);
                }

                // contact info
                setContactInfo(tenant, request);

                // init the allocation info
                initAllocationInfo(tenant);
            } else {
                // the tenant already exists -> mark the change as pending
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }

            if (isNew || tenant.getTenantInventoryReference() == null) {
                TenantInventoryReference tenantInventoryReference = new TenantInventoryReference().setAdded(now);
                tenant.setTenantInventoryReference(tenantInventoryReference);
            }
            tenant.getTenantInventoryReference().setJsonInventoriesTemp(SerializationUtils.getSharedGsonInstance().toJson(request.getTempInventoryNodes()));
            tenant.getTenantInventoryReference().setUpdated(DatetimeUtils.getCurrentDatetime());

            // allocation property -> saved as desired
            setDesiredAllocationInfo(tenant, request);

            // labels
            List<Label> labels = this.multitenancyLabelService.syncLabels(request.getLabels(), tenant.getLabels());
            tenant.setLabels(labels);

            // update timestamp and save
            tenant.setUpdated(now).getStateInfo().setAlert(null);

            // create safety backup of the allocation if it exists
            previousAllocation = this.licensedUnitsManagementService.getAllocatedUnits(tenant.getUuid());
            // reserve before saving if the allocation grows
            if (isRemoteTenantDesiredAllocationGrowing(tenant, previousAllocation)) {
                // When any dimension grows, units are reserved before the save, so a rejected
                // reservation aborts before larger desired values are stored. For example,
                // previous allocated 10 and desired 12 reserves first, while desired 8 saves first
                // and reserves afterwards.
                reservedBeforeSave = true;
                reserveRemoteTenantDesiredAllocation(tenant);
            }

            // save new allocated value
            tenant = this.gr.save(tenant);
            // From here on, the catch block no longer restores the previous allocation for an
            // update.
            saved = true;

            if (!reservedBeforeSave) {
                // Reached for shrinking or unchanged allocations, and for tenants whose desired
                // allocation is not consumed or that are locked by disconnect.
                // reserveRemoteTenantDesiredAllocation itself skips a tenant locked by disconnect
                // and removes all units when the desired allocation is not consumed.
                reserveRemoteTenantDesiredAllocation(tenant);
            }
            // An update whose desired allocation is off or consumed clears any earlier
            // allocation-turned-off alarm.
            boolean allocationOff = !MultitenancyInfoService.isRemoteTenantDesiredAllocationEnabled(tenant);
            if (!isNew && (allocationOff || MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant))) {
                clearRemoteTenantAllocationTurnedOffAlarm(tenant);
            }

            if (isNew) {
                // notify the event for the new entity
                this.alerter.eventInfo(EventConstants.SOURCE.MT, new TenantCreateFinishedEvent(tenant));
            } else {
                this.alerter.eventInfo(EventConstants.SOURCE.MT, new TenantEditFinishedEvent(tenant));
            }

            // return the tenant
            return tenant;
        } catch (Throwable t) {
            // The undo depends on progress. A new tenant loses all units under its UUID, while an
            // update that reserved before saving but never saved gets its previous allocation
            // back. reservedBeforeSave is set only after tenant was loaded, so its UUID can be
            // read.
            if (isNew) {
                if (tenant != null) {
                    // release license units
                    this.licensingService.removeAllocatedUnits(tenant.getUuid());
                }
            } else if (reservedBeforeSave && !saved) {
                restoreRemoteTenantAllocation(tenant.getUuid(), previousAllocation);
            }

            if (allocationLocked) {
                // Released here and flagged false so the finally block does not unlock a second
                // time. The discovery cleanup and the alarm below run without the allocation lock.
                RemoteTenantAllocationLock.LOCK.unlock();
                allocationLocked = false;
            }

            if (isNew && tenant != null) {
                try {
                    // Passes false here, where the local path passes true.
                    this.tenantDiscoveryService.remove(tenant, false);
                } catch (TenantDiscoveryServiceException e) {
                    this.alerter.error(e);
                }
            }
            boolean keepSilence = t instanceof MultitenancyServiceException && ((MultitenancyServiceException) t).isSilent();
            this.alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant, request.getName(), Utils.getDescription(t), isNew)
                    .setTransient(keepSilence));

            throw new MultitenancyServiceException(t);
        } finally {
            // unlock and release the shared lock
            if (allocationLocked) {
                // Still held here only on the success path, because the catch block releases it
                // early.
                RemoteTenantAllocationLock.LOCK.unlock();
            }
            this.lockService.unlock(lock);
        }
    }

    /**
     * Set desired contactInfo details
     *
     * @param tenant
     * @param request
     */
    private void setDesiredContactInfo(Tenant tenant, CreateTenantRequest request) {
        // A null request field leaves the desired value unchanged, while showName is always
        // overwritten. The three license fields are copied only when the tenant's allocation is
        // not frozen, so a disconnected or unsupported remote tenant keeps its desired license
        // settings.
        if (request.getName() != null) {
            tenant.setNameDesired(request.getName());
        }
        if (request.getEmail() != null) {
            tenant.setEmailDesired(request.getEmail());
        }
        if (request.getPhone() != null) {
            tenant.setPhoneDesired(request.getPhone());
        }
        if (request.getWebsite() != null) {
            tenant.setWebsiteDesired(request.getWebsite());
        }
        if (request.getAddress() != null) {
            tenant.setAddressDesired(request.getAddress());
        }
        tenant.setShowNameDesired(request.isShowName());

        if (!isRemoteLicenseAllocationFrozen(tenant)) {
            tenant.setAllocateLicenseToRemoteDesired(request.isAllocateLicenseToRemote());
            tenant.setAllocateLicenseRetentionValueDesired(request.getAllocateLicenseRetentionValue());
            tenant.setRetentionUnitIsDaysDesired(request.isRetentionUnitIsDays());
        }
    }

    /**
     * Set contactInfo details
     *
     * @param tenant
     * @param request
     */
    private void setContactInfo(Tenant tenant, CreateTenantRequest request) {
        // Writes the applied values as given, nulls included, and clears the logo. Called only for
        // new tenants and for tenants whose creation is still pending.
        tenant.setName(request.getName())
                .setEmail(request.getEmail())
                .setPhone(request.getPhone())
                .setWebsite(request.getWebsite())
                .setAddress(request.getAddress())
                .setLogo(null)
                .setShowName(request.isShowName())
                .setAllocateLicenseToRemote(request.isAllocateLicenseToRemote())
                .setAllocateLicenseRetentionValue(request.getAllocateLicenseRetentionValue())
                .setRetentionUnitIsDays(request.isRetentionUnitIsDays());
    }

    /**
     * Set tenant info fields that can be updated in disabled tenant
     *
     * @param tenant
     * @param request
     */
    private void setTenantInfoForDisableTenant(Tenant tenant, UpdateTenantRequest request)
            throws MultitenancyServiceException {
        // Overwrites the applied fields of a disabled tenant directly, nulls included.
        tenant.setName(request.getName())
                .setEmail(request.getEmail())
                .setPhone(request.getPhone())
                .setWebsite(request.getWebsite())
                .setAddress(request.getAddress())
                .setShowName(request.isShowName());

        // Without a branding session, the logo is left as it is.
        String sessionUuid = request.getSessionUuid();
        if (sessionUuid != null) {
            try {
                File[] images = this.brandingService.getSessionImagesAndClose(sessionUuid);

                // Only the first image is used as the logo.
                if (images != null && images[0] != null) {
                    File tempLogo = images[0];

                    String path = this.tenantDiscoveryService.applyTenantLogo(tenant, tempLogo);
                    tenant.setLogo(path);
                }
            } catch (Throwable t) {
                // Any branding or file failure, including an empty image array indexed at 0,
                // leaves as a silent exception.
                throw new MultitenancyServiceException(t).setSilent(true);
            }
        }
    }

    /**
     * Init the state info for a create pending
     *
     * @param tenant
     * @param time
     */
    private void initStateInfo(Tenant tenant, DateTime time) {
        // A new tenant starts as CREATE_PENDING, disabled, with state OK and progress 0.
        StateInfo si = new StateInfo()
                .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setEnabled(false)
                .setProgress(0);

        StatsInfo sti = new StatsInfo()
                .setAlarmState(StatsInfo.ALARM_STATE.OK)
                .setInsideErrors(0L)
                .setInsideWarnings(0L)
                .setOutsideErrors(0L)
                .setOutsideWarnings(0L)
                .setUpdated(time);

        // The random UUID is assigned only here, so a created tenant has a UUID only from this
        // point on.
        tenant.setStateInfo(si)
                .setStatsInfo(sti)
                .setUuid(UUID.randomUUID().toString())
                .setAdded(time);
        // An existing allocation info is kept; initAllocationInfo zeroes it right after.
        if (tenant.getLicenseAllocationInfo() == null) {
            tenant.setLicenseAllocationInfo(new LicenseAllocationInfo());
        }
    }

    /**
     * Set default allocation property
     *
     * @param tenant
     */
    private void initAllocationInfo(Tenant tenant) {
        // Zeroes all eleven dimensions in both applied and desired form. setDesiredAllocationInfo
        // overwrites the desired half later in the same call.
        tenant.getLicenseAllocationInfo()
                .setAllocated(0)
                .setAllocatedDesired(0)
                .setAllocatedForRtr(0)
                .setAllocatedForRtrDesired(0)
                .setAllocatedProtectedVms(0)
                .setAllocatedProtectedVmsDesired(0)
                .setAllocatedProtectedVmsForRtr(0)
                .setAllocatedProtectedVmsForRtrDesired(0)
                .setAllocatedEc2Instances(0)
                .setAllocatedEc2InstancesDesired(0)
                .setAllocatedPhysicalServers(0)
                .setAllocatedPhysicalServersDesired(0)
                .setAllocatedPhysicalWorkstations(0)
                .setAllocatedPhysicalWorkstationsDesired(0)
                .setAllocatedOffice365Users(0)
                .setAllocatedOffice365UsersDesired(0)
                .setAllocatedOracleDatabases(0)
                .setAllocatedOracleDatabasesDesired(0)
                .setAllocatedTotalNasSize(0L)
                .setAllocatedTotalNasSizeDesired(0L)
                .setAllocatedTotalNasSizeSubscription(0L)
                .setAllocatedTotalNasSizeSubscriptionDesired(0L);
    }

    /**
     * Set desired allocation property from the request
     *
     * @param tenant
     */
    private void setDesiredAllocationInfo(Tenant tenant, CreateTenantRequest request) {
        // A frozen remote allocation ignores the request entirely: rollbackEditChanges is applied
        // and the method returns.
        if (isRemoteLicenseAllocationFrozen(tenant)) {
            tenant.getLicenseAllocationInfo().rollbackEditChanges();
            return;
        }

        // A local tenant always takes the request values. A remote tenant takes them only when the
        // request allocates licenses to it; otherwise every desired dimension is 0, so a remote
        // request with allocated 5 and allocation off stores 0.
        boolean useRequestedAllocation = !request.isRemoteTenant() || request.isAllocateLicenseToRemote();
        tenant.getLicenseAllocationInfo()
                .setAllocatedForRtrDesired(useRequestedAllocation ? request.getAllocatedForRtr() : 0)
                .setAllocatedProtectedVmsForRtrDesired(useRequestedAllocation ? request.getAllocatedProtectedVmsForRtr() : 0)
                .setAllocatedDesired(useRequestedAllocation ? request.getAllocated() : 0)
                .setAllocatedProtectedVmsDesired(useRequestedAllocation ? request.getAllocatedProtectedVms() : 0)
                .setAllocatedEc2InstancesDesired(useRequestedAllocation ? request.getAllocatedEc2Instance() : 0)
                .setAllocatedPhysicalServersDesired(useRequestedAllocation ? request.getAllocatedPhysicalServer() : 0)
                .setAllocatedPhysicalWorkstationsDesired(useRequestedAllocation ? request.getAllocatedPhysicalWorkstation() : 0)
                .setAllocatedOffice365UsersDesired(useRequestedAllocation ? request.getAllocatedOffice365User() : 0)
                .setAllocatedOracleDatabasesDesired(useRequestedAllocation ? request.getAllocatedOracleDatabase() : 0)
                .setAllocatedTotalNasSizeDesired(useRequestedAllocation ? normalizeNasSize(request.getAllocatedNasSize()) : 0L)
                .setAllocatedTotalNasSizeSubscriptionDesired(useRequestedAllocation
                        ? normalizeNasSize(request.getAllocatedNasSizeSubscription()) : 0L);
    }

    /**
     * Allocate the new license values for remote tenant
     *
     * @param tenant the remote tenant that changed license
     * @throws Exception
     */
    private void reserveRemoteTenantDesiredAllocation(Tenant tenant) throws Exception {
        // A tenant locked by disconnect keeps its current units untouched for the retention
        // window.
        if (tenant == null || !tenant.isRemoteTenant() || isRemoteLicenseAllocationLockedByDisconnect(tenant)) {
            return;
        }

        // When the desired allocation is not consumed, every unit held under the UUID is removed
        // instead of reserved.
        if (!MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) {
            this.licensingService.removeAllocatedUnits(tenant.getUuid());
            return;
        }

        // validate and perform license allocation
        synchronized (LicensingStateHolder.STATE) {
            // check if requested remote reservation exceeds socket limitations
            validateRemoteTenantDesiredSocketReservation(tenant);

            // The socket check, registration and allocation happen in one block synchronized on
            // LicensingStateHolder.STATE, so no other holder of that monitor can allocate between
            // the check and the allocation.
            this.licensedUnitsManagementService.registerRemoteTenant(tenant.getUuid());
            this.licensingService.allocateLicenseUnits(tenant.getUuid(), toDesiredAllocationInfo(tenant.getLicenseAllocationInfo()));
        }
    }

    /**
     * Returns false in every case where reserveRemoteTenantDesiredAllocation would not reserve, so
     * those cases take the reserve-after-save path.
     */
    private boolean isRemoteTenantDesiredAllocationGrowing(Tenant tenant, AllocationInfo previousAllocation) {
        if (tenant == null || !tenant.isRemoteTenant() || isRemoteLicenseAllocationLockedByDisconnect(tenant)
                || !MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) {
            return false;
        }

        AllocationInfo desired = toDesiredAllocationInfo(tenant.getLicenseAllocationInfo());
        // A missing previous allocation counts as all zeros, so any positive desired dimension of
        // a new tenant counts as growth.
        AllocationInfo previous = previousAllocation != null
                ? previousAllocation
                : new AllocationInfo(0, 0, 0, 0, 0, 0, 0, 0L, 0, 0, 0L);
        // One growing dimension is enough, even when others shrink. For example, protected VMs
        // going from 4 to 6 with allocated going from 10 to 2 still returns true.
        return isAllocationGrowing(desired.getAllocated(), previous.getAllocated())
                || isAllocationGrowing(desired.getAllocatedProtectedVms(), previous.getAllocatedProtectedVms())
                || isAllocationGrowing(desired.getAllocatedForRtr(), previous.getAllocatedForRtr())
                || isAllocationGrowing(desired.getAllocatedProtectedVmsForRtr(), previous.getAllocatedProtectedVmsForRtr())
                || isAllocationGrowing(desired.getAllocatedEc2Instances(), previous.getAllocatedEc2Instances())
                || isAllocationGrowing(desired.getAllocatedPhysicalServers(), previous.getAllocatedPhysicalServers())
                || isAllocationGrowing(desired.getAllocatedPhysicalWorkstations(), previous.getAllocatedPhysicalWorkstations())
                || isAllocationGrowing(desired.getAllocatedOffice365Users(), previous.getAllocatedOffice365Users())
                || isAllocationGrowing(desired.getAllocatedOracleDatabases(), previous.getAllocatedOracleDatabases())
                || isAllocationGrowing(desired.getAllocatedTotalNasSize(), previous.getAllocatedTotalNasSize())
                || isAllocationGrowing(desired.getAllocatedTotalNasSizeSubscription(), previous.getAllocatedTotalNasSizeSubscription());
    }

    /**
     * Null reads as 0 on either side: desired 5 over previous null is growth, while desired null
     * over previous 3 is not.
     */
    private static boolean isAllocationGrowing(Number desired, Number previous) {
        return (desired != null ? desired.longValue() : 0L) > (previous != null ? previous.longValue() : 0L);
    }

    /**
     * With no previous allocation, the tenant's units are removed; otherwise the previous
     * allocation is allocated again.
     */
    private void restoreRemoteTenantAllocation(String tid, AllocationInfo previousAllocation) {
        if (previousAllocation == null) {
            this.licensingService.removeAllocatedUnits(tid);
            return;
        }

        try {
            this.licensingService.allocateLicenseUnits(tid, previousAllocation);
        } catch (Throwable t) {
            // Keep the in-memory license view safe if persisted allocation cleanup failed.
            this.licensedUnitsManagementService.setAllocatedUnits(tid, previousAllocation);
            // Only logged, so the caller's original error is the one that propagates.
            this.alerter.error(t);
        }
    }

    /**
     * Save remote tenant after the allow-license flag changes, under the remote tenant allocation lock.
     *
     * @param tenant the tenant with the flag change to apply
     * @param wasPermitted the previous remote-license permission state
     */
    public void saveRemoteTenantWithAllocationChange(Tenant tenant, boolean wasPermitted) {
        // The allocation lock spans preparation, save and completion. Units are reserved before
        // saving, but releasing them waits until the save has succeeded.
        RemoteTenantAllocationLock.LOCK.lock();
        try {
            // check if allow license flag was changed
            RemoteTenantAllocationChange allocationChange = prepareRemoteTenantAllocationChange(tenant, wasPermitted);
            try {
                // save the tenant with the new flag
                this.gr.save(tenant);
            } catch (Throwable t) {
                // The undo runs before the rethrow, so the units and the in-memory flags are back
                // to their state before the call.
                undoRemoteTenantAllocationChange(tenant, allocationChange, t);
                throw t;
            }
            // after save, do the operations depending on the change
            completeRemoteTenantAllocationChange(tenant, allocationChange);
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }

    /**
     * Returns null when there is nothing to do: the tenant is not remote, the permitted state is
     * unchanged, or it just became permitted but the desired allocation is not consumed.
     */
    private RemoteTenantAllocationChange prepareRemoteTenantAllocationChange(Tenant tenant, boolean wasPermitted) {
        if (tenant == null || !tenant.isRemoteTenant()) {
            return null;
        }

        // check if allow remote license was changed
        boolean permitted = tenant.isRemoteLicenseAllocationPermitted();
        if (permitted == wasPermitted) {
            return null;
        }

        if (!permitted) {
            // A permission that was turned off only records RELEASE. The units are removed after
            // the save, so a failed save leaves them in place.
            return RemoteTenantAllocationChange.release();
        }

        // just permitted the remote tenant to use licenses, validate
        // and perform license allocation
        if (!MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) {
            return null;
        }

        // Captured before allocating, so an undo can bring it back for both RESERVE and TURN_OFF.
        AllocationInfo previousAllocation = this.licensedUnitsManagementService.getAllocatedUnits(tenant.getUuid());
        try {
            synchronized (LicensingStateHolder.STATE) {
                // check if requested socket reservation exceeds socket limitations
                validateRemoteTenantDesiredSocketReservation(tenant);
                this.licensedUnitsManagementService.registerRemoteTenant(tenant.getUuid());
                this.licensingService.allocateLicenseUnits(tenant.getUuid(), toDesiredAllocationInfo(
                        tenant.getLicenseAllocationInfo()));
            }
            return RemoteTenantAllocationChange.reserve(previousAllocation);
        } catch (FatalMultitenancyException e) {
            // A fatal exception leaves this method before the turn-off handling, so the flags are
            // not changed and the caller never reaches the save.
            throw e;
        } catch (Throwable t) {
            // release the allocation if it failed
            this.licensingService.removeAllocatedUnits(tenant.getUuid());
            // The units are removed first, then the flag values are recorded before they are
            // forced to false, so undoRemoteTenantAllocationChange can restore them if the save
            // fails.
            RemoteTenantAllocationChange allocationChange = RemoteTenantAllocationChange.turnOff(previousAllocation,
                    tenant.getAllocateLicenseToRemote(), tenant.getAllocateLicenseToRemoteDesired(), t);

            // remove the permission to allow the tenant to use licenses if it
            // failed to allocate the licenses
            tenant.setAllocateLicenseToRemote(false)
                    .setAllocateLicenseToRemoteDesired(false);
            // The tenant is then saved with allocation to remote off, and
            // completeRemoteTenantAllocationChange raises the turned-off alarm.
            return allocationChange;
        }
    }

    /**
     * Runs only after a successful save. Every failure here is only logged, because the tenant is
     * already stored.
     */
    private void completeRemoteTenantAllocationChange(Tenant tenant, RemoteTenantAllocationChange allocationChange) {
        if (allocationChange == null) {
            return;
        }

        try {
            if (allocationChange.kind == RemoteTenantAllocationChange.KIND.RELEASE) {
                this.licensingService.removeAllocatedUnits(tenant.getUuid());
                // The info message is sent when the tenant's desired allocation is still enabled
                // but the tenant does not support license allocation.
                if (MultitenancyInfoService.isRemoteTenantDesiredAllocationEnabled(tenant)
                        && tenant.isLicenseAllocationUnsupported()) {
                    this.alerter.l7info("services.mt.remote.tenant.allocation.released.unsupported",
                            tenant.getName(), tenant.getRemoteTenantInfo().getVersion());
                }
            } else if (allocationChange.kind == RemoteTenantAllocationChange.KIND.RESERVE) {
                clearRemoteTenantAllocationTurnedOffAlarm(tenant);
                this.alerter.l7info("services.mt.remote.tenant.allocation.reserved.supported", tenant.getName());
            } else {
                // TURN_OFF is the remaining kind. The alarm's reason is taken from the recorded
                // failure's cause chain.
                alarmRemoteTenantAllocationTurnedOff(tenant, getRemoteTenantAllocationTurnedOffReason(allocationChange.failure));
                this.alerter.l7warn("services.mt.remote.tenant.allocation.reserve.failed.supported",
                        tenant.getName(), Utils.getDescription(allocationChange.failure));
                this.alerter.error(allocationChange.failure);
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Called only after a failed save; a null change means there is nothing to undo.
     */
    private void undoRemoteTenantAllocationChange(Tenant tenant, RemoteTenantAllocationChange allocationChange,
                                                 Throwable saveFailure) {
        if (allocationChange == null) {
            return;
        }

        try {
            // RESERVE and TURN_OFF both changed units before the save, so both get the previous
            // allocation back. RELEASE has removed nothing yet.
            if (allocationChange.kind != RemoteTenantAllocationChange.KIND.RELEASE) {
                restoreRemoteTenantAllocation(tenant.getUuid(), allocationChange.previousAllocation);
            }
            // Only TURN_OFF changed the tenant's flags, and they are set back on the in-memory
            // tenant.
            if (allocationChange.kind == RemoteTenantAllocationChange.KIND.TURN_OFF) {
                tenant.setAllocateLicenseToRemote(allocationChange.previousAllocateLicenseToRemote)
                        .setAllocateLicenseToRemoteDesired(allocationChange.previousAllocateLicenseToRemoteDesired);
            }
            // The save failure is reported in every case, and the caller then rethrows it.
            this.alerter.l7error("services.mt.remote.tenant.allocation.change.not.saved",
                    tenant.getName(), Utils.getDescription(saveFailure));
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    private void alarmRemoteTenantAllocationTurnedOff(Tenant tenant, Object reason) {
        // Any earlier alarm of the same type for this tenant is cleared first, then the new one is
        // raised as a licensing warning.
        clearRemoteTenantAllocationTurnedOffAlarm(tenant);
        try {
            this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new RemoteTenantAllocationTurnedOffAlarm(tenant, reason));
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    private static Object getRemoteTenantAllocationTurnedOffReason(Throwable failure) {
        // getThrowableList lists the given throwable first and its causes after it, so walking
        // from the end looks at the deepest cause first.
        List<Throwable> chain = ExceptionUtils.getThrowableList(failure);
        // For example, a LicensingServiceException with its own message, wrapped by an exception
        // built only from that cause, yields the inner message.
        for (int i = chain.size() - 1; i >= 0; i--) {
            Throwable throwable = chain.get(i);
            if (throwable instanceof GenericServiceException || throwable instanceof LicensingServiceException) {
                String message = throwable.getLocalizedMessage();
                Throwable cause = throwable.getCause();
                // A wrapper whose message equals its cause's toString(), as Java's
                // Throwable(Throwable) constructor produces, carries no message of its own and is
                // passed over.
                boolean madeFromCause = cause != null && cause.toString().equals(throwable.getMessage());
                if (message != null && !message.isBlank() && !madeFromCause) {
                    // Prefer concrete service/licensing wrapper messages with business meaning.
                    return message;
                }
            }
        }
        // The fallback when no service or licensing exception in the chain has a usable message.
        return I18nKeyUtils.i18nKey("notification.mt925.reason.unknown");
    }

    /**
     * Public, so it can be called from outside this class. Failures are logged, never thrown.
     */
    public void clearRemoteTenantAllocationTurnedOffAlarm(Tenant tenant) {
        try {
            this.alerter.clearAlarmsForItemByLParamAndType(tenant.getId(), ResourceConstants.TYPE.TENANT,
                    RemoteTenantAllocationTurnedOffAlarm.class);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Records what prepareRemoteTenantAllocationChange did, so the save outcome decides whether
     * completeRemoteTenantAllocationChange or undoRemoteTenantAllocationChange acts on it. RELEASE
     * carries nothing, RESERVE carries the allocation before reserving, and TURN_OFF carries that
     * allocation plus both flag values and the failure.
     */
    private static final class RemoteTenantAllocationChange {
        private final KIND kind;
        private final AllocationInfo previousAllocation;
        /**
         * Boxed, so a null flag value is restored as null.
         */
        private final Boolean previousAllocateLicenseToRemote;
        private final Boolean previousAllocateLicenseToRemoteDesired;
        private final Throwable failure;

        /**
         * RELEASE means the permission was removed, RESERVE that units were allocated, and
         * TURN_OFF that allocation failed and the permission was forced off.
         */
        private enum KIND {
            RELEASE,
            RESERVE,
            TURN_OFF
        }

        private RemoteTenantAllocationChange(KIND kind, AllocationInfo previousAllocation,
                                             Boolean previousAllocateLicenseToRemote, Boolean previousAllocateLicenseToRemoteDesired,
                                             Throwable failure) {
            this.kind = kind;
            this.previousAllocation = previousAllocation;
            this.previousAllocateLicenseToRemote = previousAllocateLicenseToRemote;
            this.previousAllocateLicenseToRemoteDesired = previousAllocateLicenseToRemoteDesired;
            this.failure = failure;
        }

        private static RemoteTenantAllocationChange release() {
            return new RemoteTenantAllocationChange(KIND.RELEASE, null, null, null, null);
        }

        private static RemoteTenantAllocationChange reserve(AllocationInfo previousAllocation) {
            return new RemoteTenantAllocationChange(KIND.RESERVE, previousAllocation, null, null, null);
        }

        /**
         * The only factory that keeps the flag values and the failure.
         */
        private static RemoteTenantAllocationChange turnOff(AllocationInfo previousAllocation,
                                                            Boolean previousAllocateLicenseToRemote,
                                                            Boolean previousAllocateLicenseToRemoteDesired,
                                                            Throwable failure) {
            return new RemoteTenantAllocationChange(KIND.TURN_OFF, previousAllocation, previousAllocateLicenseToRemote,
                    previousAllocateLicenseToRemoteDesired, failure);
        }
    }

    private void validateRemoteTenantRequestedAllocationReservation(Tenant tenant, CreateTenantRequest request)
            throws MultitenancyServiceException, LicenseNotEnoughUnits {
        // Skips non-remote tenants, a null request, a tenant locked by disconnect that already has
        // a UUID, and a request that does not consume licenses. && binds tighter than ||, so the
        // UUID guard applies only to the disconnect check.
        if (tenant == null || !tenant.isRemoteTenant() || request == null
                || tenant.getUuid() != null && isRemoteLicenseAllocationLockedByDisconnect(tenant)
                || !isRemoteTenantRequestedAllocationConsumed(tenant, request)) {
            return;
        }

        AllocationInfo allocationInfo = toRequestedAllocationInfo(request);
        // The socket check runs before the licensing unit validation, so an exceeded socket limit
        // is reported first.
        validateRemoteTenantRequestedSocketReservation(tenant, allocationInfo);
        this.licensingService.validateLicenseUnits(tenant.getUuid(), allocationInfo);
    }

    /**
     * The request consumes licenses only when it asks to allocate them and the tenant permits
     * remote license allocation.
     */
    private boolean isRemoteTenantRequestedAllocationConsumed(Tenant tenant, CreateTenantRequest request) {
        if (!request.isAllocateLicenseToRemote()) {
            return false;
        }
        return tenant.isRemoteLicenseAllocationPermitted();
    }

    /**
     * Dimensions follow the AllocationInfo constructor order, the same order
     * toDesiredAllocationInfo uses; null NAS sizes become 0.
     */
    private AllocationInfo toRequestedAllocationInfo(CreateTenantRequest request) {
        return new AllocationInfo(
                request.getAllocated(),
                request.getAllocatedProtectedVms(),
                request.getAllocatedEc2Instance(),
                request.getAllocatedPhysicalServer(),
                request.getAllocatedPhysicalWorkstation(),
                request.getAllocatedOffice365User(),
                request.getAllocatedOracleDatabase(),
                normalizeNasSize(request.getAllocatedNasSize()),
                request.getAllocatedForRtr(),
                request.getAllocatedProtectedVmsForRtr(),
                normalizeNasSize(request.getAllocatedNasSizeSubscription()));
    }

    private void validateRemoteTenantRequestedSocketReservation(Tenant tenant, AllocationInfo allocationInfo)
            throws MultitenancyServiceException {
        // Only SOCKET licensing that is not workload based limits remote reservations; any other
        // license returns at once.
        if (licensingService.isWorkloadLicense() || licensingService.getLicensingMode() != LicensingConstants.LIMIT_MODE.SOCKET) {
            return;
        }

        // Both checks use the request values, so they test the allocation before it is stored.
        ExtendedLicenseInfoResponse licenseInfo = this.licensingService.getExtendedLicenseInfo();
        // check if for socket license this remote tenant allocation exceeds the global socket count
        validateRemoteTenantDesiredSocketReservation(tenant,
                licenseInfo.getGlobalSocketLimit(),
                allocationInfo.getAllocated(),
                "services.licensing.allocation.unit.sockets",
                0);
        // RTR desired reservation sums and local RTR socket consumption must fit the RTR limit together.
        validateRemoteTenantDesiredSocketReservation(tenant,
                licenseInfo.getGlobalSocketLimitForRtr(),
                allocationInfo.getAllocatedForRtr(),
                "services.licensing.allocation.unit.sockets.rtr",
                1);
    }

    /**
     * Notify to MSP that the licenses of a tenant was changed
     *
     * @param tenant
     */
    private void notifyRemoteTenantAllocatedLicenseChanged(Tenant tenant) {
        // Null and local tenants are ignored.
        if (tenant == null || !tenant.isRemoteTenant()) {
            return;
        }

        try {
            // Only a connected tenant is notified; nothing is sent for a disconnected one.
            if (this.remoteTenantConnectionInfoService.isConnected(tenant.getUuid())) {
                this.mspPreLoadService.notifyMspAllocatedLicenseChanged(tenant.getUuid());
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Reads the desired fields in AllocationInfo constructor order: allocated, protected VMs, EC2,
     * physical servers, physical workstations, Office 365 users, Oracle databases, NAS size, RTR,
     * protected VMs for RTR, NAS subscription.
     */
    private AllocationInfo toDesiredAllocationInfo(LicenseAllocationInfo licenseAllocationInfo) {
        return new AllocationInfo(
                licenseAllocationInfo.getAllocatedDesired(),
                licenseAllocationInfo.getAllocatedProtectedVmsDesired(),
                licenseAllocationInfo.getAllocatedEc2InstancesDesired(),
                licenseAllocationInfo.getAllocatedPhysicalServersDesired(),
                licenseAllocationInfo.getAllocatedPhysicalWorkstationsDesired(),
                licenseAllocationInfo.getAllocatedOffice365UsersDesired(),
                licenseAllocationInfo.getAllocatedOracleDatabasesDesired(),
                licenseAllocationInfo.getAllocatedTotalNasSizeDesired(),
                licenseAllocationInfo.getAllocatedForRtrDesired(),
                licenseAllocationInfo.getAllocatedProtectedVmsForRtrDesired(),
                licenseAllocationInfo.getAllocatedTotalNasSizeSubscriptionDesired());
    }

    /**
     * Null becomes 0; every other value, negative ones included, passes through unchanged.
     */
    private Long normalizeNasSize(Long allocatedNasSize) {
        return allocatedNasSize != null ? allocatedNasSize : 0L;
    }

    private void validateRemoteTenantDesiredSocketReservation(Tenant tenant) throws MultitenancyServiceException {
        // Same checks as the request-based variant, but against the stored desired values. Skipped
        // for non-remote tenants, for an unconsumed desired allocation, and for licenses other
        // than non-workload SOCKET mode. Called by reservation, rollback and permission changes.
        if (tenant == null || !tenant.isRemoteTenant() || !MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)
                || licensingService.isWorkloadLicense() || licensingService.getLicensingMode() != LicensingConstants.LIMIT_MODE.SOCKET) {
            return;
        }

        ExtendedLicenseInfoResponse licenseInfo = this.licensingService.getExtendedLicenseInfo();
        LicenseAllocationInfo allocationInfo = tenant.getLicenseAllocationInfo();
        validateRemoteTenantDesiredSocketReservation(tenant,
                licenseInfo.getGlobalSocketLimit(),
                allocationInfo.getAllocatedDesired(),
                "services.licensing.allocation.unit.sockets",
                0);
        // Check desired RTR sockets as a global remote-tenant total plus live local RTR socket use.
        validateRemoteTenantDesiredSocketReservation(tenant,
                licenseInfo.getGlobalSocketLimitForRtr(),
                allocationInfo.getAllocatedForRtrDesired(),
                "services.licensing.allocation.unit.sockets.rtr",
                1);
    }

    /**
     * allocationType 0 checks standard sockets and 1 checks RTR sockets.
     */
    private void validateRemoteTenantDesiredSocketReservation(Tenant editedTenant, Integer limit, Integer requested,
                                                              String unitNameKey, int allocationType)
            throws MultitenancyServiceException {
        // A missing or non-positive limit skips the check.
        if (limit == null || limit <= 0) {
            return;
        }

        // The requested value goes through AllocationInfo.toNonNegative before it is added to the
        // sum.
        long requestedValue = AllocationInfo.toNonNegative(requested);
        long allocatedByOtherRemoteTenants = getOtherRemoteTenantsDesiredSocketAllocation(editedTenant, allocationType);
        // allocationType == 1 asks for the RTR figure.
        long usedByLocalTenants = this.licensedUnitsManagementService.getLocalSocketUseForRemoteReservation(
                editedTenant.getUuid(), requestedValue, allocationType == 1);
        // Fails when the sum exceeds the limit. With limit 20, other remote tenants 8 and local
        // use 5, a request of 7 reaches exactly 20 and passes, while 8 gives 21 and throws.
        if (allocatedByOtherRemoteTenants + usedByLocalTenants + requestedValue > limit) {
            throw new MultitenancyServiceException(Lang.get("services.licensing.allocation.exceed.limit",
                    Lang.get(unitNameKey)))
                    .setSilent(true);
        }
    }

    private long getOtherRemoteTenantsDesiredSocketAllocation(Tenant editedTenant, int allocationType)
            throws MultitenancyServiceException {
        try {
            long allocated = 0;
            // Every tenant is read on each check, so the cost grows with the number of tenants.
            Collection<Tenant> tenants = this.gr.getAll(Tenant.class);
            for (Tenant tenant : tenants) {
                // skip edited tenant
                if (!isSameTenant(editedTenant, tenant)) {
                    if (tenant.isRemoteTenant() && MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant)) {
                        allocated += getDesiredSocketAllocation(tenant.getLicenseAllocationInfo(), allocationType);
                    }
                }
            }
            return allocated;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Ids are compared when both are set, otherwise UUIDs. A null UUID on the left never matches,
     * so no tenant is skipped in that case.
     */
    private boolean isSameTenant(Tenant left, Tenant right) {
        if (left == null || right == null) {
            return false;
        }
        // compare by the entity id
        if (left.getId() != null && right.getId() != null) {
            return left.getId().equals(right.getId());
        }
        // or compare the uuid
        return left.getUuid() != null && left.getUuid().equals(right.getUuid());
    }

    private int getDesiredSocketAllocation(LicenseAllocationInfo allocationInfo, int allocationType) {
        if (allocationInfo == null) {
            return 0;
        }
        // 1 selects the RTR desired sockets; any other type falls back to the standard desired
        // sockets.
        return switch (allocationType) {
            case 1 -> AllocationInfo.toNonNegative(allocationInfo.getAllocatedForRtrDesired());
            default -> AllocationInfo.toNonNegative(allocationInfo.getAllocatedDesired());
        };
    }

    /**
     * Locked only when the remote tenant supports allocation, is not connected, has allocation to
     * remote set to TRUE (null counts as off), has a last-disconnected time, and its retention
     * window has not yet passed. For example, a tenant disconnected at 10:00 with 24 retention
     * hours stays locked until 10:00 the next day.
     */
    private boolean isRemoteLicenseAllocationLockedByDisconnect(Tenant tenant) {
        if (tenant == null || !tenant.isRemoteTenant() || tenant.isLicenseAllocationUnsupported() || this.remoteTenantConnectionInfoService
                .isConnected(tenant.getUuid()) || !Boolean.TRUE.equals(tenant.getAllocateLicenseToRemote())
                || tenant.getRemoteTenantInfo() == null || tenant.getRemoteTenantInfo().getLastDisconnected() == null) {
            return false;
        }
        // isAfterNow compares with the current time on every call, so the lock ends by itself
        // without any write.
        return tenant.getRemoteTenantInfo().getLastDisconnected().plusHours(resolveLicenseRetentionHours(tenant)).isAfterNow();
    }

    private boolean isRemoteLicenseAllocationFrozen(Tenant tenant) {
        // && binds first, so this reads (tenant != null && unsupported) || lockedByDisconnect, and
        // the second check returns false for null.
        return tenant != null && tenant.isLicenseAllocationUnsupported()
                || isRemoteLicenseAllocationLockedByDisconnect(tenant);
    }

    private int resolveLicenseRetentionHours(Tenant tenant) {
        // The hours come from LicenseAllocationRetentionUtils.resolve, given both the applied and
        // the desired retention value and unit.
        return LicenseAllocationRetentionUtils.resolve(tenant.getAllocateLicenseRetentionValue(),
                tenant.getRetentionUnitIsDays(), tenant.getAllocateLicenseRetentionValueDesired(),
                tenant.getRetentionUnitIsDaysDesired());
    }

    private void validateLicenseAllocationRetention(CreateTenantRequest request) throws MultitenancyServiceException {
        // Rejected with a silent exception when the requested retention value and unit fail
        // isValid.
        if (!LicenseAllocationRetentionUtils.isValid(request.getAllocateLicenseRetentionValue(),
                request.isRetentionUnitIsDays())) {
            throw new MultitenancyServiceException(Lang.get("services.mt.remote.license.retention.invalid"))
                    .setSilent(true);
        }
    }

    private void doRemoveTenant(RemoveTenantRequest request) throws MultitenancyServiceException {
        // Chooses by the request's remote flag, not by the stored tenant's type.
        if (request.isRemoteTenant()) {
            doRemoveRemoteTenant(request);
        } else {
            doRemoveLocalTenant(request);
        }
    }

    /**
     * Disconnect first, then remove. Units are released only after the local removal succeeded,
     * because a failure there throws, and only when the removal was not skipped on lock failure.
     */
    private void doRemoveRemoteTenant(RemoveTenantRequest request) throws MultitenancyServiceException {
        // Read before the removal, because the units are released under this UUID afterwards.
        String tenantUuid = request.getTenant().getUuid();

        // if the remote tenant is connected: disconnect
        try {
            // A disconnect failure stops the removal before anything is deleted.
            if (this.remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
                this.remoteTenantConnectionInfoService.disconnectRemoteTenant(tenantUuid, true);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }

        // remove; the removal may have been skipped on lock failure: keep the units of an existing tenant
        if (!doRemoveLocalTenant(request)) {
            return;
        }

        // remove the allocated units
        this.licensingService.removeAllocatedUnits(tenantUuid);
    }

    /**
     * @return false when the removal was skipped because the tenant lock could not be taken
     */
    private boolean doRemoveLocalTenant(RemoveTenantRequest request) throws MultitenancyServiceException {
        LockResult lock = null;
        // Reattached before locking, so the lock status and the UUID are read from the attached
        // tenant.
        Tenant tenant = this.gr.reattach(request.getTenant());
        String tid = tenant.getUuid();
        // A silent removal marks both the final event and any failure alarm as transient.
        boolean silent = request.isSilent();

        try {
            // check if the lock status is under data-out collection
            LockedStatus lockedStatus = this.lockService.getLockedStatus(tenant);
            // A tenant held with the TENANT_DATA_COLLECTION reason has its collection stopped
            // before the exclusive DELETE lock is requested.
            if (lockedStatus != null && lockedStatus.getLockReasons()
                    .contains(LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION)) {
                // stop the data-out when removing the tenant
                this.mtDataCollectOperation.stop(tid, Lang.get("services.mt.data.collect.stop.reason.before.removed"));
            }

            // lock exclusively for tenant deletion
            lock = lockExclusively(tenant,
                    toLockOwner(Lang.get("services.mt.lock.removal")), LockingConstants.LOCK_REASON.DELETE);

            // reattach after acquire the lock
            tenant = this.gr.reattach(tenant);

            // disable the tenant if it is enabled
            if (MultitenancyInfoService.isEnabled(tid)) {
                // An enabled tenant is disabled through multitenancyService with the MANUAL reason
                // before the removal hooks run.
                EnableTenantRequest disableRequest = new EnableTenantRequest()
                        .setEnable(false)
                        .setRemoteTenant(request.isRemoteTenant())
                        .setTenant(tenant)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL);
                this.multitenancyService.enable(disableRequest);
            }

            // release
            this.tenantInitializationService.runRemoval(tenant.getUuid(), tenant.getNameDesired(),
                    request.isRemoteTenant(), request.isDestroy(),
                    this.tenantService.isCreationAbandoned(tenant));

            // clear current alarms before to add a final alarm
            this.alerter.clearAlarmsForItem(tenant);

            // reattach before the removal
            Tenant finalTenant = this.gr.reattach(tenant);

            // remove the file structure
            boolean wasDestroyed = false;
            // References and files are removed in one try block. A failure in removeReference also
            // skips the file removal, and either failure is only logged, so the removal still
            // completes and the method returns true.
            try {
                // remove references linked to the tenant
                removeReference(tid, tenant.getId());
                // remove directly the tenant
                this.tenantDiscoveryService.remove(finalTenant, request.isDestroy());
                // Set only after the file removal returned. If destroy was requested but the
                // removal threw, the event and runAfterRemoval receive false.
                wasDestroyed = request.isDestroy();
            } catch (Throwable t) {
                this.alerter.error(t);
            }

            // deleted
            this.alerter.eventInfo(EventConstants.SOURCE.MT,
                    new TenantRemovedEvent(tenant.getNameDesired(), wasDestroyed).setTransient(silent));

            // release
            this.tenantInitializationService.runAfterRemoval(tenant.getUuid(), tenant.getNameDesired(),
                    request.isRemoteTenant(), wasDestroyed);
            return true;
        } catch (Throwable t) {
            // Only a lock failure that happens before any lock was taken, with skipOnLockFail set,
            // is swallowed: no alarm is raised, and false tells doRemoveRemoteTenant to keep the
            // units.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return false;
            }

            String reason = Utils.getDescription(t);
            // Folder permission problems get a fixed message in place of the raw description.
            if (Utils.isFolderPermissionIssue(t)) {
                reason = Lang.get("services.mt.tenant.folder.inaccessible");
            }

            this.alerter.alarmWarning(EventConstants.SOURCE.MT,
                    new TenantRemoveFailedAlarm(tenant, reason).setTransient(silent));

            throw new MultitenancyServiceException(t);
        } finally {
            // unlock
            this.lockService.unlock(lock);
        }
    }

    /**
     * Remove resources references
     *
     * @param tid
     * @throws MultitenancyServiceException
     */
    private void removeReference(String tid, Long tenantId) throws MultitenancyServiceException {
        // License and statistic records are removed by tenant UUID, while events and agenda
        // entries are removed by entity id. The returned ids and counts go into one info message,
        // and any failure is wrapped and rethrown, which doRemoveLocalTenant only logs.
        try {
            // remove tenant license
            Long tenantLicenseId = this.tenantLicenseService.removeTenantLicenseByTenant(tid);

            // remove tenant statistic
            Long tenantStatisticId = this.tenantStatisticService.removeByTenantUuid(tid);

            // TenantEvent
            int recordsTenantEventCleaned = this.tenantEventService.runRemoveTenantEventListUntilDoneByTenant(tenantId);

            // TenantAgenda
            int recordsTenantAgendaCleaned = this.tenantAgendaService.runRemoveTenantAgendaListUntilDoneByTenant(tenantId);

            // notify
            this.alerter.l7info("services.mt.tenant.refer.items.by.tenant.removal.info", tid, tenantLicenseId,
                    tenantStatisticId, recordsTenantEventCleaned, recordsTenantAgendaCleaned);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
}
