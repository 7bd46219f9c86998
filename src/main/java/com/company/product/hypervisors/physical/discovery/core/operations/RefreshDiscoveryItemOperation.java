/*
 * Refreshes one physical-machine discovery item: run locks the item, refreshes its proxy
 * transporter and hands off to doRefresh. In non-production mode doRefresh only emulates the
 * refresh. Otherwise it checks the remote OS version, creates or updates the PhysicalMachine
 * record, and then finds, adds, deploys or updates a transporter on the host before discovering
 * the machine and rerunning ICT checks. A single ProgressListener drives both the item's progress
 * and the "update started" event, reporting values between 0 and 100. Failures are classified by
 * root cause in handleFailure into a specific alarm or an item alert, and some set the
 * confirm-to-proceed flag that later refreshes read through getConfirmed to skip the OS-version
 * and cluster-disk checks.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.plugin.misc.GenericException;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.physical.discovery.PhysicalDiscoveryEmulator;
import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.event.EventError326;
import com.company.product.hypervisors.physical.discovery.core.event.EventError386;
import com.company.product.hypervisors.physical.discovery.core.event.EventError387;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAboveSupportedOsVersionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAccessDeniedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAccountInsufficientPermissionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAgentNotDetectedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalBelowSupportedOsVersionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotConnectAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotConnectToNetworkShareAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotEditParametersAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalMachineHasClusterDiskAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalNoResponseAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalNoResponseProxyAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalOsNotSupportedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalUnsupportedArchitectureAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalWrongPlatformAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.TransporterHasNoPreSharedKeyAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.TransporterNoEmptyFolderAlarm;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.AccountInsufficientPermissionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.CannotConnectToNetworkShareException;
import com.company.product.hypervisors.physical.discovery.core.exception.DifferentPhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.DuplicatePhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.MachineHasClusterDiskException;
import com.company.product.hypervisors.physical.discovery.core.exception.NoAgentDetectedException;
import com.company.product.hypervisors.physical.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterService;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalSettingRules;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.TransporterCannotBeUsedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.hypervisors.shared.exception.TransporterHasNoPreSharedKeyException;
import com.company.product.hypervisors.shared.exception.TransporterIsInaccessibleException;
import com.company.product.hypervisors.shared.exception.TransporterNoEmptyFolderException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError53;
import com.company.product.services.core.event.EventError56;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.RequesterInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.services.IncompatibleServiceBinaryException;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterAlarm;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the explicit name PhysicalRefreshDiscoveryItemOperation instead of Spring's
 * default name derived from the simple class name, so lookups by name must use this exact string.
 */
