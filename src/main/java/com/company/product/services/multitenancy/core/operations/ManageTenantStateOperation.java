/*
 * Switches tenants between enabled and disabled, one at a time or in bulk, and starts tenants on a
 * background thread after boot. Each single request goes through enable to a local or remote path.
 * The local path locks the tenant and compares the physical state from MultitenancyInfoService
 * with the stored enabled flag. It then drives TenantInitializationService hooks while
 * TenantService records status, flag and state, and rolls the flag back on failure. The bulk
 * operations share one ReentrantLock taken with tryLock, so a second concurrent bulk call fails at
 * once with the busy message. The master tenant has no Tenant record and is serialized by its own
 * monitor.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.event.MasterTenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.MasterTenantEnabledEvent;
import com.company.product.services.multitenancy.core.event.TenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.TenantEnableDisableFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantEnabledEvent;
import com.company.product.services.multitenancy.core.event.TenantInitializationCompletedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo.STATUS;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Enables and disables tenants, or removes orphaned tenants in MT mode.
 */
@Component
public class ManageTenantStateOperation extends AbstractTenantOperation {

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private MultitenancyService multitenancyService;

	@Autowired
	private LicensingService licensingService;

	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private TenantInitializationService tenantInitializationService;
	
	@Autowired
	private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
	
	@Autowired
	private MspPreLoadService mspPreLoadService;
	
	/**
	 * Monitor held while the master tenant's init hooks and TenantInfo update run, so two master
	 * state changes never interleave; the event is published after it is released.
	 */
	private final Object MASTER_STATE_LOCK = new Object();
	
	/**
	 * Taken with tryLock by startEnabledNonStartedLocalTenants, stopRunningLocalTenants and
	 * setEnabledState, so an overlapping bulk call is rejected rather than queued.
	 */
	private final Lock CHANGE_ALL_TENANTS_STATE_LOCK = new ReentrantLock();

