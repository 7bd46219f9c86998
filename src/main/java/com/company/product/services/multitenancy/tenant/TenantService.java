/*
 * Keeps persisted Tenant records and, for remote tenants, the licensed-unit reservation consistent
 * with them. Each write method reattaches the given tenant through gr, changes its StateInfo or
 * the tenant, saves it in its own REQUIRES_NEW transaction, logs the change through alerter, and
 * wraps any failure in TenantServiceException. rollback reverts pending edits and registers a
 * transaction callback that sets the remote tenant's reservation in licensedUnitsManagementService
 * once the commit outcome is known. Read methods query through gr, except two that open plain JDBC
 * connections from a DatabaseConfiguration.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.event.RemoteTenantAllocationTurnedOffAlarm;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.updater.database.DatabaseConfiguration;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class TenantService
{

    /**
     * Start time of this JVM, used to tell whether a Tenant has been created during the current run.
     */
    private static final DateTime PRODUCT_START_TIME = new DateTime(ManagementFactory.getRuntimeMXBean().getStartTime());

    /**
     * Receives the keyed info messages such as services.mt.enabled and the error reports raised
     * for lock and reconciliation problems.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;
    /**
     * Reattaches detached tenants, saves or flushes entities and runs every attribute query in
     * this class.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LicensingService licensingService;
    /**
     * Holds the per-uuid unit reservation that rollback reads first and later overwrites or
     * removes.
     */
    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;
    /**
     * Used only to open a separate transaction from the after-completion callback, where the
     * rollback transaction has already ended.
     */
    @Autowired
    @Qualifier("transactionManager")
    private PlatformTransactionManager transactionManager;

    /**
     * Check invoked during a rollback when the remote tenant's socket reservation would grow, while the licensing state is
     * locked.
     */
    @FunctionalInterface
    public interface RemoteReservationGrowthCheck
    {
        /**
         * Called by rollback while it holds the LicensingStateHolder.STATE monitor, and only when
         * the restored allocation needs more sockets or RTR sockets than are reserved; throwing
         * stops rollback before any units are allocated, and its catch block then restores the
         * earlier reservation.
         */
        void check(Tenant tenant) throws Exception;
    }

    /**
     * Commits the progress value in its own transaction, independent of any caller transaction,
     * and saves only the StateInfo, not the tenant.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setProgress(Tenant tenant, Integer progress) throws TenantServiceException
    {
        try
        {
            tenant = gr.reattach(tenant);
            tenant.getStateInfo().setProgress(progress);
            gr.save(tenant.getStateInfo());
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * A null changeReason keeps the stored reason unchanged, but null is still passed to the log
     * message.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setEnabled(Tenant tenant, boolean isEnabled, @N MultitenancyConstants.STATE_CHANGE_REASON changeReason) throws TenantServiceException
    {
        try
        {
            tenant = gr.reattach(tenant);
            tenant.getStateInfo().setEnabled(isEnabled);
            if (changeReason != null)
            {
                tenant.getStateInfo().setStateChangeReason(changeReason);
            }
            gr.save(tenant.getStateInfo());
            alerter.l7info(Options.prefixedBy(tenant), isEnabled ? "services.mt.enabled" : "services.mt.disabled", changeReason);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Writing the same status again is a no-op: nothing is saved and no log entry is made.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(Tenant tenant, StateInfo.STATUS status) throws TenantServiceException
    {
        try
        {
            tenant = gr.reattach(tenant);
            if (tenant.getStateInfo().getStatus() != status)
            {
                tenant.getStateInfo().setStatus(status);
                gr.saveAndFlush(tenant.getStateInfo());
                alerter.l7info(Options.prefixedBy(tenant), "services.mt.status.change", status);
            }
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Every state resets status to NONE and progress to 0; an ok state also clears the alert,
     * applies pending edits, clears the change status and clears turned-off-allocation alarms. The
     * whole tenant is saved, and callers should keep the returned reattached instance.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Tenant setState(Tenant tenant, Stateful.STATE state) throws TenantServiceException
    {
        try
        {
            tenant = gr.reattach(tenant);
            // Only reports an error when a remote tenant is saved without the allocation lock; the
            // state change still goes ahead.
            reportSaveOutsideAllocationLock(tenant);
            tenant.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk())
            {
                tenant.getStateInfo().setAlert(null);
                tenant.applyEditChanges();
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsWithPreservedEventsForItem(tenant, RemoteTenantAllocationTurnedOffAlarm.class);
            }
            gr.saveAndFlush(tenant);
            alerter.l7info(Options.prefixedBy(tenant), state.isOk() ? "services.mt.state.change1" : "services.mt.state.change2", state);
            return tenant;
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * An existing Alert gets its title, description and error code copied in rather than being
     * replaced, so the same alert object stays attached to the StateInfo.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void attachAlert(Tenant tenant, Alert alert) throws TenantServiceException
    {
        try
        {
            tenant = gr.reattach(tenant);
            StateInfo stateInfo = tenant.getStateInfo();
            if (stateInfo.getAlert() == null)
            {
                stateInfo.setAlert(alert);
            }
            else
            {
                stateInfo.getAlert().setTitle(alert.getTitle()).setDescription(alert.getDescription()).setErrorCode(alert.getErrorCode());
            }
            gr.saveAndFlush(stateInfo);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Reverts the tenant's pending edits; for a remote tenant it also puts back the unit
     * reservation that matches the reverted allocation, deferring the final reservation value
     * until the transaction's outcome is known.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void rollback(Tenant tenant, RemoteReservationGrowthCheck growthCheck) throws TenantServiceException
    {
        // Declared outside the try so the catch block can restore the reservation; tenantUuid
        // stays null for local tenants, which makes the catch skip that step.
        String tenantUuid = null;
        AllocationInfo previousAllocation = null;
        try
        {
            tenant = gr.reattach(tenant);
            reportSaveOutsideAllocationLock(tenant);
            tenant.rollbackEditChanges();
            if (tenant.isRemoteTenant())
            {
                tenantUuid = tenant.getUuid();
                // Snapshot of the reservation before anything changes, used on failure or on
                // transaction rollback.
                previousAllocation = licensedUnitsManagementService.getAllocatedUnits(tenantUuid);
                // Built from the tenant's allocation after rollbackEditChanges; null means no
                // units should stay reserved for this tenant.
                AllocationInfo desiredAllocation = MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(tenant) ?
                        toCurrentAllocationInfo(tenant.getLicenseAllocationInfo()) :
                        null;
                // Field-by-field maximum of the two, used while the outcome is uncertain; for
                // example previous allocated 5 and RTR 0 with desired allocated 3 and RTR 2 gives
                // allocated 5 and RTR 2.
                AllocationInfo conservativeAllocation = coverBothAllocations(previousAllocation, desiredAllocation);
                // When synchronization is active the final reservation is set by the callback
                // below; otherwise the reservation is changed right away in this method.
                boolean transactionActive = org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive();
                if (transactionActive)
                {
                    final String reservedTenantUuid = tenantUuid;
                    final AllocationInfo savedAllocation = previousAllocation;
                    // After commit the reservation becomes the desired allocation (or is removed
                    // if null); after rollback it returns to the snapshot; for any other outcome
                    // the persisted tenant is reread in a new transaction, and if that fails the
                    // conservative union is kept and an error is reported.
                    org.springframework.transaction.support.TransactionSynchronizationManager.registerSynchronization(new org.springframework.transaction.support.TransactionSynchronization()
                    {
                        @Override
                        public void afterCompletion(int status)
                        {
                            if (status == org.springframework.transaction.support.TransactionSynchronization.STATUS_COMMITTED)
                            {
                                restoreRemoteTenantAllocationReservation(reservedTenantUuid, desiredAllocation);
                            }
                            else if (status == org.springframework.transaction.support.TransactionSynchronization.STATUS_ROLLED_BACK)
                            {
                                restoreRemoteTenantAllocationReservation(reservedTenantUuid, savedAllocation);
                            }
                            else
                            {
                                try
                                {
                                    restoreRemoteTenantAllocationReservation(reservedTenantUuid, readPersistedRemoteTenantAllocation(reservedTenantUuid));
                                }
                                catch (Throwable reconciliationFailure)
                                {
                                    restoreRemoteTenantAllocationReservation(reservedTenantUuid, conservativeAllocation);
                                    alerter.error(new IllegalStateException(
                                            "Unknown transaction outcome for remote tenant " + reservedTenantUuid
                                                    + "; retaining conservative license reservation",
                                            reconciliationFailure));
                                }
                            }
                        }
                    });
                }
                // The growth check and the allocation run under the same licensing-state monitor,
                // so both see one licensing state.
                if (desiredAllocation != null)
                {
                    synchronized (LicensingStateHolder.STATE)
                    {
                        if (isSocketReservationGrowing(desiredAllocation, previousAllocation))
                        {
                            growthCheck.check(tenant);
                        }
                        // With synchronization active the reservation is widened right after
                        // allocating, so until afterCompletion runs it covers both the old and the
                        // new amounts.
                        licensingService.allocateLicenseUnits(tenantUuid, desiredAllocation);
                        if (transactionActive)
                        {
                            restoreRemoteTenantAllocationReservation(tenantUuid, conservativeAllocation);
                        }
                    }
                }
                else if (!transactionActive)
                {
                    licensingService.removeAllocatedUnits(tenantUuid);
                }
            }
            // A tenant still pending creation keeps that change status, so the create-pending
            // query and isCreationAbandoned can still find it.
            if (!tenant.getStateInfo().getChangeStatus().createIsPending())
            {
                tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            gr.saveAndFlush(tenant);
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.rollback");
        }
        catch (Throwable t)
        {
            // Puts the snapshot back at once on any failure; the registered callback, seeing a
            // rollback, sets the same snapshot again.
            if (tenantUuid != null)
            {
                restoreRemoteTenantAllocationReservation(tenantUuid, previousAllocation);
            }
            throw new TenantServiceException(t);
        }
    }

    /**
     * A null allocation removes the tenant's reservation entry; any other value replaces it.
     */
    private void restoreRemoteTenantAllocationReservation(String tenantUuid, @N AllocationInfo previousAllocation)
    {
        if (previousAllocation == null)
        {
            licensedUnitsManagementService.removeAllocatedUnits(tenantUuid);
        }
        else
        {
            licensedUnitsManagementService.setAllocatedUnits(tenantUuid, previousAllocation);
        }
    }

    /**
     * Runs in a new transaction because the caller is an after-completion callback. It throws when
     * the tenant is missing or no longer remote, so the caller falls back to the conservative
     * reservation; otherwise it returns the desired allocation or null, by the same consumed check
     * as rollback.
     */
    private AllocationInfo readPersistedRemoteTenantAllocation(String tenantUuid)
    {
        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return transaction.execute(status ->
        {
            Tenant persisted = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            if (persisted == null || !persisted.isRemoteTenant())
            {
                throw new IllegalStateException("Cannot reconcile remote tenant " + tenantUuid);
            }
            return MultitenancyInfoService.isRemoteTenantDesiredAllocationConsumed(persisted) ?
                    MultitenancyInfoService.getDesiredTenantAllocationInfo(persisted) :
                    null;
        });
    }

    /**
     * Compares only the socket and RTR socket counts, with a null reservation counted as zero; for
     * example desired 4 and RTR 0 against reserved 4 and RTR 1 is not growing, while desired 5 is.
     */
    private static boolean isSocketReservationGrowing(AllocationInfo desired, @N AllocationInfo reserved)
    {
        long reservedSockets = reserved == null ? 0L : AllocationInfo.toNonNegative(reserved.getAllocated());
        long reservedRtrSockets = reserved == null ? 0L : AllocationInfo.toNonNegative(reserved.getAllocatedForRtr());
        return AllocationInfo.toNonNegative(desired.getAllocated()) > reservedSockets ||
               AllocationInfo.toNonNegative(desired.getAllocatedForRtr()) > reservedRtrSockets;
    }

    /**
     * If one side is null the other is returned as it is, so two nulls give null; otherwise every
     * field takes the larger normalized value.
     */
    private static AllocationInfo coverBothAllocations(@N AllocationInfo previous, @N AllocationInfo desired)
    {
        if (previous == null)
        {
            return desired;
        }
        if (desired == null)
        {
            return previous;
        }
        return new AllocationInfo(
                maxNonNegative(previous.getAllocated(), desired.getAllocated()),
                maxNonNegative(previous.getAllocatedProtectedVms(), desired.getAllocatedProtectedVms()),
                maxNonNegative(previous.getAllocatedEc2Instances(), desired.getAllocatedEc2Instances()),
                maxNonNegative(previous.getAllocatedPhysicalServers(), desired.getAllocatedPhysicalServers()),
                maxNonNegative(previous.getAllocatedPhysicalWorkstations(), desired.getAllocatedPhysicalWorkstations()),
                maxNonNegative(previous.getAllocatedOffice365Users(), desired.getAllocatedOffice365Users()),
                maxNonNegative(previous.getAllocatedOracleDatabases(), desired.getAllocatedOracleDatabases()),
                maxNonNegative(previous.getAllocatedTotalNasSize(), desired.getAllocatedTotalNasSize()),
                maxNonNegative(previous.getAllocatedForRtr(), desired.getAllocatedForRtr()),
                maxNonNegative(previous.getAllocatedProtectedVmsForRtr(), desired.getAllocatedProtectedVmsForRtr()),
                maxNonNegative(previous.getAllocatedTotalNasSizeSubscription(), desired.getAllocatedTotalNasSizeSubscription()));
    }

    /**
     * Integer overload for count fields; both values go through AllocationInfo.toNonNegative
     * before taking the maximum.
     */
    private static int maxNonNegative(@N Integer first, @N Integer second)
    {
        return Math.max(AllocationInfo.toNonNegative(first), AllocationInfo.toNonNegative(second));
    }

    /**
     * Long overload for the NAS size fields, with the same normalization as the Integer version.
     */
    private static long maxNonNegative(@N Long first, @N Long second)
    {
        return Math.max(AllocationInfo.toNonNegative(first), AllocationInfo.toNonNegative(second));
    }

    /**
     * Reports but never throws; the check passes only when the current thread holds
     * RemoteTenantAllocationLock.LOCK.
     */
    private void reportSaveOutsideAllocationLock(Tenant tenant)
    {
        if (tenant != null && tenant.isRemoteTenant() && !RemoteTenantAllocationLock.LOCK.isHeldByCurrentThread())
        {
            alerter.error(new IllegalStateException(
                    "Remote tenant " + tenant.getUuid() + " is saved outside the allocation lock"));
        }
    }

    /**
     * Converts the tenant's license allocation into an {@link AllocationInfo}.
     */
    private AllocationInfo toCurrentAllocationInfo(LicenseAllocationInfo licenseAllocationInfo)
    {
        // Arguments follow the same constructor order as coverBothAllocations, so each
        // LicenseAllocationInfo getter lands in the matching AllocationInfo field.
        return new AllocationInfo(licenseAllocationInfo.getAllocated(),
                licenseAllocationInfo.getAllocatedProtectedVms(),
                licenseAllocationInfo.getAllocatedEc2Instances(),
                licenseAllocationInfo.getAllocatedPhysicalServers(),
                licenseAllocationInfo.getAllocatedPhysicalWorkstations(),
                licenseAllocationInfo.getAllocatedOffice365Users(),
                licenseAllocationInfo.getAllocatedOracleDatabases(),
                licenseAllocationInfo.getAllocatedTotalNasSize(),
                licenseAllocationInfo.getAllocatedForRtr(),
                licenseAllocationInfo.getAllocatedProtectedVmsForRtr(),
                licenseAllocationInfo.getAllocatedTotalNasSizeSubscription());
    }

    /**
     * Loads every tenant and removes each label whose id matches, including duplicates; only
     * tenants that lost a label are saved, and the message is logged once even when none matched.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeLabelFromTenants(Label label) throws TenantServiceException
    {
        try
        {
            Collection<Tenant> tenants = gr.getAll(Tenant.class);

            for (Tenant tenant : tenants)
            {
                boolean wasRemoved = false;
                Iterator<Label> iterator = tenant.getLabels().iterator();
                while (iterator.hasNext()) {
                    Label tl = iterator.next();
                    if (tl.getId().equals(label.getId())) {
                        iterator.remove();
                        wasRemoved = true;
                    }
                }
                if (wasRemoved) {
                    gr.save(tenant);
                }
            }
            alerter.l7info("services.mt.label.removed.from.tenants", label.getName());
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Matches any status in the intermediate set and returns local tenants only.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getInIntermediateStatuses() throws TenantServiceException
    {
        try
        {
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"), "stateInfo.status", StateInfo.STATUS.getIntermediateStates(), "type", Tenant.TYPE.LOCAL_TENANT);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Local tenants whose change status is CREATE_PENDING, the same set isCreationAbandoned
     * examines.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getInCreatePendingChangeStatuses() throws TenantServiceException
    {
        try
        {
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"), "stateInfo.changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING, "type", Tenant.TYPE.LOCAL_TENANT);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Checks whether the Tenant was created during current run (see {@link TenantService#PRODUCT_START_TIME}).
     */
    public boolean isCreatedByCurrentRun(Tenant tenant)
    {
        // A null added time gives false; a tenant added exactly at JVM start counts as created in
        // this run.
        return tenant.getAdded() != null && !tenant.getAdded().isBefore(PRODUCT_START_TIME);
    }

    /**
     * Checks if a Tenant is in the process of being added and the record has been lost in the process.
     */
    public boolean isCreationAbandoned(Tenant tenant)
    {
        // For a local CREATE_PENDING tenant, one added before this JVM started is abandoned, and
        // so is one added during this run whose state is INACCESSIBLE; any other such tenant is
        // treated as still being created.
        StateInfo stateInfo = tenant.getStateInfo();

        if (tenant.isRemoteTenant() || stateInfo == null || stateInfo.getChangeStatus() != StateInfo.CHANGE_STATUS.CREATE_PENDING)
        {
            //It's either already added or not in the process of being added.
            return false;
        }

        return !isCreatedByCurrentRun(tenant) || stateInfo.getState() == Stateful.STATE.INACCESSIBLE;
    }

    /**
     * Get only enabled tenants.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getEnabledTenant() throws TenantServiceException
    {
        try
        {
            // No type filter, so enabled local and remote tenants are both returned.
            return gr.getMultipleByAttribute(Tenant.class, Restriction.withAlias("stateInfo"), "stateInfo.enabled", true);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Get remote or local but only enabled tenants.
     *
     * @param remoteTenant true gets enabled remote tenants, false enabled local tenants
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getEnabledTenant(boolean remoteTenant) throws TenantServiceException
    {
        try
        {
            // Both conditions must hold: enabled StateInfo and the chosen tenant type.
            return gr.getMultipleByAttribute(
                    Tenant.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.enabled", true,
                    "type", remoteTenant ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Get all tenants of one type
     *
     * @param remoteTenant true gets remote tenants, false local tenants
     */
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public List<Tenant> getAllTenant(boolean remoteTenant) throws TenantServiceException
    {
        // Unlike its siblings this joins the caller's transaction, and its noRollbackFor setting
        // keeps a failure here from marking that transaction for rollback.
        try
        {
            return gr.getMultipleByAttribute(
                    Tenant.class,
                    null,
                    "type", remoteTenant ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Uses a plain JDBC connection from the given configuration, outside Spring transactions and
     * gr. The local filter compares the type column with the enum's ordinal, so it relies on the
     * type being stored by ordinal.
     */
    public List<String> getTenantUuids(DatabaseConfiguration dc, boolean includeRemote) throws SQLException
    {
        List<String> uuids = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
             Statement stmt = conn.createStatement())
        {
            String sql = "SELECT uuid FROM Tenants";
            if (!includeRemote)
            {
                sql = sql + " WHERE type =" + Tenant.TYPE.LOCAL_TENANT.ordinal();
            }
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                uuids.add(rs.getString(1));
            }
        }
        return uuids;
    }

    /**
     * Binds the uuid as a parameter and returns the first row's flag; a uuid with no matching row
     * gives false.
     */
    public boolean isTenantEnabled(DatabaseConfiguration dc, String tenantId) throws SQLException
    {
        String sql = "" +
                "SELECT s.isenabled " +
                "FROM Tenants AS t INNER JOIN TenantStateInfo AS s ON t.stateinfoid = s.id " +
                "WHERE t.uuid = ?";
        try (Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
             PreparedStatement stmt = conn.prepareStatement(sql))
        {
            stmt.setString(1, tenantId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getBoolean(1);
            }
        }
        return false;
    }


    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<Tenant> getAllTenant() throws TenantServiceException
    {
        try
        {
            // Returns every tenant of both types, with no state filter.
            return gr.getAll(Tenant.class);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Returns only tenants whose id is in idList and whose enabled flag equals the argument.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Tenant> getTenantsByState(List<Long> idList, boolean enabled) throws TenantServiceException
    {
        try
        {
            return gr.getMultipleByAttribute(
                    Tenant.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.enabled", enabled,
                    "id", idList);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }

    /**
     * Has no transactional annotation of its own, so it runs in whatever transaction the caller
     * has; failures are wrapped like the other methods.
     */
    public Tenant getTenantByUuid(String tid) throws TenantServiceException
    {
        try
        {
            return gr.getSingleByAttribute(Tenant.class, null, "uuid", tid);
        }
        catch (Throwable t)
        {
            throw new TenantServiceException(t);
        }
    }
}