@Component("PhysicalRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractPhysicalDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * Used only by handleFailure, to remove the contents of an item whose creation was still
     * pending when the refresh failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    /**
     * Used after a successful machine discovery to rerun ICT over all jobs and over ransomware
     * exclusion items, both synchronously and both for the physical hypervisor type.
     */
    @Autowired
    private IctService ictService;
    /**
     * Gives the transporter already linked to a PhysicalMachine; configureTransporter and
     * deployEmulatedTransporter consult it before any detection or deployment.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private PhysicalMachineService physicalMachineService;
    /**
     * Physical and universal transporter services are chosen per transporter by
     * DeployUtils.isPhysicalTransporter on its runtime version; each add, update or deploy goes to
     * exactly one of the two.
     */
    @Autowired
    private PhysicalTransporterService physicalTransporterService;
    @Autowired
    private UniversalTransporterService universalTransporterService;
    /**
     * Host-level transporter lookups (by host and port, first accessible by host), type changes
     * and pre-shared key updates.
     */
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Consulted only when VersionService reports non-production mode; it then replaces the whole
     * remote refresh in doRefresh.
     */
    @Autowired
    private PhysicalDiscoveryEmulator physicalDiscoveryEmulator;

    /**
     * Read for the Windows OS-check skip flag, the workstation-detection skip indicators and the
     * duplicated-inventory allowance.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Runs a refresh under an exclusive item lock. On failure it reports an alarm or item alert,
     * marks the item INACCESSIBLE when the lock was held, and rethrows wrapped in
     * PhysicalDiscoveryServiceException. The one exception is a lock failure with
     * skip-on-lock-fail set, which returns silently.
     */
    public void run(RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        LockResult lock = null;
        PhysicalDiscoveryItem di = request.getDiscoveryItem();
        // Assigned items are left untouched: no lock is taken, no alert is raised and no state
        // changes.
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            return;
        }
        // Both flags are read before locking and reattaching, from the item as passed in. They
        // choose the alert title in the catch: isNew gives the "cannot add" title, otherwise
        // hasChanges gives "cannot edit", otherwise "cannot refresh".
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // If lockExclusively throws, lock stays null; the catch relies on that to tell a lock
            // failure apart from a failure after the lock was granted.
            lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            // Reattaching after the lock is granted means the entity used below is read while this
            // refresh holds the lock.
            di = gr.reattach(di);
            // The proxy transporter is refreshed before the machine itself; a failure here skips
            // doRefresh and lands in the catch below.
            doRefreshProxyTransporter(di);
            // doRefresh reports failures inside its main try through handleFailure and does not
            // rethrow them. This catch therefore mainly sees lock, reattach and proxy-refresh
            // errors, plus anything doRefresh raises before its try or on the non-production path.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock that was never obtained, combined with a request that allows skipping, ends
            // the call quietly: no alarm, no INACCESSIBLE state and no exception. The finally
            // block still runs.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // The inherited proxy-transporter handler gets the first chance to build a
                // specific alarm. A null result means it produced none, and the generic
                // EventError63 carrying the throwable's description is used instead.
                AbstractEvent alarm = handleRefreshProxyTransporterFailed(di, getDiTypeName(), t);
                if (alarm == null) {
                    alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t), getLearnMoreLinkForError63());
                }
                // The preferred error target decides the channel: a global discovery alarm, or an
                // Alert attached to the item whose title comes from the flags captured at the
                // start.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    String title = Lang.get(isNew ? "physical.event.di.cannot.add.title" : (hasChanges ? "physical.event.di.cannot.edit.title" : "physical.event.di.cannot.refresh.title"));
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                alerter.error(e);
            }
            // The item is marked INACCESSIBLE only when this call held the lock. A failure to lock
            // leaves the state set by whoever holds it.
            if (lock != null) {
                try {
                    physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (PhysicalDiscoveryItemServiceException e) {
                    alerter.error(e);
                }
            }
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.physical.di");
    }

    private static String getLearnMoreLinkForError63() {
        return Lang.get("notification.error63.text.physical.learn.more");
    }

    /**
     * Non-production counterpart of configureTransporter: for an emulated machine it reuses or
     * deploys a transporter on the item's host while holding the host detection/deployment lock.
     * It returns early when the emulator has no machine for the item or the machine already has a
     * transporter. Any failure is rethrown wrapped in RuntimeException, so it reaches run's catch
     * through doRefresh.
     */
    private void deployEmulatedTransporter(PhysicalDiscoveryItem di) {
        LockResult lock = null;
        try {
            PhysicalMachine pm = physicalDiscoveryEmulator.findEmulatedMachine(di);
            if (pm == null) {
                return;
            }
            // The lock is taken only after the emulator confirms a machine exists, so items
            // without an emulated machine never contend for the host lock.
            lock = lockHostForTransporterDetectionOrDeployment(di.getHost());
            //
            // Re-check transporter state after acquiring lock
            //
            if (physicalTransporterHostService.getTransporterOnPhysicalMachine(pm) != null) {
                return;
            }
            // Looks for a transporter already registered on this host at port 9446, the same port
            // fillDefaultData assigns to new transporters.
            TransporterHost existing = transporterHostService.getByHostAndPort(di.getHost(), 9446);
            if (existing != null) {
                // A local transporter is rejected. A remote one is relinked to the emulated
                // machine with an update request of the matching kind, physical or universal.
                if (Boolean.TRUE.equals(existing.getLocal())) {
                    throw new TransporterCannotBeUsedException(existing);
                } else if (DeployUtils.isPhysicalTransporter(existing.getRuntimeInfo().getVersion())) {
                    physicalTransporterService.update(createUpdatePhysicalTransporterRequest(pm, existing));
                } else {
                    universalTransporterService.update(createUpdateUniversalTransporterRequest(pm, existing));
                }
            } else {
                // No transporter at that host and port, so a physical transporter is deployed and
                // then discovered without upgrading.
                TransporterHost transporterHost = physicalTransporterService.deploy(constructDeployPhysicalTransporterRequest(pm)).getTransporterHost();
                alerter.l7info(prefixedBy(di), "physical.services.discovery.deploy.transporter", di.getHost());
                try {
                    transporterService.deployAndDiscover(new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE));
                    // Reattaching picks up the state written by deployAndDiscover; anything other
                    // than OK counts as a failed deployment.
                    if (!gr.reattach(transporterHost).getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(Lang.get("physical.services.discovery.deploy.transporter.inaccessible"));
                    }
                } catch (Throwable t) {
                    try {
                        transporterService.remove(new RemoveTransporterRequest()
                                .setInstance(transporterHost)
                                .setDestroy(false)
                                .setDestroyDeployIsPending(false));
                    } catch (Throwable removeError) {
                        t.addSuppressed(removeError);
                    }
                    throw t;
                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Production refresh. It reports a started event, runs the OS, machine, transporter and
     * discovery steps with progress 5, 20, 25–50, 60, 85, 90 and 100, and ends with either an
     * updated event and state OK, or a failed event, transporter cleanup, handleFailure and state
     * INACCESSIBLE. Errors inside the main try are fully handled here and not rethrown.
     */
    private void doRefresh(PhysicalDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Outside production mode the emulator replaces every remote step; none of the events,
        // progress or state changes below happen on that path.
        if (!VersionService.isProductionMode()) {
            physicalDiscoveryEmulator.emulateRefresh(di);
            deployEmulatedTransporter(di);
            return;
        }

        // Start time for the whole-second durations carried by the updated and failed events.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Re-read from the reattached item, so it can differ from the flag run captured before
        // locking.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // Declared outside the try so the catch can clean up a transporter that
        // configureTransporter returned before a later step failed.
        AbstractDiscoveryOperation.ConfigureTransporterResponse configureTransporterResponse = null;
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo
                .setItemType(getDiTypeName())
                .setName(di.getHost())
                .setTitle(Lang.toKey("name.physical"));
        // Fetching credentials for this log line happens before the try, so a failure here
        // propagates to run instead of going through handleFailure.
        alerter.l7info(prefixedBy(di), "physical.services.discovery.starting", di.getHost(), physicalDiscoveryItemService.getCredentials(di).getUsername());
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
        // Each report on pl updates both the item's progress and this started event.
        ProgressListener pl = getProgressListener(event, di);
        try {

            // Status is set to UPDATING before any remote work, so the item shows as updating for
            // the whole run.
            physicalDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            // Only items whose creation is pending are checked against all physical items for a
            // host already assigned by the master. handleFailure gives
            // DiscoveryItemAssignedByMasterException its own alarm, and that alarm keeps its own
            // title.
            if (isNew) {
                MultiTenantUtils.checkHostNotAssignedByMaster(
                        gr.getAll(PhysicalDiscoveryItem.class), di.getHost(), PhysicalDiscoveryItem::getHost);
            }

            // Paired with the call in the catch block, which passes the opposite flags together
            // with an Alert built from the notification.mt80 keys.
            changeStateForDIsInTenant(di, true, false, null);

            // The OS check runs before the PhysicalMachine is saved, so a rejected OS leaves no
            // machine record created or updated by this run.
            checkOsVersion(di, pl, isNew);

            // The machine is saved first because every transporter add, deploy or update request
            // built below references it.
            PhysicalMachine pm = createOrUpdatePhysicalMachine(di);

            // If configureTransporter throws, the response stays null; configureTransporter has
            // then already cleaned up any transporter it created.
            configureTransporterResponse = configureTransporter(pm, di, pl);
            TransporterHost th = configureTransporterResponse.transporterHost;
            // Even a configured transporter must have a pre-shared key and be accessible. Either
            // failure goes to the catch, which cleans up via the response held above.
            if (th.getRuntimeInfo().getKey() == null) {
                throw new TransporterHasNoPreSharedKeyException(th);
            }
            if (!th.isAccessible()) {
                throw new TransporterIsInaccessibleException(th);
            }
            pl.report(60);
            //
            //  Check transporter exclusive or shared lock status
            //
            boolean shouldSkipDiscovery = false;
            String skipDiscoveryReason = null;
            // Only existing Linux items that use an existing agent are checked. If that
            // transporter holds an exclusive or shared lock, machine discovery is skipped with a
            // warning and the item still ends in state OK. The reason logged is the first lock
            // reason's value, or an empty string when the set is empty.
            if (!isNew && di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX) && di.getUseExistingAgent()) {
                LockedStatus lockedStatus = lockService.getLockedStatus(th);
                shouldSkipDiscovery = lockedStatus.isExclusive() || lockedStatus.isShared();
                skipDiscoveryReason = lockedStatus.getLockReasons().isEmpty() ? ""
                        : lockedStatus.getLockReasons().iterator().next().getValue();
            }
            //
            //  Skip discovery for a transporter with exclusive or shared lock status
            //
            if (shouldSkipDiscovery) {
                alerter.l7warn(prefixedBy(di), "physical.services.discovery.skip", di.getHost(), skipDiscoveryReason);
            } else {
                // discover returns the refreshed machine, and the cluster-disk check uses that
                // result rather than the record saved earlier.
                pm = physicalMachineService.discover(new DiscoverPhysicalMachineRequest(pm));
                pl.report(85);
                checkClusterDisk(di, pm, isNew);
                pl.report(90);
                // The two ICT runs sit in separate try blocks: a failure in either is only logged,
                // does not stop the other, and does not fail the refresh.
                try {
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.PHYSICAL));
                } catch (Throwable t) {
                    alerter.error(t);
                }
                try {
                    ictService.runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.PHYSICAL));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            alerter.updateProgressAndDescription(event, 100, null);
            // The returned item replaces di, so the updated event and the tenant inventory refresh
            // work with the entity as saved with state OK.
            di = physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, false, EventError326.class);
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // Duration in whole seconds: a run starting at second 0 and finishing at second 90.7
            // reports 90.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));
            // The tenant inventory refresh and the unsupported-version alarms run only after a
            // successful refresh.
            refreshTenantInventory(di);
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, pm);
        } catch (Throwable t) {
            alerter.error(t);
            pl.report(0);
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            // configureTransporterResponse is null when configureTransporter was never reached or
            // itself failed.
            cleanupTransporter(configureTransporterResponse);
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                Alert alert = new Alert(
                        0L,
                        Lang.get("notification.mt80.title", di.getName(), Lang.get("name.physical.pm")),
                        Lang.get("notification.mt80.text", di.getName(), Lang.get("name.physical.pm")));
                changeStateForDIsInTenant(di, false, true, alert);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Builds a 0–100 listener whose updates run as system under the tenant of the account captured
     * on the calling thread. Errors from updating the item's progress or the event are only
     * logged, so progress reporting never interrupts discovery.
     */
    private ProgressListener getProgressListener(Event event, final PhysicalDiscoveryItem di) {
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    hypervisorDiscoveryService.setProgress(di, progress);
                } catch (HypervisorDiscoveryServiceException e) {
                    alerter.error(e);
                }
                try {
                    alerter.updateProgressAndDescription(event, progress, null);
                } catch (EventServiceException e) {
                    alerter.error(e);
                }
                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }

    /**
     * Detects the remote OS through the package deployment service and rejects mismatched,
     * unsupported, or permission-failed results by throwing. It is skipped for confirmed items,
     * for Windows items when the expert setting is on, and for items that use an existing agent.
     * It is also skipped when the host lock cannot be obtained, in which case discovery continues
     * without the check.
     */
    private void checkOsVersion(PhysicalDiscoveryItem di, ProgressListener pl, boolean isNew) throws Exception {
        alerter.l7info(prefixedBy(di), "physical.services.discovery.os.version.check.starting", di.getHost());
        Instant start = Instant.now();
        pl.report(5);
        // Reattached so the confirmation flags read below are current rather than those of the
        // entity passed in.
        di = gr.reattach(di);
        // A confirmed item skips the check entirely, and a pending confirm-to-proceed request is
        // cleared, so one confirmation covers this run.
        if (di.getConfirmed()) {
            if (di.getConfirmToProceed()) {
                physicalDiscoveryItemService.setConfirmToProceed(di, false, null);
            }
            pl.report(20);
            alerter.l7info(prefixedBy(di), "physical.services.discovery.skip.version.check");
            return;
        }
        PhysicalDiscoveryItem.TYPE type = di.getType();
        if (PhysicalDiscoveryItem.TYPE.WINDOWS.equals(type)) {
            // This setting is read only for Windows items; it defaults to false when unset.
            boolean skipOsChecking = settingsService.getBooleanValue("system.physical.skip.os.checking", false);
            if (skipOsChecking) {
                pl.report(20);
                alerter.l7info(prefixedBy(di), "physical.services.discovery.skip.version.check.expert");
                return;
            }
        }
        //
        //  Skip version check for discovery items with enabled "Use existing agent" option
        //
        if (di.getUseExistingAgent()) {
            return;
        }
        LockResult lock = null;
        try {
            // The exclusive lock is keyed by the host string, so two items pointing at the same
            // host cannot run OS detection at the same time.
            LockRequest lockRequest = LockRequest
                    .exclusive(di.getHost(), LockOwner.create("Detect OS version"), LockingConstants.LOCK_REASON.DISCOVER);
            lock = lockService.lock(lockRequest);
            // If the lock is not granted, the method logs a warning and returns normally; the
            // finally still releases whatever lock result was returned.
            if (lock.notGranted()) {
                alerter.l7warn("physical.services.discovery.version.check.cannot.lock", di.getHost());
                return;
            }
            EndpointInfo endpointInfo = new EndpointInfo()
                    .setHostname(di.getHost())
                    .setCredentials(getEntranceCredentials(di));
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
            // Windows is probed over CIFS; Linux and AIX over SSH, with the item's SSH port when
            // set and the endpoint default otherwise. Any other type fails with
            // FeatureNotSupportedException.
            switch (type) {
                case WINDOWS:
                    endpointInfo
                            .setOs(PackageDeploymentService.OS.WINDOWS)
                            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS);
                    break;
                case LINUX:
                    endpointInfo
                            .setOs(PackageDeploymentService.OS.LINUX)
                            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH);
                    if (di.getSshPort() != null) {
                        endpointInfo.setPort(di.getSshPort());
                    }
                    break;
                case AIX:
                    endpointInfo
                            .setOs(PackageDeploymentService.OS.AIX)
                            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH);
                    if (di.getSshPort() != null) {
                        endpointInfo.setPort(di.getSshPort());
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // The workstation skip indicators come from a setting that defaults to null and are
            // passed through PhysicalSettingRules.normalizeSkipIndicators before use.
            DetectOsVersionRequest detectOsVersionRequest = new DetectOsVersionRequest()
                    .setRequesterInfo(new RequesterInfo(VersionService.getProductVersion().getCompany()))
                    .setEndpointInfo(endpointInfo)
                    .setWorkstationDetectionSkipIndicators(
                            PhysicalSettingRules.normalizeSkipIndicators(
                                    settingsService.getStringValue(
                                            "system.physical.workstation.detection.skip.indicators", null
                                    )
                            )
                    );
            // A new deployment service is built for each call, writing to both the regular and the
            // dump loggers.
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

            DetectOsVersionResponse response;
            try {
                response = packageDeploymentService.detectOsVersion(detectOsVersionRequest);
            } catch (Throwable t) {
                // When a Windows item fails with a connection error, an SSH probe checks whether
                // the host is actually Linux. The probe can replace the error with
                // WrongPlatformException; otherwise the original error is rethrown.
                if (PhysicalDiscoveryItem.TYPE.WINDOWS.equals(type) && isConnectionException(t)) {
                    checkWrongOsTypeSelection(di, packageDeploymentService);
                }
                throw t;
            }

            pl.report(20);
            // The reported OS type is checked against the selected item type before the exit code
            // is looked at.
            PhysicalUtils.checkOsTypeCompatible(type, response.getOsType());
            // A nonzero exit code whose output matches a permission marker becomes
            // AccountInsufficientPermissionException. Any other nonzero code fails with a message
            // carrying the host and the code.
            if (response.getExitCode() != 0) {
                if (indicatesInsufficientPermission(response)) {
                    throw new AccountInsufficientPermissionException();
                }
                throw new PhysicalDiscoveryServiceException(Lang.get("physical.services.discovery.os.version.check.failed", di.getHost(), response.getExitCode()));
            }
            // isNew is passed through so the supported-OS rules can treat new and existing items
            // differently.
            PhysicalUtils.checkSupportedOs(isNew, response.getOsName(), response.getOsVersion(), type);
        } finally {
            lockService.unlock(lock);
        }
        // Whole seconds, truncated: 2500 ms logs as 2. This line is reached only when detection
        // actually ran.
        long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
        alerter.l7info(prefixedBy(di), "physical.services.discovery.os.version.check.done", di.getHost(), timeElapsed);
    }

    /**
     * Probes the host as Linux over SSH with the item's credentials, SSH port and proxy. It throws
     * WrongPlatformException only when the reported OS type does not fit the item's selected type.
     * Every other probe error is logged and swallowed, so the caller rethrows its own connection
     * error.
     */
    private void checkWrongOsTypeSelection(PhysicalDiscoveryItem di, PackageDeploymentService packageDeploymentService) throws WrongPlatformException {
        alerter.l7info(prefixedBy(di), "physical.services.discovery.os.version.check.ssh.probe", di.getHost());
        try {
            EndpointInfo sshEndpointInfo = new EndpointInfo()
                    .setHostname(di.getHost())
                    .setCredentials(getEntranceCredentials(di));
            sshEndpointInfo
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH);
            if (di.getSshPort() != null) {
                sshEndpointInfo.setPort(di.getSshPort());
            }
            TransporterHostProxyInfoDto proxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            sshEndpointInfo.setTransporterHostProxyInfoDto(proxyInfoDto);
            DetectOsVersionResponse sshResponse = packageDeploymentService.detectOsVersion(new DetectOsVersionRequest()
                    .setRequesterInfo(new RequesterInfo(VersionService.getProductVersion().getCompany()))
                    .setEndpointInfo(sshEndpointInfo));
            //
            // Throw exception if the SSH probe reports an OS type that does not match the selected one
            //
            PhysicalUtils.checkOsTypeCompatible(di.getType(), sshResponse.getOsType());
        } catch (WrongPlatformException wpe) {
            // Rethrown explicitly so the catch-all below cannot swallow the mismatch.
            throw wpe;
        } catch (Throwable probeError) {
            alerter.l7info(prefixedBy(di), "physical.services.discovery.os.version.check.ssh.probe.failed", di.getHost());
        }
    }

    // Markers in the OS version detection output that indicate the account
    // lacks permission to run the query.
    private static final String[] INSUFFICIENT_PERMISSION_MARKERS = {
            "is not in the sudoers file",
            "is not allowed to execute",
            "sudo: command not found",
            "permission denied"
    };

    /**
     * Joins the OS name and version with a space, treating null as empty, lowercases the result
     * and looks for any marker as a substring. Because the markers are lowercase, matching ignores
     * case: a version of "Sudo: user is not in the sudoers file" returns true.
     */
    private static boolean indicatesInsufficientPermission(DetectOsVersionResponse response) {
        String osName = response.getOsName() == null ? "" : response.getOsName();
        String osVersion = response.getOsVersion() == null ? "" : response.getOsVersion();
        String text = (osName + " " + osVersion).toLowerCase();
        for (String marker : INSUFFICIENT_PERMISSION_MARKERS) {
            if (text.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects new items on machines with a cluster disk and warns existing ones once. Confirmed
     * items skip the check and have any pending confirm-to-proceed request cleared.
     */
    private void checkClusterDisk(PhysicalDiscoveryItem di, PhysicalMachine pm, boolean isNew) throws Exception {
        di = gr.reattach(di);
        if (di.getConfirmed()) {
            if (di.getConfirmToProceed()) {
                physicalDiscoveryItemService.setConfirmToProceed(di, false, null);
            }
            alerter.l7info(prefixedBy(di), "physical.services.discovery.skip.cluster.disks.check");
            return;
        }
        boolean hasClusterDisk = physicalMachineService.hasClusterDisk(pm);
        // For a new item the shown flag is set before throwing; handleFailure then records
        // HAS_CLUSTER_DISK as the confirm reason. An existing item gets an EventError326 warning
        // the first time and nothing on later refreshes while the flag stays set.
        if (hasClusterDisk) {
            if (isNew) {
                physicalDiscoveryItemService.setError326Shown(di, true);
                throw new MachineHasClusterDiskException();
            } else if (!di.getError326Shown()) {
                alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError326(di));
                physicalDiscoveryItemService.setError326Shown(di, true);
            }
        }
    }

    private EntranceCredentials getEntranceCredentials(PhysicalDiscoveryItem di) {
        return CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di));
    }

    /**
     * Resolves the transporter for the machine in stages. First, the one already linked to the
     * machine. Then, with the existing-agent option, the first accessible transporter on the host.
     * Otherwise the host is probed under a lock, first for a key and then for a transporter. The
     * result is deployed, added or updated, its key is synchronised and it is rediscovered if
     * needed, and finally it is checked for belonging to another item. The response carries the
     * created and deployed flags that drive cleanup.
     */
    private AbstractDiscoveryOperation.ConfigureTransporterResponse configureTransporter(PhysicalMachine pm, PhysicalDiscoveryItem di, ProgressListener pl) throws Exception {
        TransporterHost transporterHost = null;
        boolean transporterWasCreated = false;
        boolean transporterWasDeployed = false;
        boolean runDeploy = false;
        boolean runDiscovery = false;
        boolean physicalAgentDetected = false;
        String key = null;
        LockResult deployLock = null;
        try {
            alerter.l7info(prefixedBy(pm), "physical.services.discovery.setup.transporter", pm.getHostnameOrIp());
            Instant start = Instant.now();
            transporterHost = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            // Existing-agent path: no transporter on the host fails with NoAgentDetectedException.
            // A transporter found must be usable for physical machines and must already carry a
            // pre-shared key.
            if (transporterHost == null && di.getUseExistingAgent()) {
                transporterHost = transporterHostService.getFirstAccessibleTransporterByHost(di.getHost());
                if (transporterHost == null) {
                    throw new NoAgentDetectedException();
                }
                if (!transporterService.canBeUsedForPhysical(transporterHost)) {
                    throw new TransporterCannotBeUsedException(transporterHost);
                }
                if (transporterHost.getRuntimeInfo().getKey() == null) {
                    throw new TransporterHasNoPreSharedKeyException(transporterHost);
                }
                physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());
                // A physical agent needs confirmation only when it has Oracle RMAN deployment info
                // but no physical deployment info. A non-physical transporter always needs
                // confirmation. In both cases the confirm reason travels in the exception to
                // handleFailure.
                if (physicalAgentDetected) {
                    if (transporterHost.getOracleRmanDeploymentInfo() != null &&
                            transporterHost.getPhysicalDeploymentInfo() == null &&
                            !di.getConfirmed()) {
                        throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT);
                    }
                } else {
                    if (!di.getConfirmed()) {
                        throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER);
                    }
                }
                // Aligns the stored transporter type with what the runtime version reports,
                // changing it only when it differs.
                if (physicalAgentDetected) {
                    if (!TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType())) {
                        transporterHostService.changeType(transporterHost, TransporterHost.TYPE.PHYSICAL);
                    }
                } else {
                    if (!TransporterHost.TYPE.UNIVERSAL.equals(transporterHost.getType())) {
                        transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
                    }
                }
            }
            // Detection path. The host lock stays held until the finally block, covering
            // detection, deployment, discovery and key handling.
            if (transporterHost == null) {
                deployLock = lockHostForTransporterDetectionOrDeployment(di.getHost());
                DetectTransporterKeyOnHostRequest.TARGET_OS targetOS = null;
                switch (di.getType()) {
                    case WINDOWS:
                        targetOS = DetectTransporterKeyOnHostRequest.TARGET_OS.WINDOWS;
                        break;
                    case LINUX:
                        targetOS = DetectTransporterKeyOnHostRequest.TARGET_OS.LINUX;
                        break;
                    case AIX:
                        targetOS = DetectTransporterKeyOnHostRequest.TARGET_OS.AIX;
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }

                // Looks for a transporter key on the host through the proxy transporter, if one is
                // configured. The key is kept only when the response says it is present, and it is
                // later used for detection and key synchronisation.
                DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse = transporterService.detectTransporterKeyOnHost(
                        new DetectTransporterKeyOnHostRequest()
                                .setType(TransporterHost.TYPE.PHYSICAL)
                                .setTargetOs(targetOS)
                                .setHost(di.getHost())
                                .setProxyTransporterHost(proxyTransporter)
                                .setEntranceCredentials(getEntranceCredentials(di))
                                .setSshPort(di.getSshPort())
                );
                if (detectTransporterKeyOnHostResponse.isPresentOnHost()) {
                    key = detectTransporterKeyOnHostResponse.getKey();
                }
                pl.report(25);
                // New items use quick detection; existing items get the full detection.
                boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();
                DetectTransporterOnHostRequest detectTransporterOnHostRequest = new DetectTransporterOnHostRequest(pm.getHostnameOrIp(), key, proxyTransporter);
                detectTransporterOnHostRequest.setQuickDetection(isNewDi);
                DetectTransporterOnHostResponse detectionResponse = transporterService.detectTransporterOnHost(detectTransporterOnHostRequest);
                // Absent means deploy. Present with a null transporter host means a transporter
                // runs on the machine but none was returned, and it is added in the branch below.
                runDeploy = !detectionResponse.isPresentOnHost();
                physicalAgentDetected = DeployUtils.isPhysicalTransporter(detectionResponse.getVersion());
                if (detectionResponse.isPresentOnHost()) {
                    transporterHost = detectionResponse.getTransporterHost();
                    if (transporterHost != null) {
                        if (!transporterService.canBeUsedForPhysical(transporterHost)) {
                            throw new TransporterCannotBeUsedException(transporterHost);
                        }
                        if (transporterHost.getRuntimeInfo().getKey() == null) {
                            throw new TransporterHasNoPreSharedKeyException(transporterHost);
                        }
                    }

                    // Same confirmation rules as the existing-agent path, except that the RMAN
                    // check needs a returned transporter host; a non-physical detection always
                    // needs confirmation.
                    if (physicalAgentDetected) {
                        if (transporterHost != null &&
                                transporterHost.getOracleRmanDeploymentInfo() != null &&
                                transporterHost.getPhysicalDeploymentInfo() == null &&
                                !di.getConfirmed()) {
                            throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT);
                        }
                    } else {
                        if (!di.getConfirmed()) {
                            throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER);
                        }
                    }

                    if (transporterHost != null) {
                        if (physicalAgentDetected) {
                            if (!TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType())) {
                                transporterHostService.changeType(transporterHost, TransporterHost.TYPE.PHYSICAL);
                            }
                        } else {
                            if (!TransporterHost.TYPE.UNIVERSAL.equals(transporterHost.getType())) {
                                transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
                            }
                        }
                    }
                }
            }
            pl.report(30);
            // Three outcomes: deploy when nothing was detected, add when a transporter runs but
            // none was returned, update when one was already found.
            if (transporterHost == null) {
                if (runDeploy) {
                    DeployPhysicalTransporterRequest request = constructDeployPhysicalTransporterRequest(pm);
                    EditTransporterResponse response = physicalTransporterService.deploy(request);
                    transporterHost = response.getTransporterHost();
                    // Marked as created as soon as deploy returns, so a later failure in
                    // deployAndDiscover still makes the catch clean it up.
                    transporterWasCreated = true;
                    pl.report(35);
                    alerter.l7info(prefixedBy(pm), "physical.services.discovery.deploy.transporter", pm.getHostnameOrIp());
                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setProxyTransporterHost(proxyTransporter)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
                    transporterService.deployAndDiscover(discoverRequest);
                    transporterWasDeployed = true;
                    transporterHost = gr.reattach(transporterHost);
                    // Reattaching picks up the state set by deployAndDiscover; a non-OK state
                    // fails the whole configuration.
                    if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(Lang.get("physical.services.discovery.deploy.transporter.inaccessible"));
                    }
                    // A freshly deployed transporter always gets its key from detectOrInjectKey,
                    // replacing any key found during detection.
                    DetectOrInjectKeyResponse detectOrInjectKeyResponse = transporterService.detectOrInjectKey(transporterHost, proxyTransporter);
                    key = detectOrInjectKeyResponse.getKey();
                    pl.report(40);
                } else {
                    EditTransporterResponse response;
                    if (physicalAgentDetected) {
                        AddPhysicalTransporterRequest request = constructAddPhysicalTransporterRequest(pm);
                        response = physicalTransporterService.add(request);
                    } else {
                        AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(pm);
                        response = universalTransporterService.add(request);
                    }
                    transporterHost = response.getTransporterHost();
                    transporterWasCreated = true;
                    // An added transporter is always discovered below. Its key comes from
                    // detection when that found one, and otherwise from detectOrInjectKey.
                    runDiscovery = true;
                    if (key == null) {
                        DetectOrInjectKeyResponse detectOrInjectKeyResponse = transporterService.detectOrInjectKey(transporterHost, proxyTransporter);
                        key = detectOrInjectKeyResponse.getKey();
                    }
                }
            } else {
                try {
                    // When the item's host differs from the transporter's host, another
                    // transporter registered at the item's host and the same port with a different
                    // id means the item now points at a different machine.
                    if (!di.getHost().equals(transporterHost.getHost())) {
                        TransporterHost existingTransporter = transporterHostService.getByHostAndPort(di.getHost(), transporterHost.getPort());
                        if (existingTransporter != null && !Objects.equals(existingTransporter.getId(), transporterHost.getId())) {
                            throw new DifferentPhysicalMachineException();
                        }
                    }
                    physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());
                    EditTransporterResponse response;
                    if (physicalAgentDetected) {
                        UpdatePhysicalTransporterRequest request = createUpdatePhysicalTransporterRequest(pm, transporterHost);
                        response = physicalTransporterService.update(request);
                    } else {
                        UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(pm, transporterHost);
                        response = universalTransporterService.update(request);
                    }
                    transporterHost = response.getTransporterHost();
                } catch (Exception e) {
                    // Only errors whose root cause is a lock failure are tolerated; the
                    // transporter then stays as found and the method continues without the update.
                    Throwable cause = ExceptionUtils.getRootCause(e);
                    if (cause instanceof LockServiceException) {
                        alerter.l7warn(prefixedBy(pm), "physical.services.discovery.setup.transporter.skip");
                    } else {
                        throw e;
                    }
                }
            }
            pl.report(45);

            // A known key that differs from the stored one is saved and forces discovery. For
            // example, detected key K1 against a stored null key leads to updateKey and then
            // discover.
            if (key != null && !key.equals(transporterHost.getRuntimeInfo().getKey())) {
                transporterHostService.updateKey(transporterHost, key);
                runDiscovery = true;
            }

            if (runDiscovery) {
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(transporterHost)
                        .setProxyTransporterHost(proxyTransporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                transporterService.discover(discoverRequest);
                transporterHost = gr.reattach(transporterHost);
            }

            pl.report(50);

            final TransporterHost finalTh = transporterHost;
            // Reads, inside one read transaction, the discovery item that owns the transporter's
            // physical deployment.
            PhysicalDiscoveryItem existingDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    TransporterHost localTh = gr.reattach(finalTh);
                    return (T) gr.reattach(localTh.getPhysicalDeploymentInfo().getPhysicalMachine().getDiscoveryItem());
                }
            });

            // A transporter owned by another item is a duplicate and fails unless
            // system.inventory.allow.duplicated is true.
            if (!di.getId().equals(existingDi.getId())) {
                boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated", false);
                if (!allowDuplicated) {
                    alerter.l7warn("physical.services.discovery.duplicated.transporter", existingDi.getName());
                    throw new DuplicatePhysicalMachineException(existingDi);
                }
            }
            long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
            alerter.l7info(prefixedBy(pm), "physical.services.discovery.setup.transporter.done", pm.getHostnameOrIp(), timeElapsed);
            return new AbstractDiscoveryOperation.ConfigureTransporterResponse(transporterHost, transporterWasCreated, transporterWasDeployed);
        } catch (Throwable t) {
            // Only transporters created in this call are cleaned up; an existing transporter that
            // was only updated is left as it is.
            if (transporterWasCreated) {
                cleanupTransporter(new AbstractDiscoveryOperation.ConfigureTransporterResponse(transporterHost, transporterWasCreated, transporterWasDeployed));
            }
            // A deployment failure whose root cause carries the mount-folder-not-empty exit code
            // becomes TransporterNoEmptyFolderException. Every other error is wrapped, and
            // handleFailure later classifies it by root cause.
            Throwable rootCause = Utils.getRootCause(t);
            if (rootCause instanceof PackageDeploymentServiceException) {
                if (((PackageDeploymentServiceException) rootCause).getExitCode() == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {
                    throw new TransporterNoEmptyFolderException(transporterHost);
                }
            }
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            if (deployLock != null) {
                lockService.unlock(deployLock);
            }
        }
    }

    /**
     * Builds a deployment request for the machine, with the machine's host and name plus the
     * defaults from fillDefaultData.
     */
    private DeployPhysicalTransporterRequest constructDeployPhysicalTransporterRequest(PhysicalMachine pm) {
        DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();
        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(pm.getName());
        fillDefaultData(request);
        return request;
    }

    private AddPhysicalTransporterRequest constructAddPhysicalTransporterRequest(PhysicalMachine pm) {
        AddPhysicalTransporterRequest request = new AddPhysicalTransporterRequest();
        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(pm.getName());
        fillDefaultData(request);
        return request;
    }

    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(PhysicalMachine pm) {
        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();
        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(pm.getName());
        fillDefaultData(request);
        return request;
    }

    /**
     * Defaults shared by the deploy and both add requests: port 9446, data ports 9448 to 10000,
     * load factor 6 with no additional load, automatic logging, modification prevented, and
     * neither firewalled nor local.
     */
    private void fillDefaultData(AddTransporterRequest request) {
        Integer port = 9446;
        Integer rangeStart = 9448;
        Integer rangeEnd = 10000;
        Integer maxLoad = 6;
        String applicationName = BrandingResolver.getApplicationName();

        request.setDescription(Lang.get("physical.services.discovery.transporter.injected.description", applicationName))
                .setLoadFactor(maxLoad)
                .setAdditionalLoadFactor(0)
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(port)
                .setDataPortRangeStart(rangeStart)
                .setDataPortRangeEnd(rangeEnd);
    }

    /**
     * Relinks an existing transporter to the machine. It keeps the transporter's name,
     * description, load, logging, ports and proxy flag, takes the host from the machine, and
     * forces modification prevention on and the firewalled and local flags off. The id makes the
     * update target the existing record.
     */
    private UpdatePhysicalTransporterRequest createUpdatePhysicalTransporterRequest(PhysicalMachine pm, TransporterHost transporterHost) {
        UpdatePhysicalTransporterRequest request = new UpdatePhysicalTransporterRequest();
        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(transporterHost.getName())
                .setDescription(transporterHost.getDescription())
                .setLoadFactor(transporterHost.getLoadFactor())
                .setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor())
                .setLoggingLevel(transporterHost.getLoggingLevel())
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(transporterHost.getPort())
                .setDataPortRangeStart(transporterHost.getDataPortRangeStart())
                .setDataPortRangeEnd(transporterHost.getDataPortRangeEnd())
                .setProxyTransporter(transporterHost.getIsProxyTransporter());
        request.setId(transporterHost.getId());
        return request;
    }

    /**
     * Same as the physical update request, but it also forces the transporter type to UNIVERSAL.
     */
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest(PhysicalMachine pm, TransporterHost transporterHost) {
        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();
        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(transporterHost.getName())
                .setDescription(transporterHost.getDescription())
                .setLoadFactor(transporterHost.getLoadFactor())
                .setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor())
                .setLoggingLevel(transporterHost.getLoggingLevel())
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(transporterHost.getPort())
                .setDataPortRangeStart(transporterHost.getDataPortRangeStart())
                .setDataPortRangeEnd(transporterHost.getDataPortRangeEnd())
                .setProxyTransporter(transporterHost.getIsProxyTransporter())
                .setType(TransporterHost.TYPE.UNIVERSAL);
        request.setId(transporterHost.getId());
        return request;
    }

    /**
     * Turns a refresh failure into an alarm or item alert. The root cause sets at most one
     * classification flag, except that DifferentPhysicalMachineException sets isDifferent for
     * existing items only. An alarm is then picked in a fixed priority order that differs from the
     * classification order. Confirm-required errors also set the confirm-to-proceed flag, and new
     * items have their contents removed. Errors while reporting are only logged.
     */
    void handleFailure(PhysicalDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        boolean isDuplicate = false, isDifferent = false, isInvalidLogin = false, isAccessDenied = false,
                isAboveSupportedServerVersion = false, isOsVersionNotSupported = false,
                isCannotConnectToNetworkShare = false, isWrongPlatform = false, isBelowSupportedServerVersion = false,
                isHasClusterDisk = false, isNoAgentDetected = false, isNoResponse = false, isNoResponseToProxy = false, isNoResponseToProxyViaSocket = false,
                isTransporterConfirmation = false, isTransporterCannotBeUsed = false,
                isTransporterHasNoPreSharedKey = false, isTransporterInaccessible = false,
                isNoEmptyTransporterFolder = false, isAccountInsufficientPermissions = false,
                isUnsupportedArchitecture = false;
        String sharePath = null;
        String host = null;
        TransporterHostProxyInfoDto transporterHostProxyInfoDto = null;
        int port = 0;

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        PhysicalDiscoveryItem existingDi = null;
        CommonConstants.CONFIRM_REASON confirmReason = null;
        TransporterHost transporterHost = null;
        // Every check below looks at the root cause only, so wrapping by
        // PhysicalDiscoveryServiceException does not hide the original error.
        Throwable rootCause = Utils.getRootCause(originalException);
        if (rootCause instanceof OsNotSupportedException) {
            isOsVersionNotSupported = true;
            confirmReason = CommonConstants.CONFIRM_REASON.UNSUPPORTED;
        } else if (rootCause instanceof AboveSupportedServerVersionException) {
            isAboveSupportedServerVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
        } else if (rootCause instanceof BelowSupportedServerVersionException) {
            isBelowSupportedServerVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.OLD_VERSION;
        } else if (rootCause instanceof IncompatibleServiceBinaryException) {
            isUnsupportedArchitecture = true;
        } else if (rootCause instanceof MachineHasClusterDiskException) {
            isHasClusterDisk = true;
            confirmReason = CommonConstants.CONFIRM_REASON.HAS_CLUSTER_DISK;
        } else if (SmbUtils.isAccessDeniedException(rootCause) ||
                SshUtils.isAccessDeniedException(rootCause) ||
                DeployUtils.isAccessDeniedException(rootCause)) {
            isAccessDenied = true;
        } else if (SmbUtils.isNotAuthorizedException(rootCause) ||
                SshUtils.isNotAuthorizedException(rootCause) ||
                (rootCause instanceof GenericException && ((GenericException) rootCause).isNotAuthorizedException())) {
            isInvalidLogin = true;
        } else if (rootCause instanceof DuplicatePhysicalMachineException) {
            isDuplicate = true;
            existingDi = ((DuplicatePhysicalMachineException) rootCause).getExistingDi();
        } else if (rootCause instanceof CannotConnectToNetworkShareException) {
            isCannotConnectToNetworkShare = true;
            sharePath = ((CannotConnectToNetworkShareException) rootCause).getSharePath();
        } else if (rootCause instanceof WrongPlatformException) {
            isWrongPlatform = true;
        } else if (rootCause instanceof NoAgentDetectedException) {
            isNoAgentDetected = true;
        } else if (rootCause instanceof TimeoutException) {
            transporterHostProxyInfoDto = ((TimeoutException) rootCause).getTransporterHostProxyInfoDto();

            if (Objects.nonNull(transporterHostProxyInfoDto)) {
                if (((TimeoutException) rootCause).isProxyError()) {
                    isNoResponseToProxyViaSocket = true;
                } else {
                    isNoResponseToProxy = true;
                }
            } else {
                isNoResponse = true;
            }

            host = ((TimeoutException) rootCause).getHost();
            port = ((TimeoutException) rootCause).getPort();
        } else if (rootCause instanceof IOException) {
            if (rootCause.getMessage() != null && com.nakivo.proxy.utils.Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream()
                    .filter(item -> rootCause.getMessage().contains(item))
                    .count() > 0) {
                isNoResponseToProxyViaSocket = true;
            }
        } else if (rootCause instanceof TransporterConfirmationException) {
            isTransporterConfirmation = true;
            confirmReason = ((TransporterConfirmationException) rootCause).getConfirmReason();
        } else if (rootCause instanceof TransporterCannotBeUsedException) {
            isTransporterCannotBeUsed = true;
            transporterHost = ((TransporterCannotBeUsedException) rootCause).getTransporterHost();
        } else if (rootCause instanceof TransporterHasNoPreSharedKeyException) {
            isTransporterHasNoPreSharedKey = true;
            transporterHost = ((TransporterHasNoPreSharedKeyException) rootCause).getTransporterHost();
        } else if (rootCause instanceof TransporterIsInaccessibleException) {
            isTransporterInaccessible = true;
            transporterHost = ((TransporterIsInaccessibleException) rootCause).getTransporterHost();
        } else if (rootCause instanceof TransporterNoEmptyFolderException) {
            isNoEmptyTransporterFolder = true;
            transporterHost = ((TransporterNoEmptyFolderException) rootCause).getTransporterHost();
        } else if (rootCause instanceof AccountInsufficientPermissionException) {
            isAccountInsufficientPermissions = true;
        }
        // A different machine is reported only for existing items; a new item with this root cause
        // sets no flag.
        if (!isNew && rootCause instanceof DifferentPhysicalMachineException) {
            isDifferent = true;
        }
        AbstractEvent alarm;
        boolean preserveTitle = false;
        // An assigned-by-master root cause takes priority over every flag and keeps its own title.
        if (rootCause instanceof DiscoveryItemAssignedByMasterException) {
            alarm = new DiscoveryItemAssignedByMasterAlarm(
                    di, di.getHost(), DiscoveryItemAssignedByMasterAlarm.Kind.MACHINE);
            preserveTitle = true;
        } else if (isBelowSupportedServerVersion) {
            alarm = new PhysicalBelowSupportedOsVersionAlarm(di);
        } else if (isAboveSupportedServerVersion) {
            alarm = new PhysicalAboveSupportedOsVersionAlarm(di);
        } else if (isUnsupportedArchitecture) {
            alarm = new PhysicalUnsupportedArchitectureAlarm(di);
        } else if (isHasClusterDisk) {
            alarm = new PhysicalMachineHasClusterDiskAlarm(di);
        } else if (isOsVersionNotSupported) {
            alarm = new PhysicalOsNotSupportedAlarm(di);
        } else if (isAccessDenied) {
            alarm = new PhysicalAccessDeniedAlarm(di);
        } else if (isInvalidLogin) {
            alarm = new EventError56(di, getDiTypeName());
        } else if (isDifferent) {
            alarm = new PhysicalCannotEditParametersAlarm(di);
        } else if (isDuplicate) {
            alarm = new EventError64(di, getDiTypeName(), existingDi);
        } else if (isCannotConnectToNetworkShare) {
            alarm = new PhysicalCannotConnectToNetworkShareAlarm(di, sharePath);
        } else if (isWrongPlatform) {
            alarm = new PhysicalWrongPlatformAlarm(di, isNew);
        } else if (isConnectionException(rootCause)) {
            alarm = new PhysicalCannotConnectAlarm(di);
        } else if (isNoAgentDetected) {
            alarm = new PhysicalAgentNotDetectedAlarm(di);
            preserveTitle = true;
        } else if (isNoResponse) {
            alarm = new PhysicalNoResponseAlarm(di, host, port);
        } else if (isNoResponseToProxy) {
            alarm = new PhysicalNoResponseProxyAlarm(di, host, port);
        } else if (isNoResponseToProxyViaSocket) {
           alarm =  new EventError53(di, getDiTypeName());
        } else if (isTransporterConfirmation) {
            alarm = new TransporterConfirmationAlarm(di, confirmReason);
            preserveTitle = true;
        } else if (isTransporterCannotBeUsed) {
            alarm = new TransporterCannotBeUsedAlarm(di, di.getHost(), transporterHost);
        } else if (isTransporterInaccessible) {
            alarm = new EventError386(di, transporterHost);
        } else if (isTransporterHasNoPreSharedKey) {
            // The missing-pre-shared-key case uses EventError387 for alarms and
            // TransporterHasNoPreSharedKeyAlarm for item alerts.
            if (preferredErrorTarget.isAlarm()) {
                alarm = new EventError387(di, transporterHost);
            } else {
                alarm = new TransporterHasNoPreSharedKeyAlarm(di, transporterHost);
            }
        } else if (isNoEmptyTransporterFolder) {
            alarm = new TransporterNoEmptyFolderAlarm(di);
        } else if (isAccountInsufficientPermissions) {
            alarm = new PhysicalAccountInsufficientPermissionAlarm(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause), getLearnMoreLinkForError63());
        }
        try {
            // These five outcomes need user confirmation and are always attached to the item as an
            // alert, even when an alarm was preferred.
            boolean isConfirmToProceed = isAboveSupportedServerVersion || isHasClusterDisk || isOsVersionNotSupported || isTransporterConfirmation || isBelowSupportedServerVersion;
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = alarm.getTitle();
                // Without preserveTitle the title follows the item's change status. For example,
                // an existing item with pending changes and an unsupported OS gets the "cannot
                // edit" title, the PhysicalOsNotSupportedAlarm description, and confirm-to-proceed
                // with reason UNSUPPORTED.
                if (!preserveTitle) {
                    title = Lang.get(isNew ? "physical.event.di.cannot.add.title" : (hasChanges ? "physical.event.di.cannot.edit.title" : "physical.event.di.cannot.refresh.title"));
                }
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
            if (isConfirmToProceed) {
                physicalDiscoveryItemService.setConfirmToProceed(di, true, confirmReason);
            }
            // A failed new item has its contents removed, so a failed add leaves no partial
            // inventory behind.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Finds the machine for the item or builds a new one. Types other than Linux and AIX map to
     * Windows, and a new machine starts with zero cores and size and an INACCESSIBLE condition
     * until discovery.
     */
    private PhysicalMachine createOrUpdatePhysicalMachine(PhysicalDiscoveryItem di) {
        PhysicalMachine pm = physicalMachineService.getByDi(di);
        if (pm == null) {
            PhysicalMachineGroup group = PhysicalUtils.getMachineGroup(di);
            PhysicalMachine.TYPE type;
            if (di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX)) {
                type = PhysicalMachine.TYPE.LINUX;
            } else if (di.getType().equals(PhysicalDiscoveryItem.TYPE.AIX)) {
                type = PhysicalMachine.TYPE.AIX;
            } else {
                type = PhysicalMachine.TYPE.WINDOWS;
            }
            pm = new PhysicalMachine()
                    .setType(type)
                    .setPhysicalMachineGroup(group)
                    .setDiscoveryItem(di)
                    .setCoreCount(0)
                    .setSize(0L)
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            pm.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        }
        // Name and host are copied from the item on every refresh, so renames and host changes
        // reach the machine. The saved instance is returned and used by later steps.
        pm.setName(di.getName())
                .setHostnameOrIp(di.getHost());
        return gr.save(pm);
    }
}