	/**
	 * Async requests report their outcome only through request.success or request.failure, so the
	 * exception thrown here then covers only enqueue failures. Sync failures from doEnableTenant
	 * are wrapped in a new MultitenancyServiceException even when they already are one.
	 */
	public void enable(final EnableTenantRequest request) throws MultitenancyServiceException {
		try {
			if (request.isAsync()) {
				enqueue("services.mt.task.enable.disable.name", (name) -> {
					try {
						doEnableTenant(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				doEnableTenant(request);
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * A remote tenant with reason MAINTENANCE returns before any lock, status or flag change;
	 * every other request ends in doEnableLocalTenant.
	 */
	private void doEnableTenant(EnableTenantRequest request) throws MultitenancyServiceException {
		if (request.isRemoteTenant()) {
			if (MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(request.getReason())) {
				// remote tenants are left untouched in maintenance mode
				return;
			}
			doEnableRemoteTenant(request);
		} else {
			doEnableLocalTenant(request);
		}
	}

	private void doEnableLocalTenant(EnableTenantRequest request) throws MultitenancyServiceException {
		// Stays null when the tenant already carries the lock reason for this direction; the catch
		// block relies on null to recognise a failed lock attempt, and finally passes it to unlock
		// either way.
		LockResult lock = null;
		Tenant tenant = gr.reattach(request.getTenant());
		boolean enable = request.isEnable();
		// Read before locking so the value exists if lockExclusively throws; it is read again
		// after the lock and is the value the catch block restores.
		boolean initialPhysicallyEnabled = MultitenancyInfoService.isEnabled(request.getTenant().getUuid());
		boolean silent = request.isSilent();
		// Set only once the no-op check has passed; it decides whether the catch block rolls back
		// the flag and whether finally resets the status to NONE.
		boolean changing = false;
		String action = Lang.get(enable ? "services.mt.tenant.enable" : "services.mt.tenant.disable");
		try {
			alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.enable.start", new Object[] { action });

			// should lock only if tenant is not already locked with this lock reason
			LockedStatus lockedStatus = lockService.getLockedStatus(tenant);
			// A tenant already locked with ENABLE for an enable, or DISABLE for a disable, is not
			// locked a second time here; an opposite-direction lock reason does not count.
			boolean tenantWasLockedByThisAction = lockedStatus != null && lockedStatus.getLockReasons().contains(enable ? LOCK_REASON.ENABLE : LOCK_REASON.DISABLE);
			if (!tenantWasLockedByThisAction) {
				lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.enable")), enable ? LOCK_REASON.ENABLE : LOCK_REASON.DISABLE);
			}

			// Reattached after locking so both checks see whatever the previous lock holder wrote.
			Tenant lockedTenant = gr.reattach(tenant);
			initialPhysicallyEnabled = MultitenancyInfoService.isEnabled(lockedTenant.getUuid());
			boolean enabledInDatabase = Boolean.TRUE.equals(lockedTenant.getStateInfo().getEnabled());

			// Skips only when both views agree with the request; for example, enabling a tenant
			// that is physically running but stored as disabled still runs the full sequence.
			if (initialPhysicallyEnabled == enable && enabledInDatabase == enable) {
				// already in the requested state
				
				alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.enable.skipped", new Object[] { action });
				return;
			}

			changing = true;
			// The status is marked before any work, and finally resets it to NONE whether the
			// change succeeds or fails.
			tenantService.setStatus(tenant, enable ? STATUS.ENABLING : STATUS.DISABLING);
			tenant = gr.reattach(tenant);
			MultitenancyConstants.STATE_CHANGE_REASON reason = request.getReason();
			
			// Units come from the tenant's stored allocation; if a later step fails, the catch
			// block removes them again only when the tenant was not physically enabled before this
			// call.
			if (enable && !request.isRemoteTenant()) {
				LicenseAllocationInfo allocationInfo = tenant.getLicenseAllocationInfo();
				licensingService.allocateLicenseUnits(tenant.getUuid(), new AllocationInfo(allocationInfo.getAllocated(), allocationInfo.getAllocatedProtectedVms(),
					allocationInfo.getAllocatedEc2Instances(), allocationInfo.getAllocatedPhysicalServers(), allocationInfo.getAllocatedPhysicalWorkstations(),
					allocationInfo.getAllocatedOffice365Users(), allocationInfo.getAllocatedOracleDatabases(), allocationInfo.getAllocatedTotalNasSize(),
					allocationInfo.getAllocatedForRtr(), allocationInfo.getAllocatedProtectedVmsForRtr(), allocationInfo.getAllocatedTotalNasSizeSubscription()));
			}
			/*
			 * when disabling, the tenant is marked as disabled
			 * before it is physically disabled
			 */ 
			if (!enable) {	
				tenantService.setEnabled(tenant, enable, reason);
			}
			
			if (enable) {
				// Only runDisable receives the bulk flag, which setEnabledState sets on its
				// requests.
				tenantInitializationService.runEnable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
			} else {
				tenantInitializationService.runDisable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason, request.isBulkSystemStateChange());
			}
			
			/*
			 * post-enabling should mark component as `enabled`
			 * should be invoked after the component is physically enabled
			 */
			if (enable) {	
				tenantService.setEnabled(tenant, enable, reason);
			}

			// state update is guarded by the remote tenant allocation lock
			RemoteTenantAllocationLock.LOCK.lock();
			try {
				// A failure here is only logged, so the tenant keeps its new flag and the event,
				// after-hooks and TenantInfo update still run; the allocation lock is always
				// released.
				tenant = tenantService.setState(tenant, STATE.OK);
			} catch (Throwable t) {
				alerter.error(t);
			} finally {
				RemoteTenantAllocationLock.LOCK.unlock();
			}
	
			// The event is transient when the request is silent.
			alerter.eventInfo(EventConstants.SOURCE.MT, enable ? new TenantEnabledEvent(tenant).setTransient(silent) : new TenantDisabledEvent(tenant).setTransient(silent));
	
			if (enable) {
				tenantInitializationService.runAfterEnable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
			} else {
				tenantInitializationService.runAfterDisable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
			}
	
			// Refreshes the in-memory info that MultitenancyInfoService.isEnabled reads, so later
			// no-op checks see the new physical state.
			MultitenancyInfoService.updateTenantInfo(new TenantInfo(tenant));
	
			alerter.l7(PlatformEventConstants.SEVERITY.INFO, Options.prefixedBy(tenant), "services.mt.tenant.enable.succeeded", new Object[] { action, STATE.OK });
		} catch (Throwable t) {
			String reason = Utils.getDescription(t);
			// Folder permission failures replace the generic description in the log and alarm.
			if (Utils.isFolderPermissionIssue(t)) {
				reason = Lang.get("services.mt.tenant.folder.inaccessible");
			}
			alerter.l7error(Options.prefixedBy(tenant), "services.mt.tenant.enable.failed", new Object[] { action, reason });

			// skip if locking has failed and the request allows skipping
			if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
				// The error is still logged above, but no alarm is raised and no exception reaches
				// the caller.
				return;
			}

			// Reached when nothing has been changed yet, for example when locking or the no-op
			// check fails, so an alarm is raised without rollback.
			if (!changing) {
				alerter.alarmError(EventConstants.SOURCE.MT, new TenantEnableDisableFailedAlarm(tenant, reason, enable).setTransient(silent));
				throw new MultitenancyServiceException(t);
			}

			try {
				// Resets the stored flag to the physical state read after locking, with no reason.
				// For example, a disable that set the flag to false and then failed in runDisable
				// sets it back to true. A failed rollback is logged so the original error is still
				// thrown.
				tenantService.setEnabled(tenant, initialPhysicallyEnabled, null);
			} catch (TenantServiceException e) {
				alerter.error(e);
			}

			// Units are released only when this call allocated them: an enable of a local tenant
			// that was not physically enabled beforehand.
			if (enable && !initialPhysicallyEnabled && !request.isRemoteTenant()) {
				licensingService.removeAllocatedUnits(tenant.getUuid());
			}

			alerter.alarmError(EventConstants.SOURCE.MT, new TenantEnableDisableFailedAlarm(tenant, reason, enable).setTransient(silent));
			throw new MultitenancyServiceException(t);
		} finally {
			// Only a call that set ENABLING or DISABLING resets the status; a reset failure is
			// logged, not thrown, so it cannot replace the original exception.
			if (changing) {
				try {
					tenantService.setStatus(tenant, STATUS.NONE);
				} catch (TenantServiceException e) {
					alerter.l7error(Options.prefixedBy(tenant), "services.mt.status.change.failed", new Object[] { STATUS.NONE.toString(), e });
				}
			}
			lockService.unlock(lock);
		}
	}

	/**
	 * A disable of a connected remote tenant first notifies the preload service and drops the
	 * connection. If that fails, the error is wrapped and the local path does not run. An enable
	 * needs no connection step.
	 */
	private void doEnableRemoteTenant(EnableTenantRequest request) throws MultitenancyServiceException {
		try {
			String tenantUuid = request.getTenant().getUuid();
			if (!request.isEnable() && remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
				// notify about the disabled tenant and drop its connection
				mspPreLoadService.notifyTenantDisabled(tenantUuid);
				remoteTenantConnectionInfoService.disconnectRemoteTenant(tenantUuid, true);
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}

		doEnableLocalTenant(request);
	}

	/**
	 * Visits only tenants of the requested kind that are stored as enabled but not physically
	 * enabled, enabling each synchronously so the caller's bulk lock covers the whole run; each
	 * failure is logged and the loop continues.
	 */
	private void doStartEnabledNonStartedTenants(MultitenancyConstants.STATE_CHANGE_REASON reason, boolean remoteTenant) throws MultitenancyServiceException {
		try {
			Collection<Tenant> tenants = tenantService.getAllTenant(remoteTenant);
			for (Tenant tenant : tenants) {
				if (!tenant.getStateInfo().getEnabled()) {
					// skip non enabled tenants
					continue;
				}
				if (MultitenancyInfoService.isEnabled(tenant.getUuid())) {
					// skip already started tenants
					continue;
				}
				EnableTenantRequest request = new EnableTenantRequest().setEnable(true).setRemoteTenant(remoteTenant).setReason(reason)
					.setTenant(tenant);
				request.setAsync(false);
				try {
					enable(request);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Written by the startup thread when a MultitenancyServiceException or TenantServiceException
	 * escapes its sequence; volatile so other threads read the latest value. No other exception
	 * type is recorded here.
	 */
	public static volatile Exception startupException;

	/**
	 * Runs in thread
	 */
	public void enableOnStartup() {
		// The whole startup sequence runs as the master system user on a new named thread, so
		// enableOnStartup returns immediately.
		Thread thread = new Thread(() -> new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				// Read once before the delay; every later branch uses this value even if the mode
				// changes meanwhile.
				boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
				try {
					Utils.sleepPeacefully(isMtEnabled ? MultitenancyConstants.STARTUP_DELAY_MT : MultitenancyConstants.STARTUP_DELAY_ST);
					multitenancyInfoService.initialize();
					if (isMtEnabled) {
						// The UPDATE-disabled tenants are re-flagged before the enabled list is
						// fetched further down, so this run can start them.
						restoreTenantsDisabledForUpdate();
					}
					setMasterTenantState(true, STATE_CHANGE_REASON.STARTUP);
					if (isMtEnabled) {
						alerter.l7info("services.mt.tenant.product.mt.start.delay", MultitenancyConstants.TENANTS_START_DELAY);
						// Outside production the wait is 5000 ms instead of the configured delay.
						Utils.sleepPeacefully(VersionService.isProductionMode() ? MultitenancyConstants.TENANTS_START_DELAY : 5_000);
						Collection<Tenant> enabledList = tenantService.getEnabledTenant();
						int tenantCount = enabledList.size();
						int alreadyEnabled = 0;
						for (Tenant tenant : enabledList) {
							// A tenant that no longer reattaches is skipped without advancing the
							// counter, so it gets no log line and no delay.
							tenant = gr.reattach(tenant);
							if (tenant == null) {
								continue;
							}
							// The counter advances for started and skipped tenants alike and gives
							// the "n of total" position in the log.
							if (tenant.getStateInfo().getEnabled()) {
								alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.product.mt.tenant.start", ++alreadyEnabled, tenantCount, tenant.getUuid());
								EnableTenantRequest request = new EnableTenantRequest().setEnable(true).setTenant(tenant).setRemoteTenant(tenant.isRemoteTenant()).setReason(STATE_CHANGE_REASON.STARTUP);
								// Tenants start one at a time on this thread. A failure is
								// logged and the loop moves on.
								try {
									// Calls doEnableTenant directly, bypassing enable's async
									// queue. A remote tenant takes the remote path because the
									// reason is STARTUP, not MAINTENANCE.
									doEnableTenant(request);
								} catch (Throwable t) {
									alerter.error(t);
								}
							} else {
								alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.product.mt.tenant.start.skip", ++alreadyEnabled, tenantCount, tenant.getUuid());
							}
							// The pause is left out after the last counted tenant; with three
							// tenants it sleeps after the first and second only. Remote tenants
							// use their own delay, and local ones wait 1000 ms outside production.
							if (alreadyEnabled < tenantCount) {
								Utils.sleepPeacefully(tenant.isRemoteTenant() ? MultitenancyConstants.REMOTE_TENANT_START_DELAY : VersionService.isProductionMode() ? MultitenancyConstants.TENANT_START_DELAY : 1000);
							}
						}
					}
					// Published in both modes, after the master tenant and any tenants have
					// started.
					alerter.eventInfo(EventConstants.SOURCE.MT, new TenantInitializationCompletedEvent());
					if (isMtEnabled) {
						// Orphan removal is queued, not run on this thread, and only in MT mode.
						enqueue("services.mt.task.start.orphans", (n) -> {
							try {
								doStartOrphans();
							} catch (MultitenancyServiceException e) {
								alerter.error(e);
							}
						});
					}
				} catch (MultitenancyServiceException | TenantServiceException e) {
					// An error here skips every remaining step, including the completion event and
					// orphan removal.
					alerter.error(e);
					ManageTenantStateOperation.startupException = e;
				}
				return null;
			}
		}.runAsMasterSystemNoException());

		thread.setName(Lang.get("services.mt.task.initialization.name"));
		thread.start();
	}

	/**
	 * Sets the stored enabled flag back to true, keeping reason UPDATE, for tenants disabled for
	 * UPDATE; it starts nothing physically. Per-tenant and lookup failures are only logged, so
	 * this method never throws.
	 */
	void restoreTenantsDisabledForUpdate() {
		try {
			for (Tenant tenant: tenantService.getAllTenant()) {
				StateInfo stateInfo = tenant.getStateInfo();
				
				if (stateInfo == null) {
					continue;
				}
				
				if (stateInfo.getStateChangeReason() != MultitenancyConstants.STATE_CHANGE_REASON.UPDATE 
					|| Boolean.TRUE.equals(stateInfo.getEnabled())) {
					continue;
				}
	
				try {
					tenantService.setEnabled(tenant, true, STATE_CHANGE_REASON.UPDATE);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Removes every tenant left in a create-pending status except those created in the current
	 * run; a failed removal is logged and the next tenant is tried.
	 */
	private void doStartOrphans() throws MultitenancyServiceException {
		try {
			Collection<Tenant> tenantsToDelete = tenantService.getInCreatePendingChangeStatuses();
			for (Tenant tenant : tenantsToDelete) {
				if (tenantService.isCreatedByCurrentRun(tenant)) {
					continue;
				}
				try {
					RemoveTenantRequest request = new RemoveTenantRequest(tenant, true, false);
					multitenancyService.remove(request);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * The master TenantInfo is built from the flag alone, with no license info, and runDisable is
	 * always passed true for the bulk flag. If runEnable or runDisable throws, the after-hook and
	 * info update are skipped and the failure is logged and wrapped.
	 */
	public void setMasterTenantState(boolean enable, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
		String action = Lang.get(enable ? "services.mt.tenant.master.enable" : "services.mt.tenant.master.disable");
		try {
			alerter.l7info("services.mt.tenant.master.enable.start", new Object[] { action });
			synchronized (MASTER_STATE_LOCK) {
				TenantInfo tenantInfo = TenantInfo.createMasterTenant(enable);
				if (enable) {
					tenantInitializationService.runEnable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
				} else {
					tenantInitializationService.runDisable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason, true);
				}
				if (enable) {
					tenantInitializationService.runAfterEnable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
				} else {
					tenantInitializationService.runAfterDisable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
				}
				MultitenancyInfoService.updateTenantInfo(TenantInfo.createMasterTenant(enable));
				alerter.l7info("services.mt.tenant.master.enable.succeeded", new Object[] { action, STATE.OK });
			}
			alerter.eventInfo(EventConstants.SOURCE.MT, enable ? new MasterTenantEnabledEvent(reason) : new MasterTenantDisabledEvent(reason));
		} catch (Throwable t) {
			alerter.l7error("services.mt.tenant.master.enable.failed", new Object[] { action, Utils.getDescription(t) });
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Collects every tenant that is stored as enabled or was disabled for the given reason. For
	 * example, with UPDATE, an enabled tenant and one disabled for UPDATE are included, while one
	 * disabled for MAINTENANCE is not. Tenants without StateInfo are skipped.
	 */
	public List<String> getTenantUuidsToEnable(MultitenancyConstants.STATE_CHANGE_REASON disabledReason) throws MultitenancyServiceException {
		try {
			return new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					List<String> uuids = new ArrayList<>();
					for (Tenant tenant : tenantService.getAllTenant()) {
						StateInfo stateInfo = tenant.getStateInfo();
						if (stateInfo == null) {
							continue;
						}
						if (!stateInfo.getEnabled() && stateInfo.getStateChangeReason() != disabledReason) {
							continue;
						}
						uuids.add(tenant.getUuid());
					}
					return (T) uuids;
				}
			}.runAsMasterSystem();
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Changes only the stored flag, not the physical state. Master ids and ids without a matching
	 * tenant are ignored. The first failing setEnabled aborts the remaining ids and is wrapped.
	 */
	public void markTenantsDisabled(Collection<String> tids, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
		if (tids == null || tids.isEmpty()) {
			return;
		}
		try {
			new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					// Indexing once by uuid turns each id lookup into a map access instead of a
					// scan of all tenants.
					Map<String, Tenant> known = new HashMap<>();
					// index all tenants by uuid
					for (Tenant tenant : tenantService.getAllTenant()) {
						known.put(tenant.getUuid(), tenant);
					}
					for (String tid : tids) {
						if (MultitenancyInfoService.isMasterTenant(tid)) {
							// skip master tenant
							continue;
						}
						Tenant tenant = known.get(tid);
						if (tenant == null) {
							// skip unknown tenant
							continue;
						}
						tenantService.setEnabled(tenant, false, reason);
					}
					return null;
				}
			}.runAsMasterSystem();
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Runs as the master system user and returns the uuid of every tenant getAllTenant() yields;
	 * duplicates collapse in the set.
	 */
	public Set<String> getKnownTenantUuids() throws MultitenancyServiceException {
		try {
			return new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					Set<String> uuids = new HashSet<>();
					for (Tenant tenant : tenantService.getAllTenant()) {
						uuids.add(tenant.getUuid());
					}
					return (T) uuids;
				}
			}.runAsMasterSystem();
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Only lock contention reaches the caller; failures inside the run are logged and swallowed.
	 */
	public void startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
		if (CHANGE_ALL_TENANTS_STATE_LOCK.tryLock()) {
			try {
				doStartEnabledNonStartedTenants(reason, false);
			} catch (MultitenancyServiceException e) {
				alerter.error(e);
			} finally {
				CHANGE_ALL_TENANTS_STATE_LOCK.unlock();
			}
		} else {
			throw new MultitenancyServiceException(Lang.get("services.mt.tenant.disable.all.busy"));
		}
	}

	/**
	 * Physically stops each local tenant that is currently running, without per-tenant locks and
	 * without touching its stored flag or status; the in-memory info is replaced with a disabled
	 * copy. Returns the names, not uuids, of tenants whose stop failed.
	 */
	public List<String> stopRunningLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
		if (CHANGE_ALL_TENANTS_STATE_LOCK.tryLock()) {
			try {
				try {
					List<String> stillRunning = new ArrayList<>();
					for (Tenant tenant : tenantService.getAllTenant(false)) {
						if (!MultitenancyInfoService.isEnabled(tenant.getUuid())) {
							continue;
						}
						try {
							tenantInitializationService.runDisable(tenant.getUuid(), tenant.getNameDesired(), false, tenant.getLicenseAllocationInfo(), reason, true);
							tenantInitializationService.runAfterDisable(tenant.getUuid(), tenant.getNameDesired(), false, tenant.getLicenseAllocationInfo(), reason);
							MultitenancyInfoService.updateTenantInfo(new TenantInfo(new TenantInfo(tenant), false));
						} catch (Throwable t) {
							alerter.error(t);
							stillRunning.add(tenant.getName());
						}
					}
					return stillRunning;
				} catch (Throwable t) {
					throw new MultitenancyServiceException(t);
				}
			} finally {
				CHANGE_ALL_TENANTS_STATE_LOCK.unlock();
			}
		} else {
			throw new MultitenancyServiceException(Lang.get("services.mt.tenant.disable.all.busy"));
		}
	}

	/**
	 * A failed run is always logged and rethrown only when the request has failOnError set;
	 * contention always throws.
	 */
	public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
		if (CHANGE_ALL_TENANTS_STATE_LOCK.tryLock()) {
			try {
				doSetEnabledState(request);
			} catch (MultitenancyServiceException e) {
				alerter.error(e);
				if (request.isFailOnError()) {
					throw e;
				}
			} finally {
				CHANGE_ALL_TENANTS_STATE_LOCK.unlock();
			}
		} else {
			throw new MultitenancyServiceException(Lang.get("services.mt.tenant.disable.all.busy"));
		}
	}

	/**
	 * Without target ids every Tenant from gr is processed, remote ones included; with ids, the
	 * master is skipped and each id is resolved as a local tenant. Every request is synchronous
	 * and marked as a bulk change, which reaches runDisable.
	 */
	private void doSetEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
		try {
			List<Tenant> tenants = new ArrayList<>();
			List<String> tids = request.getTargetTenantUuids();
			if (tids == null || tids.isEmpty()) {
				tenants = gr.getAll(Tenant.class);
			} else {
				for (String tid : tids) {
					if (MultitenancyInfoService.isMasterTenant(tid)) {
						// skip master tenant
						continue;
					}
					tenants.add(multitenancyInfoService.getLocalTenant(tid));
				}
			}
			boolean enable = request.isEnable();
			MultitenancyConstants.STATE_CHANGE_REASON oldReason = request.getOldReason();
			for (Tenant tenant : tenants) {
				// Skips a disable of a tenant already stored as disabled, and an enable when
				// oldReason is set but differs from the tenant's stored reason. An enable with
				// oldReason UPDATE on an already enabled tenant passes here, then returns at
				// doEnableLocalTenant's no-op check.
				if (!enable && !tenant.getStateInfo().getEnabled() ||
					enable && (oldReason != null && tenant.getStateInfo().getStateChangeReason() != oldReason)) {
					// nothing to do
					continue;
				}
				EnableTenantRequest enableRequest = new EnableTenantRequest().setEnable(enable).setRemoteTenant(tenant.isRemoteTenant())
					.setReason(request.getReason()).setTenant(tenant);
				enableRequest.setBulkSystemStateChange(true);
				enableRequest.setAsync(false);
				try {
					enable(enableRequest);
				} catch (Throwable t) {
					if (request.isFailOnError()) {
						// With failOnError the first failure stops the remaining tenants and is
						// wrapped again by the outer catch.
						throw t;
					}
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

}
