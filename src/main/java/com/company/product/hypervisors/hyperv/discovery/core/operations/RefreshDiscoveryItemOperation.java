/*
 * Refreshes a Hyper-V host or cluster discovery item. It locks the item, connects over the
 * management service and checks the version and uniqueness, then discovers the cluster and each
 * host with its virtual switches, VMs and paths, and sets up a transporter on each host. run wraps
 * doRefresh with the item lock and reports failures that escape it. doRefresh reports its own
 * failures through handleFailure and leaves the item INACCESSIBLE. In cluster mode discoverHosts
 * runs discoverHostContents per node on the task executor, bounded by a semaphore, and
 * postClusterDiscoveryProcessing uses the collected ClusterObservation to move hosts into their
 * own items. Outside production mode an emulator replaces discovery.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.hyperv.discovery.HypervDiscoveryEmulator;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.event.EventError368;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervAccessDeniedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotConnectAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotConnectToNetworkShareAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotEditParametersAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervConfirmToProceedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasNoClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervInvalidLoginAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervPhysicalAgentCannotBeUpgradedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervVersionNotSupportedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.exception.AboveSupportedHypervHostVersionException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.CannotConnectToNetworkShareException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.DifferentHypervHostException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.DuplicateHypervHostException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervHostHasNoClusterInfoException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.WrongHypervHostVersionException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.VmDiscoveryContext;
import com.company.product.hypervisors.hyperv.discovery.core.parse.HypervUniquenessDetector;
import com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.PhysicalAgentCannotBeUpgradedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.AggregateProgressListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.InstallRunnerService;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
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
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.operation.UniversalTransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ComputerSystem;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.mscluster.MSCluster_Node;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervNetworkService;
import intel.management.wsman.core.services.HypervService;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered under a qualified name. lockExclusively, lockService, transporterService,
 * alerter and gr are not declared in this class, so they are inherited. The same holds for
 * doRefreshProxyTransporter, handleRefreshProxyTransporterFailed, changeStateForDIsInTenant,
 * refreshTenantInventory, getProgressListener and
 * checkAndDisplayUnSupportedVersionProtectionAlarms.
 */
@Component("HypervRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

    /**
     * Used by checkUniqueness to tell whether the connected host or cluster matches this item,
     * another item, or none.
     */
    @Autowired
    private HypervUniquenessDetector hypervUniquenessDetector;
    /**
     * Runs the checks over all jobs and over ransomware exclusion items after a discovery;
     * failures of either call are only logged.
     */
    @Autowired
    private IctService ictService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * Writes status, state, host, confirmation and alarm-shown flags of discovery items; setState
     * returns the saved item.
     */
    @Autowired
    private HypervDiscoveryItemService hypervDiscoveryItemService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private HostService hostService;
    @Autowired
    private PathService pathService;
    @Autowired
    private NetworkService networkService;
    /**
     * Returns, per item type, the ids planned for removal after a discovery that started at the
     * given timestamp.
     */
    @Autowired
    @Qualifier("HypervMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    /**
     * Used with the next operation in removeInaccessibleItems: this one is run on the
     * planned-removal map first, then the map is logged again and handed on for removal.
     */
    @Autowired
    @Qualifier("HypervFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    @Qualifier("HypervRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    /**
     * Runs one task per cluster node and one per VM; concurrency is bounded by semaphores in the
     * callers, not by the executor.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    /**
     * Supplies the host and VM thread counts read in discoverHosts.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private UniversalTransporterService universalTransporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private UniversalTransporterServiceIntegration universalTransporterServiceIntegration;
    /**
     * Second logger handed to the install runner and its Windows service control, next to the main
     * alerter's logger.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Replaces the real discovery when not in production mode, see doRefresh.
     */
    @Autowired
    private HypervDiscoveryEmulator hypervDiscoveryEmulator;

    /**
     * 1000 * 60 = 60000, passed as the timeout of the WinRM configuration script run in
     * configureHypervHost.
     */
    private static final int RUN_SCRIPT_TIMEOUT = 1000 * 60;

    /**
     * Refreshes one item under an exclusive REFRESH lock. hasChanges and isNew are read before
     * locking and reattaching, so the failure title can say add, edit or refresh. Any failure is
     * reported as an alarm or as an alert attached to the item. The item becomes INACCESSIBLE only
     * if the lock was taken, and the cause leaves wrapped in HypervDiscoveryServiceException.
     */
    public void run(
        final RefreshDiscoveryItemRequest request
    ) throws HypervDiscoveryServiceException {
        // Stays null when locking throws; the catch uses that to tell a lock failure from a
        // refresh failure.
        LockResult lock = null;

        HypervDiscoveryItem di = request.getDiscoveryItem();

        // Assigned items are left untouched: no lock, no state change, no event.
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) { return; }

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            // lockExclusively may throw LockServiceException before lock is assigned.
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH
            );

            // Reattach after locking
            di = gr.reattach(di);

            // The proxy transporter is handled before discovery. Its failures reach the catch
            // below, where handleRefreshProxyTransporterFailed may supply a specific alarm.
            doRefreshProxyTransporter(di);
            // doRefresh catches failures inside its own try. The catch below therefore mostly sees
            // failures from locking, reattaching, the proxy transporter, the emulated path, or the
            // steps doRefresh runs before its try.
            doRefresh(di, request.getPreferredErrorTarget());

        } catch (Throwable t) {

            // Skip silently if locking failed and skipping was requested
            if (null == lock && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                return;
            }

            try {
                boolean isClusterMode = di.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER);
                // Cluster items are named as clusters in titles and alarm texts, all other items
                // as hosts.
                Object typeName = getDiTypeName(isClusterMode);

                // When the helper returns null, the generic EventError63 carrying the exception
                // description is used.
                AbstractEvent alarm = handleRefreshProxyTransporterFailed(di, typeName, t);
                if (alarm == null) {
                    alarm = new EventError63(di, typeName, Utils.getDescription(t));
                }
                // With an alarm target the event is raised as an alarm. Otherwise it is attached
                // to the item as an Alert whose title depends on the operation: isNew gives
                // cannot.add, else hasChanges gives cannot.edit, else cannot.refresh.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    String title = Lang.get(
                        isNew ? "hyperv.event.di.cannot.add.title"
                            : hasChanges ? "hyperv.event.di.cannot.edit.title" : "hyperv.event.di.cannot.refresh.title",
                        typeName
                    );
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                // A failure while reporting is only logged, so state handling and the rethrow
                // below still happen.
                alerter.error(e);
            }

            if (null == lock) {
                // Failed to lock -- do not change state
            } else {
                try {
                    // A failure to set the state is logged, so the original cause is still the one
                    // rethrown.
                    hypervDiscoveryItemService.setState(
                        di,
                        Stateful.STATE.INACCESSIBLE,
                        false
                    );
                } catch (HypervDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }

            // Every failure leaves run wrapped this way, except the silent skip on a lock failure
            // above.
            throw new HypervDiscoveryServiceException(t);
        } finally {
            // Also runs after that silent skip, when lock is still null.
            lockService.unlock(lock);
        }
    }

    /**
     * Localization key for the item kind, used in titles, alarms and discovery events.
     */
    private static I18nKey getDiTypeName(boolean isClusterMode) {
        return isClusterMode ? Lang.toKey("name.hyperv.cluster") : Lang.toKey("name.hyperv.host");
    }

    /**
     * Emulated counterpart of configureTransporter. For each host of the item without a
     * transporter, it deploys a universal transporter, discovers it without upgrade and requires
     * state OK. On failure it removes the new record without destroying it and keeps the removal
     * error as suppressed, which stops the loop. Every failure leaves as an unchecked
     * RuntimeException, which reaches run's catch.
     */
    private void deployEmulatedTransporters(HypervDiscoveryItem di) {
        try {
            for (HypervHost hypervHost : hostService.getByDiscoveryItem(di)) {
                // Hosts that already have a transporter are skipped, so repeated emulated
                // refreshes do not deploy again.
                if (hypervTransporterHostService.getTransporterOnHypervHost(hypervHost) != null) {
                    continue;
                }
                String host = getHostNameOrIp(hypervHost);
                TransporterHost transporterHost = universalTransporterService.deploy(
                        constructUniversalTransporterRequest(hypervHost, host)).getTransporterHost();

                alerter.l7info(Options.prefixedBy(hypervHost),
                        "universal.services.discovery.deploy.transporter", host);

                try {
                    transporterService.deployAndDiscover(
                            new DiscoverTransporterRequest()
                                    .setTransporterHost(transporterHost)
                                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE));

                    // Reattached to read the state written by deployAndDiscover.
                    if (!gr.reattach(transporterHost).getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(
                                Lang.get("universal.services.discovery.deploy.transporter.inaccessible"));
                    }
                } catch (Throwable t) {
                    try {
                        transporterService.remove(
                                new RemoveTransporterRequest()
                                        .setInstance(transporterHost)
                                        .setDestroy(false)
                                        .setDestroyDeployIsPending(false));
                    } catch (Throwable t1) {
                        // The removal error is attached to the original, so both reach the log.
                        t.addSuppressed(t1);
                    }
                    throw t;
                }
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Performs the real discovery and reports its own outcome. Success gives a
     * DiscoveryItemUpdated event and state OK; failure gives a DiscoveryItemUpdateFailed event,
     * handleFailure and state INACCESSIBLE. Throwables inside the try are not rethrown. Progress
     * is 10 after cluster discovery, 10–90 across hosts, 90 after hosts and 100 at the end.
     */
    private void doRefresh(
            HypervDiscoveryItem di,
            final AbstractRequest.ERROR_TARGET preferredErrorTarget
    ) {
        // emulated refresh outside production mode
        if (!VersionService.isProductionMode()) {
            // The emulated path skips the events, status changes and progress reporting below.
            hypervDiscoveryEmulator.emulateRefresh(di);
            deployEmulatedTransporters(di);
            return;
        }

        // Discovery timestamp passed to cluster, host, VM and inventory marking calls, and later
        // compared with host update times when declustering.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Chooses the first-connection probe, the version confirmation check and, on failure,
        // removal of discovered contents.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        boolean isClusterMode = HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType());

        final DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo
                .setItemType(getDiTypeName(isClusterMode))
                .setName(di.getHost())
                .setTitle(Lang.toKey("name.hyperv"));

        // Logs host, port, user and item id before anything can fail, so each run can be traced.
        alerter.l7info(
                Options.prefixedBy(di),
                "hyperv.services.discovery.starting",
                di.getHost(),
                di.getPort(),
                di.getUsername(),
                di.getId()
        );

        // The returned start event is the parent of the progress listener created next.
        Event event =
                alerter.eventInfo(
                        EventConstants.SOURCE.DISCOVERY,
                        new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
                );

        // Created before the try, so the failure path can still report 100.
        ProgressListener pl = getProgressListener(event, di);

        HypervService hypervService = null;
        try {
            // The item shows UPDATING while discovery runs; the end of this method moves it to OK
            // or INACCESSIBLE.
            hypervDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // Only for new items. The host is compared against the hosts of all existing items,
            // and handleFailure maps DiscoveryItemAssignedByMasterException to its own alarm.
            if (isNew) MultiTenantUtils.checkHostNotAssignedByMaster(gr.getAll(HypervDiscoveryItem.class), di.getHost(), HypervDiscoveryItem::getHost);

            changeStateForDIsInTenant(di, true, false, null);

            alerter.l7info("hyperv.refresh.discovery.item.operation.proxy.transporter.info", HypervUtils.getProxyTransporter(gr, di));

            // The first connection always targets the host stored on the item.
            hypervService = HypervUtils.createHypervService(gr, di, di.getHost());

            // A new item whose host cannot be queried is configured once over SMB and then
            // reconnected. Existing items skip the probe and fail on the calls below instead.
            if (isNew) {
                boolean canConnect = canConnectToHypervHost(di, di.getHost(), hypervService);

                if (!canConnect) {
                    configureHypervHost(di, di.getHost());

                    // The failed connection is closed before it is replaced.
                    closeHypervServiceQuietly(hypervService);
                    
                    hypervService = HypervUtils.createHypervService(gr, di, di.getHost());
                }
            }

            // Decides both the cluster-mode precondition below and the host-in-cluster warning
            // after discovery.
            boolean hasClusterInfo = HypervUtils.hasClusterInfo(hypervService);

            alerter.l7info(
                    Options.prefixedBy(di),
                    "hyperv.services.discovery.cluster.info",
                    hasClusterInfo
            );

            // The version string is read once and checked against both bounds.
            String hypervVersion = hypervService.getHypervHostService().getHypervVersion().getVersionString();
            // Below the minimum, discovery always stops; handleFailure reports
            // HypervVersionNotSupportedAlarm.
            if (HypervUtils.isBelowMinimumSupportedHypervVersion(hypervVersion)) {
                throw new WrongHypervHostVersionException();
            }

            // Above the maximum, only a new item not yet confirmed stops, asking for confirmation;
            // existing or confirmed items continue.
            boolean isAboveMaximumSupportHypervVersion = HypervUtils.isAboveMaximumSupportHypervVersion(hypervVersion);
            if (isAboveMaximumSupportHypervVersion && isNew && !di.getConfirmed()) {
                throw new AboveSupportedHypervHostVersionException();
            }
            // if we have some successful discover -- confirm is reset
            if (di.getConfirmToProceed()) {
                hypervDiscoveryItemService.setConfirmToProceed(di, false, null);
            }

            // A cluster item pointed at a server without cluster info fails. A host item with
            // cluster info only gets a warning later.
            if (isClusterMode && !hasClusterInfo) {
                throw new HypervHostHasNoClusterInfoException();
            }

            // May throw DifferentHypervHostException or DuplicateHypervHostException, depending on
            // isNew.
            checkUniqueness(di, isNew, isClusterMode, hypervService);

            // cluster modes
            HypervCluster cluster = null;
            if (isClusterMode) {
                // The cluster is discovered before the hosts, so each node's host discovery and
                // the later declustering receive it.
                cluster = clusterService.discover(
                        new ClusterDiscoveryRequest(
                                di,
                                hypervService,
                                HypervUtils.getCluster(hypervService),
                                startDate
                        )
                );
            }
            // The first 10% covers connection, checks and cluster discovery.
            pl.report(10);

            // Hosts share 10–90. For clusters the returned observation records which nodes
            // produced a host; standalone hosts get an empty one.
            ClusterObservation clusterObservation = discoverHosts(
                di,
                isNew,
                cluster,
                hypervService,
                startDate,
                pl.withSpan(10, 90)
            );
            // From here the remaining steps are not weighted; progress jumps to 100 after them.
            pl.report(90);

            // Uses the same startDate as the discovery calls. The returned map is both processed
            // for removal below and consulted during declustering.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(di, hypervService, startDate);

            try {
                // Runs after marking and before removal. A failure is only logged, so discovery
                // still completes.
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.HYPERV));
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Removal errors are logged inside and never fail the refresh.
            removeInaccessibleItems(di, plannedForRemoval);

            try {
                ictService.runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.HYPERV));
            } catch (Throwable t) {
                alerter.error(t);
            }

            if (isClusterMode) {
                // Receives the planned-removal map, so hosts about to be removed are not moved
                // into new items.
                postClusterDiscoveryProcessing(
                    di,
                    startDate,
                    cluster,
                    plannedForRemoval,
                    clusterObservation
                );
            }

            pl.report(100);

            // setState returns the saved item, and di is replaced by it before the flags below are
            // read.
            di = hypervDiscoveryItemService.setState(
                    di,
                    Stateful.STATE.OK,
                    false,
                    HypervHostHasClusterInfoAlarm.class,
                    EventError321.class,
                    EventError368.class
            );

            // Example: a host item whose server reports cluster info gets one warning, and the
            // flag prevents repeats on later refreshes. Once the condition no longer holds, the
            // alarm is cleared and the flag reset.
            if (!isClusterMode && hasClusterInfo) {
                if (!di.getHostBelongsToClusterAlarmShowed()) {
                    alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY,
                            new HypervHostHasClusterInfoAlarm(di));
                    hypervDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, true);
                }
            } else {
                alerter.clearAlarmsForItem(di, new Class[]{HypervHostHasClusterInfoAlarm.class});
                hypervDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, false);
            }

            // Taken after all work, so the reported duration covers every step above.
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();

            // Duration is whole seconds between start and finish, as counted by Joda's Seconds.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                            di,
                            isNew
                    )
            );

            // Runs only after a successful refresh with state OK saved.
            refreshTenantInventory(di);
        } catch (Throwable t) {
            // Failure path: each reporting step below is guarded, so one failing report does not
            // skip the state change.
            alerter.error(t);

            // Forced to 100 so progress listeners see completion on failure too.
            pl.report(100);

            // Uses the same event info as the start event, with the elapsed seconds up to now.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                            di,
                            isNew
                    )
            );

            try {
                // Classifies and reports the error and, for new items, removes contents already
                // discovered.
                handleFailure(di, preferredErrorTarget, t, isClusterMode);
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            try {
                // The item ends INACCESSIBLE, and changeStateForDIsInTenant receives an alert
                // built from the item name and kind.
                hypervDiscoveryItemService.setState(
                        di,
                        Stateful.STATE.INACCESSIBLE,
                        false
                );
                Alert alert = new Alert(0L,
                        Lang.get("notification.mt80.title", di.getName(), getDiTypeName(isClusterMode)),
                        Lang.get("notification.mt80.text", di.getName(), getDiTypeName(isClusterMode))
                );
                changeStateForDIsInTenant(di, false, true, alert);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        } finally {
            // Closes whichever service is current, including one reopened after configuring the
            // host; it is null if the first connection failed.
            closeHypervServiceQuietly(hypervService);
        }
    }

    /**
     * Ignores null and logs close errors, so cleanup never replaces the outcome of the caller.
     */
    private void closeHypervServiceQuietly(HypervService hypervService) {
        if (null == hypervService) {
            return;
        }
        
        try {
            hypervService.close();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs after a successful cluster discovery and splits off hosts recorded under the cluster
     * that this run did not confirm as members. Each such host gets a new HOST item with the
     * cluster item's user, password, port and HTTPS listener flag, marked confirmed and OK. The
     * host is then moved from the cluster to that item. Package-private.
     */
    void postClusterDiscoveryProcessing(
        HypervDiscoveryItem di,
        DateTime timestamp,
        HypervCluster cluster,
        Map<HasTypeId, Set<Long>> plannedForRemoval,
        ClusterObservation observation
    ) throws HypervDiscoveryServiceException {
        // The cluster item's host is replaced by the cluster FQDN found in discovery.
        hypervDiscoveryItemService.setHost(di, cluster.getFqdn());

        // Without node names there is nothing to compare hosts against, so declustering is skipped
        // with a warning.
        if (observation.getNodeNames().isEmpty()) {
            alerter.l7warn(
                Options.prefixedBy(di),
                "hyperv.services.discovery.decluster.skip.no.nodes",
                cluster.getName()
            );
            return;
        }

        // Hosts recorded under the cluster before this step; each one is checked against the skip
        // rules below.
        List<HypervHost> hosts = hostService.getByCluster(cluster);

        for (HypervHost host : hosts) {
            // do not recluster if currently discovered;
            if (host.getUpdated() != null && timestamp.compareTo(host.getUpdated()) <= 0) {
                continue;
            }

            // Hosts planned for removal are left to removal, not moved.
            if (plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST).contains(host.getId())) continue;
            
            // Hosts already flagged as not found are not moved either.
            if (host.getCondition().isNotFound()) continue;

            // Identified means some node's discovery in this run produced this host's id.
            if (observation.isIdentified(host)) {
                alerter.l7warn(
                        Options.prefixedBy(di),
                        "hyperv.services.discovery.decluster.skip.identified",
                        host.getName(),
                        cluster.getName()
                );
                continue;
            }

            // The host claims a node whose discovery identified nothing, for example because that
            // node failed. Membership is unknown, so it stays. Example: nodes node1 and node2,
            // only node1 identified; a host named NODE2.example.com claims node2 and is skipped.
            if (observation.isUnverifiedMember(host)) {
                alerter.l7warn(
                        Options.prefixedBy(di),
                        "hyperv.services.discovery.decluster.skip.unverified",
                        host.getName(),
                        cluster.getName()
                );
                continue;
            }

            // The host was not identified and claims no unverified node; it becomes a standalone
            // item reusing the cluster item's access settings.
            CreateHypervDiscoveryItemRequest request = new CreateHypervDiscoveryItemRequest()
                .setName(host.getName())
                .setType(HypervDiscoveryItem.TYPE.HOST)
                .setHost(host.getHostname())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword())
                .setPort(di.getPort())
                .setSkipHttpsListenerConfig(di.getSkipHttpsListenerConfig());

            // Creates and saves the new item through the same operation used for user-created
            // items.
            HypervDiscoveryItem hostDi = manageDiscoveryItemOperation.create(request);
            // Marked confirmed, so its later refreshes pass the checks that read getConfirmed.
            hostDi.setConfirmed(true);
            gr.save(hostDi);

            hypervDiscoveryItemService.setState(hostDi, Stateful.STATE.OK, false);

            // Detached from the cluster and attached to the new item before saving.
            host.setCluster(null);
            host.setDiscoveryItem(hostDi);

            gr.save(host);
        }
    }

    /**
     * Discovers the hosts of the item. Clusters get one task per node, at most hostThreadCount at
     * a time; a host item gets one inline discovery. Node failures are logged, counted and reduced
     * to one representative exception. That exception is thrown only when a new cluster failed on
     * every node, or when it is a physical-agent or transporter-confirmation error; otherwise the
     * observation is returned.
     */
    private ClusterObservation discoverHosts(
        final HypervDiscoveryItem di,
        final boolean isNew,
        final HypervCluster cluster,
        final HypervService hypervService,
        final DateTime timestamp,
        final ProgressListener pl
    ) throws Throwable {
        // Both counts come from settings. Each cluster node uses vmThreadCount for its VMs; a
        // single host uses the product of both.
        Integer hostThreadCount = settingsService.getIntegerValue("system.hyperv.discovery.host.thread.count");
        Integer vmThreadCount = settingsService.getIntegerValue("system.hyperv.discovery.vm.thread.count");

        if (cluster != null) {
            // Node listing uses the same connection as the main service, which the caller closes.
            final HypervClusterService hypervClusterService = new HypervClusterService(hypervService.getConnection());
            final List<MSCluster_Node> clusterNodes = hypervClusterService.listClusterNode();
            // Node names as reported by the cluster; ClusterObservation reduces them to lower-case
            // short names.
            ClusterObservation clusterObservation = new ClusterObservation(
                clusterNodes.stream().map(CIM_ComputerSystem::getName).collect(Collectors.toList())
            );

            // One-element arrays let the task lambdas update shared values. firstFoundException is
            // guarded by synchronizing on the array itself, and the counter is atomic.
            final AtomicInteger[] failed = {new AtomicInteger(0)};
            final Throwable[] firstFoundException = {null};

            // Combines one child listener per node into the single percentage reported to pl.
            final AggregateProgressListener aggregateProgressListener = new AggregateProgressListener(clusterNodes.size());

            // Permits bound the number of node tasks running at once; each task returns its permit
            // in finally.
            final Semaphore hostDiscoverySemaphore = new Semaphore(hostThreadCount);

            alerter.l7info(
                    Options.prefixedBy(di),
                    "hyperv.services.discovery.cluster.members",
                    clusterNodes.size(),
                    StringUtils.join(clusterNodes.stream().map(CIM_ComputerSystem::getName).collect(Collectors.toList()), ",")
            );

            // Version protection alarms are checked once for the whole cluster here; per host only
            // when the cluster is unsupported.
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, cluster);

            // Per-node error events from earlier runs are cleared first, so only this run's node
            // failures raise them again.
            alerter.clearAlarmsForItem(di, new Class[]{EventError368.class});

            for (final MSCluster_Node node : clusterNodes) {
                // Blocks until a running node task finishes when all permits are taken.
                hostDiscoverySemaphore.acquire();

                String taskName = Lang.get("hyperv.services.discovery.host.parallel.task", node.getName());

                // The lambda runs on an executor thread; anything it shares with other tasks is in
                // the arrays, the aggregate listener and the observation.
                taskExecutorService.queue(taskName, BasicAccountInfo.create(), (factory) -> {
                    try {
                        // The node name is resolved against the cluster FQDN to get the address
                        // used for this node.
                        String hostname = HypervUtils.resolveHostName(cluster.getFqdn(), node.getName());

                        // Each child reports the aggregate progress, not its own percentage, so pl
                        // sees one combined value.
                        ProgressListener childProgressListener = ProgressListener.create(
                                0,
                                100,
                                (percentage) -> pl.report(aggregateProgressListener.getCurrentProgress())
                        );

                        // Registered before discovery starts, so the aggregate already counts this
                        // node.
                        aggregateProgressListener.addListener(childProgressListener);

                        try {
                            // The host is recorded in the observation as soon as it is discovered,
                            // even if later steps for this node fail.
                            discoverHostContents(
                                di,
                                cluster,
                                timestamp,
                                childProgressListener,
                                hostname,
                                vmThreadCount,
                                (host) -> clusterObservation.recordIdentified(node.getName(), host)
                            );
                        } catch (Throwable t) {
                            // Each failure is logged before reduction, so errors not chosen as
                            // representative still appear in the log.
                            alerter.error(t);

                            // Reduction rules, applied under the lock. A physical-agent error
                            // replaces the recorded one unless that is already a physical-agent
                            // error. A confirmation error replaces anything but those, or adds to
                            // the host count of a recorded confirmation. Other errors are kept if
                            // nothing is recorded yet, or replace a plain error when this node is
                            // the item's own host. Example: node A plain, then B and C
                            // confirmation gives B's exception with host count increased once.
                            Throwable rootCause = Utils.getRootCause(t);
                            // Counted for every failure, whatever its kind; compared with the node
                            // count after all tasks finish.
                            failed[0].incrementAndGet();
                            boolean skipAlarm = false;
                            synchronized (firstFoundException) {
                                boolean physicalAgentCannotBeUpgraded = false;
                                boolean transporterConfirmation = false;
                                if (null != firstFoundException[0]) {
                                    physicalAgentCannotBeUpgraded = firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException;
                                    transporterConfirmation = firstFoundException[0] instanceof TransporterConfirmationException;
                                }

                                if (rootCause instanceof PhysicalAgentCannotBeUpgradedException) {
                                    if (!physicalAgentCannotBeUpgraded) {
                                        firstFoundException[0] = rootCause;
                                        physicalAgentCannotBeUpgraded = true;
                                    }
                                } else if (rootCause instanceof TransporterConfirmationException) {
                                    if (!physicalAgentCannotBeUpgraded) {
                                        if (!transporterConfirmation) {
                                            firstFoundException[0] = rootCause;
                                        } else {
                                            ((TransporterConfirmationException)firstFoundException[0]).increaseHostCount();
                                        }
                                    }
                                    transporterConfirmation = true;
                                } else {
                                    if (firstFoundException[0] == null) {
                                        firstFoundException[0] = t;
                                    } else if (!physicalAgentCannotBeUpgraded && !transporterConfirmation && hostname.equalsIgnoreCase(di.getHost())) {
                                        firstFoundException[0] = t;
                                    }
                                }

                                // True when this error or the recorded one is a physical-agent or
                                // confirmation error. In that case no per-node alarm is raised and
                                // the host is not marked inaccessible.
                                skipAlarm = physicalAgentCannotBeUpgraded || transporterConfirmation;
                            }

                            if (!skipAlarm) {
                                // Plain failures raise a per-node alarm naming the node and the
                                // cluster.
                                AbstractEvent alarm = new EventError368(di, node.getName(), cluster.getName());
                                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);

                                try {
                                    List<HypervHost> candidates = hostService.getByClusterAndHostName(cluster, hostname);
                                    // Marks a host only when exactly one host of the cluster has
                                    // this hostname; zero or several candidates are logged and
                                    // left alone.
                                    if (candidates.size() == 1) {
                                        final HypervHost host = candidates.get(0);
                                        hostService.markInaccessible(host, timestamp);
                                    } else {
                                        alerter.l7info(
                                                Options.prefixedBy(di),
                                                "hyperv.services.discovery.host.discovery.problem.skip",
                                                hostname,
                                                candidates.size()
                                        );
                                    }
                                } catch (HypervDiscoveryServiceException e) {
                                    alerter.error(e);
                                }
                            }
                        }
                    } finally {
                        // The permit is returned on every task outcome, so the wait below cannot
                        // hang on a failed node.
                        hostDiscoverySemaphore.release();
                    }
                });
            }

            // Taking all permits waits until every queued node task has returned its own; they are
            // released again right away.
            hostDiscoverySemaphore.acquire(hostThreadCount);
            hostDiscoverySemaphore.release(hostThreadCount);

            if (isNew) {
                // A new cluster fails only if every node failed. With at least one node
                // discovered, the item is kept and failures stay per-node alarms.
                if ((failed[0].get() == clusterNodes.size()) && (firstFoundException[0] != null)) {
                    throw firstFoundException[0];
                }
            }

            // Thrown last, after all nodes have been processed
            if ((firstFoundException[0] != null) && ((firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException) || (firstFoundException[0] instanceof TransporterConfirmationException))) {
                // These two kinds fail the refresh for new and existing items alike, even when
                // other nodes succeeded.
                throw firstFoundException[0];
            }
            
            // Every node has finished here, so the observation is complete.
            return clusterObservation;
        } else {
            // Example: 4 VM threads and 2 host threads give 8 parallel VM tasks for the single
            // host.
            int discoveryThreadCount = vmThreadCount * hostThreadCount;
            discoverHostContents(
                di,
                null,
                timestamp,
                pl,
                di.getHost(),
                discoveryThreadCount,
                null
            );
            // Empty for standalone hosts; postClusterDiscoveryProcessing is only called in cluster
            // mode.
            return ClusterObservation.empty();
        }
    }

    /**
     * Discovers one host end to end with its own HypervService: host record, virtual switches,
     * VMs, paths and the transporter, closing the service in finally. Progress is 10 after the
     * host, 15 after networks, 15–80 for VMs, 90 after paths, 90–99 for the transporter and 100 at
     * the end. onHostIdentified, when given, receives the host before later steps can fail.
     */
    void discoverHostContents(
            HypervDiscoveryItem di,
            HypervCluster cluster,
            DateTime timestamp,
            ProgressListener pl,
            String hostname,
            Integer discoveryThreadCount,
            Consumer<HypervHost> onHostIdentified
    ) throws Exception {

        // A separate connection per host, so cluster nodes do not share the item-level connection
        // across tasks.
        HypervService hypervService = HypervUtils.createHypervService(
                gr,
                di,
                hostname
        );
        try {

        // Cluster nodes always get the probe-and-configure step. A standalone host relies on the
        // check doRefresh made for new items.
        if (cluster != null) {
            boolean canConnect = canConnectToHypervHost(di, hostname, hypervService);

            if (!canConnect) {
                configureHypervHost(di, hostname);

                closeHypervServiceQuietly(hypervService);

                hypervService = HypervUtils.createHypervService(
                    gr,
                    di,
                    hostname
                );
            }
        }

        // Carries item, cluster, service and timestamp to the host, network and VM discovery
        // calls.
        RefreshContext context = new RefreshContext(
                di,
                cluster,
                null, // host is set after it is discovered
                hypervService,
                timestamp
        );

        // host
        HypervHost hypervHost = discoverHost(context);
        // Networks and VMs read the host from the context, so it is set before they run.
        context.setHost(hypervHost);
        if (onHostIdentified != null) {
            onHostIdentified.accept(hypervHost);
        }
        pl.report(10);

        // networks
        discoverNetworks(context);
        // Network discovery is weighted at 5%, from 10 to 15.
        pl.report(15);

        // vms
        discoverVms(
            pl.withSpan(15, 80),
            discoveryThreadCount,
            context
        );
        // Reported again after VM discovery, since the VM span tracks VMs finished, not time.
        pl.report(80);

        // Each path failure is only logged and does not stop discovery.
        refreshPaths(hypervHost);
        pl.report(90);

        // An existing transporter's address is updated to the host's current name or IP before
        // configureTransporter runs.
        TransporterHost transporterHost = hypervTransporterHostService.getTransporterOnHypervHost(hypervHost);
        if (transporterHost != null) {
            updateTransporterAddressesFromHost(hypervHost, transporterHost);
        }
        // Transporter setup gets the last span, 90–99; it can throw confirmation and upgrade
        // errors that discoverHosts treats specially.
        configureTransporter(hypervHost, di, pl.withSpan(90, 99));
        pl.report(100);

        // Standalone hosts and unsupported clusters get version protection alarms per host; other
        // clusters were checked as a whole in discoverHosts.
        if ((null == cluster) || cluster.isUnsupported()) {
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, hypervHost);
        }
        } finally {
            closeHypervServiceQuietly(hypervService);
        }
    }

    /**
     * Refreshes each path of the host; one failing path does not stop the others.
     */
    private void refreshPaths(HypervHost host) throws HypervDiscoveryServiceException {
        List<Path> paths = pathService.getByHost(host);
        for (Path path: paths) {
            try {
                pathService.refresh(path);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Classifies the root cause and reports it once: as an alarm, or as an alert attached to the
     * item when the target is not an alarm or the error needs confirmation. Confirmation errors
     * set confirmToProceed with their reason. A new item has its discovered contents removed.
     * Errors raised while reporting are logged, never thrown.
     */
    private void handleFailure(
            HypervDiscoveryItem di,
            final AbstractRequest.ERROR_TARGET preferredErrorTarget,
            Throwable originalException,
            boolean isClusterMode
    ) {
        // Each flag is set by the classification chain below; at most one of them becomes true.
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isWrongVersion = false;
        boolean isInvalidLogin = false;
        boolean isAccessDenied = false;
        boolean isAboveSupportedHypervHostVersion = false;
        boolean isNoClusterInfo = false;
        boolean isCannotConnectToNetworkShare = false;
        boolean isTransporterConfirmation = false;
        boolean isPhysicalAgentCannotBeUpgraded = false;

        // Extra data carried by some exceptions, used to build the matching alarm.
        HypervDiscoveryItem existingDi = null;
        String sharePath = null;
        int hostCount = 0;
        CommonConstants.CONFIRM_REASON confirmReason = null;

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        // Classification works on the root cause, so wrapped errors from tasks and services are
        // still recognized.
        Throwable rootCause = Utils.getRootCause(originalException);

        // Only the first matching test wins. Access denied is tested before the not-authorized
        // checks, so an SMB access-denied error never counts as an invalid login.
        if (rootCause instanceof WrongHypervHostVersionException) {
            isWrongVersion = true;
        } else if (rootCause instanceof AboveSupportedHypervHostVersionException) {
            isAboveSupportedHypervHostVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
        } else if (SmbUtils.isAccessDeniedException(rootCause)) {
            isAccessDenied = true;
        } else if (HypervUtils.isNotAuthorizedException(rootCause) || SmbUtils.isNotAuthorizedException(rootCause)) {
            isInvalidLogin = true;
        } else if (rootCause instanceof DuplicateHypervHostException) {
            isDuplicate = true;
            existingDi = ((DuplicateHypervHostException) rootCause).getExistingDi();
        } else if (rootCause instanceof HypervHostHasNoClusterInfoException) {
            isNoClusterInfo = true;
        } else if (rootCause instanceof CannotConnectToNetworkShareException) {
            isCannotConnectToNetworkShare = true;
            sharePath = ((CannotConnectToNetworkShareException) rootCause).getSharePath();
        } else if (rootCause instanceof TransporterConfirmationException) {
            isTransporterConfirmation = true;
            hostCount = ((TransporterConfirmationException)rootCause).getHostCount();
            confirmReason = ((TransporterConfirmationException)rootCause).getConfirmReason();
        } else if (rootCause instanceof PhysicalAgentCannotBeUpgradedException) {
            isPhysicalAgentCannotBeUpgraded = true;
        }

        // Tested outside the chain. checkUniqueness throws this only for existing items, and it is
        // ignored for new ones.
        if (!isNew && rootCause instanceof DifferentHypervHostException) {
            isDifferent = true;
        }

        // Same kind key as in run, used in the item-kind parameter of the alarms below.
        Object typeName = getDiTypeName(isClusterMode); 
        
        boolean preserveTitle = false;
        AbstractEvent alarm;
        // The alarm is chosen in this order. A connection error is tested after the specific cases
        // and before the transporter ones; anything else becomes EventError63 with the root-cause
        // description.
        if (rootCause instanceof DiscoveryItemAssignedByMasterException) {
            alarm = new DiscoveryItemAssignedByMasterAlarm(
                di,
                di.getHost(),
                isClusterMode ? DiscoveryItemAssignedByMasterAlarm.Kind.CLUSTER : DiscoveryItemAssignedByMasterAlarm.Kind.SERVER
            );
            // preserveTitle keeps the alarm's own title when it is attached as an alert, instead
            // of the add, edit or refresh title.
            preserveTitle = true;
        } else if (isWrongVersion) {
            alarm = new HypervVersionNotSupportedAlarm(di, typeName);
        } else if (isAboveSupportedHypervHostVersion) {
            alarm = new HypervConfirmToProceedAlarm(di, typeName);
        } else if (isAccessDenied) {
            alarm = new HypervAccessDeniedAlarm(di, typeName);
        } else if (isInvalidLogin) {
            alarm = new HypervInvalidLoginAlarm(di, typeName);
        } else if (isDifferent) {
            alarm = new HypervCannotEditParametersAlarm(di, typeName);
        } else if (isDuplicate) {
            alarm = new EventError64(di, typeName, existingDi);
        } else if (isNoClusterInfo) {
            alarm = new HypervHostHasNoClusterInfoAlarm(di, typeName);
        } else if (isCannotConnectToNetworkShare) {
            alarm = new HypervCannotConnectToNetworkShareAlarm(di, typeName, sharePath);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new HypervCannotConnectAlarm(di, typeName);
        } else if (isTransporterConfirmation) {
            alarm = new TransporterConfirmationAlarm(di, confirmReason, hostCount);
            preserveTitle = true;
        } else if (isPhysicalAgentCannotBeUpgraded) {
            alarm = new HypervPhysicalAgentCannotBeUpgradedAlarm(di);
            preserveTitle = true;
        } else {
            alarm = new EventError63(di, typeName, Utils.getDescription(rootCause));
        }

        try {
            // Confirmation cases always go to the item as an alert, even when the preferred target
            // is an alarm.
            boolean isConfirmToProceed = isAboveSupportedHypervHostVersion || isTransporterConfirmation;
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = alarm.getTitle();
                if (!preserveTitle) {
                    title = Lang.get(
                        isNew ? "hyperv.event.di.cannot.add.title"
                            : hasChanges ? "hyperv.event.di.cannot.edit.title" : "hyperv.event.di.cannot.refresh.title",
                        typeName
                    );
                }
                // Zero id and the chosen title; the description always comes from the alarm.
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
            // Sets the flag that doRefresh clears on the next run that passes the version checks.
            if (isConfirmToProceed) {
                hypervDiscoveryItemService.setConfirmToProceed(di, true, confirmReason);
            }
            // removing contents of a new item that failed to discover
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Probes the connection with one version query. Any error, including authentication, counts as
     * unable to connect.
     */
    private boolean canConnectToHypervHost(HypervDiscoveryItem di, String host, HypervService hypervService) {
        try {
            alerter.l7info(
                Options.prefixedBy(di),
                "hyperv.services.discovery.check.host",
                host,
                di.getPort()
            );
            hypervService.getHypervHostService().getHypervVersion();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Ensures the host has a universal transporter. With no known transporter it detects one under
     * a host lock, then deploys a new one, or adds and adopts the one found, upgrading a physical
     * agent when confirmed. A known transporter is updated instead, and upgraded if it is still a
     * physical agent. On failure, anything created here is removed before the error is wrapped in
     * HypervDiscoveryServiceException.
     */
    private void configureTransporter(HypervHost hypervHost, HypervDiscoveryItem di, ProgressListener pl) throws Exception {
        TransporterHost transporterHost = null;
        boolean transporterWasCreated = false;
        boolean transporterWasDeployed = false;
        boolean runDeploy = false;
        boolean physicalAgentDetected = false;
        // Name or IP of the host, used for locking, detection, deployment and logging.
        final String host = getHostNameOrIp(hypervHost);
        LockResult deployLock = null;
        try {
            alerter.l7info(
                    Options.prefixedBy(hypervHost),
                    "hyperv.services.discovery.setup.transporter",
                    host
            );
            transporterHost = hypervTransporterHostService.getTransporterOnHypervHost(hypervHost);

            // Proxy transporter of the item, passed to detection, deployment, discovery and
            // upgrade requests.
            final TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di); 

            // With no known transporter, the host is locked for detection. If the lock cannot be
            // taken this is logged and detection goes on without it.
            if (transporterHost == null) {
                try {
                    deployLock = lockHostForTransporterDetectionOrDeployment(host);
                } catch (Throwable t) {
                    alerter.l7info(Options.prefixedBy(hypervHost), "hyperv.services.discovery.setup.transporter.skip");
                }
                // Detection uses the item's username and password and the item's proxy
                // transporter.
                DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse = transporterService.detectTransporterKeyOnHost(
                        new DetectTransporterKeyOnHostRequest()
                                .setType(TransporterHost.TYPE.PHYSICAL)
                                .setTargetOs(DetectTransporterKeyOnHostRequest.TARGET_OS.WINDOWS)
                                .setHost(host)
                                .setProxyTransporterHost(proxyTransporter)
                                .setEntranceCredentials(new UsernamePasswordCredentials(di.getUsername(), di.getPassword())));

                // Read at this point because quick detection applies only to new items.
                boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();

                DetectTransporterOnHostRequest detectTransporterOnHostRequest =
                        new DetectTransporterOnHostRequest(host, detectTransporterKeyOnHostResponse.getKey(), proxyTransporter);
                detectTransporterOnHostRequest.setQuickDetection(isNewDi);

                DetectTransporterOnHostResponse detectionResponse = transporterService.detectTransporterOnHost(detectTransporterOnHostRequest);

                // Deploy only when nothing is present on the host; a present agent is adopted
                // instead.
                runDeploy = !detectionResponse.isPresentOnHost();

                // The detected version tells a physical agent from a transporter.
                physicalAgentDetected = DeployUtils.isPhysicalTransporter(detectionResponse.getVersion());

                if (detectionResponse.isPresentOnHost()) {
                    // The record, if any, that came back with the detection result.
                    transporterHost = detectionResponse.getTransporterHost();

                    // check if we can proceed
                    if (physicalAgentDetected) {
                        // outside the master tenant, a physical agent of a machine owned by the master cannot be upgraded
                        if (!MultitenancyInfoService.isMasterTenant()
                            && (null != transporterHost)
                            && (null != transporterHost.getPhysicalDeploymentInfo())
                            && (null != transporterHost.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid()))
                        {
                            // handleFailure reports this as
                            // HypervPhysicalAgentCannotBeUpgradedAlarm, and discoverHosts ranks it
                            // above all other node errors.
                            throw new PhysicalAgentCannotBeUpgradedException();
                        }

                        // check if confirmed
                        if (!di.getConfirmed()) {
                            // Upgrading a physical agent needs the item confirmed. The exception
                            // carries the reason, and handleFailure sets confirmToProceed with it.
                            throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER);
                        }
                    } else if ((null != transporterHost) && (transporterHost.getType() != TransporterHost.TYPE.UNIVERSAL)) {
                        // A present non-physical transporter of another type is switched to
                        // UNIVERSAL.
                        transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
                    }
                }
            }

            // Still no record: either nothing was present (deploy) or something was present
            // without a record coming back (add).
            if (transporterHost == null) {
                if (runDeploy) {
                    // A new record named after the host, with the fixed defaults from
                    // fillDefaultData.
                    DeployUniversalTransporterRequest request = constructUniversalTransporterRequest(hypervHost, host);

                    EditTransporterResponse response = universalTransporterService.deploy(request);
                    transporterHost = response.getTransporterHost();
                    // Set before deploying, so the catch removes the record if anything later
                    // fails.
                    transporterWasCreated = true;

                    alerter.l7info(
                            Options.prefixedBy(hypervHost),
                            "universal.services.discovery.deploy.transporter",
                            host
                    );

                    DiscoverTransporterRequest discoverRequest =
                            new DiscoverTransporterRequest()
                                    .setTransporterHost(transporterHost)
                                    .setProxyTransporterHost(proxyTransporter)
                                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);

                    transporterService.deployAndDiscover(discoverRequest);
                    // Only after this call succeeds is the removal in the catch told to destroy
                    // the installation.
                    transporterWasDeployed = true;

                    // Reattached to read the state written by deployAndDiscover.
                    transporterHost = gr.reattach(transporterHost);

                    // A deployed transporter must end in state OK, or the whole setup is rolled
                    // back.
                    if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(
                                Lang.get("universal.services.discovery.deploy.transporter.inaccessible"));
                    }
                } else {
                    AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(hypervHost, host);
                    // The item's capability settings are copied only for a physical agent being
                    // taken over.
                    if (physicalAgentDetected) {
                        request
                            .setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
                            .setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability());
                    }

                    EditTransporterResponse response = universalTransporterService.add(request);
                    transporterHost = response.getTransporterHost();

                    transporterWasCreated = true;
                    
                    // a detected physical agent is upgraded by a separate request
                    if (physicalAgentDetected) {
                        // The upgrade runs under its own lock on the transporter and rediscovers
                        // it afterwards.
                        upgradePhysicalAgentToUniversalTransporter(pl, transporterHost, proxyTransporter);
                    } else {
                        DiscoverTransporterRequest discoverRequest =
                                new DiscoverTransporterRequest()
                                        .setTransporterHost(transporterHost)
                                        .setProxyTransporterHost(proxyTransporter)
                                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);

                        // A present transporter gets the key injected and is upgraded if outdated.
                        transporterService.injectKeyAndDiscover(discoverRequest);
                    }
                }
                
            } else {
                // update the existing transporter on host
                try {
                    // The existing record's runtime version decides whether it is still a physical
                    // agent that needs the upgrade.
                    physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());
                    UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(hypervHost, host, transporterHost, proxyTransporter);
                    if (physicalAgentDetected) {
                        request
                            .setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
                            .setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability());
                    }
                    EditTransporterResponse response = universalTransporterService.update(request);
                    transporterHost = response.getTransporterHost();

                    if (physicalAgentDetected) {
                        upgradePhysicalAgentToUniversalTransporter(pl, transporterHost, proxyTransporter);
                    }

                } catch (Exception e) {
                    // Failures while updating an existing transporter are logged and swallowed, so
                    // they never fail discovery; a lock conflict adds a skip warning.
                    alerter.error(e);
                    Throwable cause = ExceptionUtils.getRootCause(e);
                    if (cause instanceof LockServiceException) {
                        alerter.l7warn(Options.prefixedBy(hypervHost), "hyperv.services.discovery.setup.transporter.skip");
                    }
                }
            }
        } catch (Throwable t) {
            // Rolls back what this call created: the record is removed, and the installation is
            // destroyed only if deployAndDiscover succeeded. Removal errors are ignored.
            if (transporterWasCreated) {
                try {
                    transporterService.remove(
                        new RemoveTransporterRequest()
                            .setInstance(transporterHost)
                            .setDestroy(transporterWasDeployed)
                            .setDestroyDeployIsPending(false)
                    );
                } catch (TransporterServiceException e) {
                    // nothing to do
                }
            }

            throw new HypervDiscoveryServiceException(t);
        } finally {
            // The detection lock is held for the whole setup and released on every path.
            if (deployLock != null) {
                lockService.unlock(deployLock);
            }
        }
    }

    /**
     * Upgrades a physical agent to a universal transporter under an exclusive UPGRADE_TRANSPORTER
     * lock on that transporter, then rediscovers it without further upgrade and raises a warning
     * alarm. Any upgrade result other than SUCCEEDED throws. The lock is released in finally.
     */
    private void upgradePhysicalAgentToUniversalTransporter(
        final ProgressListener pl,
        final TransporterHost transporterHost,
        TransporterHost proxyTransporter
    ) throws Exception {
        LockResult lock = null;
        try {
            lock = lockService
                .lock(
                    LockRequest.exclusive(
                        transporterHost,
                        LockOwner.create("hyperv.services.discovery.item.lock.discovery"),
                        true,
                        LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER
                    )
                );

            // Throws when the lock was not granted, so no upgrade runs unlocked.
            LockUtils.assertLocked(lock);

            UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
                .setTransporterHost(transporterHost)
                .setProgressListener(pl)
                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                .setProxyTransporterHost(proxyTransporter)
                ;

            // The caller's progress span is passed into the upgrade request, so the upgrade
            // reports within it.
            UpgradeTransporterResponse upgradeResponse = universalTransporterServiceIntegration.upgrade(upgradeRequest);
            if (!upgradeResponse.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                throw new TransporterServiceException(
                    Lang.get("universal.services.discovery.upgrade.agent.failed"));
            }

            DiscoverTransporterRequest discoverRequest =
                new DiscoverTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setProxyTransporterHost(proxyTransporter)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);

            // Discovery after upgrade uses NONE, so the freshly upgraded transporter is not
            // upgraded again.
            transporterService.discover(discoverRequest);
            // Raised only after both upgrade and discovery succeed.
            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER,
                new EventError338(transporterHost));
        } finally {
            if (null != lock) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Deploy request for a new transporter named after the Hyper-V host, with the fixed defaults.
     */
    private DeployUniversalTransporterRequest constructUniversalTransporterRequest(HypervHost hypervHost, String host) {
        DeployUniversalTransporterRequest request = new DeployUniversalTransporterRequest();
        request
                .setHypervHost(hypervHost)
                .setHost(host)
                .setName(hypervHost.getName());
        fillDefaultData(request);
        return request;
    }

    /**
     * Same fields as the deploy request, for adopting a transporter already present on the host.
     */
    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(HypervHost hypervHost, String host) {
        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();
        request
            .setHypervHost(hypervHost)
            .setHost(host)
            .setName(hypervHost.getName());
        fillDefaultData(request);
        return request;
    }

    /**
     * Fixed defaults for transporters created here: port 9446, data ports 9448 to 10000, load
     * factor 6, no additional load, automatic logging and modification prevented. The description
     * names the branded application.
     */
    private void fillDefaultData(AddTransporterRequest request) {
        final Integer port = 9446;
        final Integer rangeStart = 9448;
        final Integer rangeEnd = 10000;
        final Integer maxLoad = 6;
        final String applicationName = BrandingResolver.getApplicationName();

        request
                .setDescription(Lang.get("universal.services.discovery.transporter.injected.description", applicationName))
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
     * Update request that keeps the transporter's name, description, load, logging, ports and
     * proxy role. It forces UNIVERSAL type, prevented modification, not firewalled and not local,
     * and takes this host's address and the item's proxy.
     */
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest
            (HypervHost hypervHost, final String host, final TransporterHost transporterHost, TransporterHost proxyTransporterHost) {
        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();
        request
            .setHypervHost(hypervHost)
            .setHost(host)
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
            .setType(TransporterHost.TYPE.UNIVERSAL)
            .setProxyTransporterHost(proxyTransporterHost)
            ;

        // The id makes the update target the existing record.
        request.setId(transporterHost.getId());

        return request;
    }

    /**
     * Points the transporter at the host's current name or IP; any failure is wrapped in
     * HypervDiscoveryServiceException.
     */
    private void updateTransporterAddressesFromHost(
        HypervHost host,
        TransporterHost transporterHost
    ) throws HypervDiscoveryServiceException {
        try {
            String hostNameOrIp = getHostNameOrIp(host);

            transporterHostService.setAddress(transporterHost, hostNameOrIp);
        } catch (Exception e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Reads the name or IP from a reattached copy of the host inside readAndReturn; the closure's
     * result is cast to String.
     */
    private String getHostNameOrIp(final HypervHost hypervHost) throws Exception {
        return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                HypervHost localHost = gr.reattach(hypervHost);
                return (T) localHost.getHostNameOrIp();
            }
        });
    }

    /**
     * Prepares a host for remote management through its C$ share. It checks the share, creates a
     * product_hyperv folder, uploads the WinRM scripts and the install runner, runs the matching
     * script, and removes runner and folder afterwards. Failures become
     * CannotConnectToNetworkShareException when the share was never confirmed for a reason other
     * than login or unknown host; otherwise they become HypervDiscoveryServiceException.
     */
    private void configureHypervHost(
            HypervDiscoveryItem di,
            String host
    ) throws HypervDiscoveryServiceException, CannotConnectToNetworkShareException {
        String configBaseFolderSmb = null;

        boolean networkShareAccessible = false;
        // UNC form used only in share error messages; access goes through the smb URLs below.
        String sharePath = MessageFormat.format("\\\\{0}\\C$", host);

        SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
        try {
            alerter.l7info(
                    Options.prefixedBy(di),
                    "hyperv.services.discovery.setup.host",
                    host,
                    di.getPort()
            );

            // Port 5986 selects the HTTPS scripts; any other port selects HTTP.
            boolean httpsMode = di.getPort() == 5986;

            String smbPath = MessageFormat.format("smb://{0}/C$/", host);
            HostInfo hostInfo =
                    new HostInfo(
                            host,
                            di.getUsername(),
                            di.getPassword(),
                            HypervUtils.getTransporterHostProxyInfoDtoByDi(gr, di),
                            HostInfo.OS_TYPE.WINDOWS
                    );

            // The share must be reachable before anything is written to it.
            networkShareAccessible = deploymentService.checkFile(new CheckFileRequest(hostInfo, smbPath));

            if (!networkShareAccessible) {
                throw new CannotConnectToNetworkShareException(sharePath);
            }

            // Set before the folder is created, so the finally also tries to delete it if creation
            // fails.
            configBaseFolderSmb = MessageFormat.format("smb://{0}/C$/product_hyperv/", host);
            deploymentService.createFolder(
                new CreateFolderRequest(
                    hostInfo,
                    configBaseFolderSmb
                )
            );

            // Each script is read from classpath resources under hyperv/, and its stream is closed
            // after the upload.
            for (String fileName : HypervConstants.WINRM_CONFIG_SCRIPTS) {
                String path = configBaseFolderSmb + fileName;
                try (
                    InputStream inputStream = StreamUtils.getResourceAsStream("hyperv/" + fileName)
                ) {
                    deploymentService.uploadFile(
                        new UploadFileRequest(
                            hostInfo,
                            path,
                            inputStream,
                            null
                        )
                    );
                }
            }

            // Runner built per call around this deployment service and both loggers.
            InstallRunnerService installRunnerService = new InstallRunnerService(
                alerter.getLogger(),
                alerterDump.getLogger(),
                deploymentService,
                new WindowsServiceControlImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
                )
            );

            try {
                installRunnerService.uploadInstallRunner(hostInfo, configBaseFolderSmb, null);

                // Example: port 5986 with skipHttpsListenerConfig picks the skip-listener variant,
                // port 5986 without it picks the HTTPS script, any other port picks the HTTP
                // script.
                String scriptName = httpsMode
                    ? di.getSkipHttpsListenerConfig()
                        ? "c:\\product_hyperv\\winrmconfig_https_skipHttpsListenerConfig.bat"
                        : "c:\\product_hyperv\\winrmconfig_https.bat"
                    : "c:\\product_hyperv\\winrmconfig_http.bat";

                RunScriptRequest runScriptRequest =
                        new RunScriptRequest(
                                VersionService.getProductVersion().getProductName()
                        )
                                .setScriptName(scriptName)
                                .setTimeout(RUN_SCRIPT_TIMEOUT)
                                .setHostInfo(hostInfo)
                                .setTargetPath(configBaseFolderSmb);
                // Runs the chosen script on the host with the timeout above; the uploaded folder
                // is the target path.
                RunScriptResponse response = installRunnerService.runScript(runScriptRequest);

                ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();
                // The runner itself must report SUCCESS before the script's exit code is looked
                // at.
                if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS) {
                    throw new HypervDiscoveryServiceException(
                            Lang.get(
                                    "hyperv.services.discovery.configure.host.failed1",
                                    String.valueOf(exitCodeInfo.getResult())
                            )
                    );
                }
                if (exitCodeInfo.getScriptExitCode() != 0) {
                    // Exit code 5 in HTTPS mode, or 1 in HTTP mode, maps to
                    // WrongHypervHostVersionException; any other nonzero code gives a generic
                    // error with the code.
                    int notSupportedExitCode = httpsMode ? 5 : 1;
                    if (exitCodeInfo.getScriptExitCode() == notSupportedExitCode) {
                        throw new WrongHypervHostVersionException();
                    } else {
                        throw new HypervDiscoveryServiceException(
                                Lang.get(
                                        "hyperv.services.discovery.configure.host.failed2",
                                        String.valueOf(exitCodeInfo.getScriptExitCode())
                                )
                        );
                    }
                }
            } finally {
                // The runner is removed whether the script succeeded or not.
                installRunnerService.deleteInstallRunner(hostInfo, configBaseFolderSmb);
            }

        } catch (Throwable t) {
            // Example: an SMB error before the share was confirmed gives
            // CannotConnectToNetworkShareException. A login failure or unknown host at that point,
            // or any error after the share was confirmed, is wrapped instead, and handleFailure
            // can still classify it by root cause.
            Throwable rootCause = Utils.getRootCause(t);
            // is there network share problem?
            if (!networkShareAccessible && !(SmbUtils.isNotAuthorizedException(rootCause) || SmbUtils.isUnknownHostException(rootCause))) {
                alerter.error(t);
                throw new CannotConnectToNetworkShareException(sharePath);
            } else {
                throw new HypervDiscoveryServiceException(t);
            }
        } finally {
            if (configBaseFolderSmb != null) {
                try {
                    // Cleanup errors are ignored so they cannot mask the result above.
                    HostInfo hostInfo = new HostInfo(
                        host,
                        di.getUsername(),
                        di.getPassword(),
                        HostInfo.OS_TYPE.WINDOWS
                    );
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, configBaseFolderSmb));
                } catch (Throwable t) {
                    // cleanup failure is ignored
                }
            }
        }
    }

    /**
     * Maps the detector result onto exceptions. NOTHING_FOUND passes only for a new item.
     * MATCH_FOUND always passes. DUPLICATE_FOUND gives DuplicateHypervHostException with the
     * existing item for a new item, and a different-host error for an existing one. Any other
     * result throws FeatureNotSupportedException.
     */
    private void checkUniqueness(
             HypervDiscoveryItem di,
             boolean isNew,
             boolean isClusterMode,
             HypervService hypervService
    ) throws DifferentHypervHostException, DuplicateHypervHostException, HypervException, HypervDiscoveryServiceException {
        UniquenessAssessmentResult result = hypervUniquenessDetector.isHostOrClusterUnique(hypervService, di, isClusterMode);
        switch (result.getResult()) {
            case NOTHING_FOUND:
                if (!isNew) {
                    throw new DifferentHypervHostException();
                }
                break;
            case MATCH_FOUND:
                break;
            case DUPLICATE_FOUND:
                if (!isNew) {
                    throw new DifferentHypervHostException();
                } else {
                    throw new DuplicateHypervHostException(result.getExistingDi());
                }
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Discovers each virtual switch over the host's connection; a failing switch is logged and the
     * rest continue.
     */
    private void discoverNetworks(final RefreshContext context) throws HypervException {
        final HypervNetworkService hypervNetworkService = new HypervNetworkService(
                context.getHypervService().getConnection()
        );

        final List<Msvm_VirtualEthernetSwitchSettingData> networks = hypervNetworkService.listVirtualEthernetSwitchSettingData();

        for (final Msvm_VirtualEthernetSwitchSettingData network : networks) {
            try {
                NetworkDiscoveryRequest request =
                        new NetworkDiscoveryRequest()
                                .setNetwork(network)
                                .setRefreshContext(context);
                networkService.discover(request);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Discovers each VM in its own task, at most vmThreadCount at a time, then waits for all of
     * them. Each VM is discovered with its savepoints and replica flag. Failures are logged per VM
     * and never fail the host.
     */
    private void discoverVms(
            final ProgressListener pl,
            final Integer vmThreadCount,
            final RefreshContext context
    ) throws HypervException, InterruptedException {
        // An empty list queues no tasks, and the wait below returns at once.
        final List<Msvm_ComputerSystem> vmList = context.getHypervService().getHypervVirtualMachineService().listVirtualMachines();
        final int total = vmList.size();
        final AtomicInteger counter = new AtomicInteger(0);

        Map<String, Msvm_MemorySettingData> memorySettingDataMap = null;
        Map<String, CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap = null;

        VmDiscoveryContext vmDiscoveryContext = new VmDiscoveryContext(
                memorySettingDataMap,
                ethernetPortAllocationSettingDataMap
        );

        // Permits bound the number of VM tasks running at once.
        final Semaphore vmDiscoverySemaphore = new Semaphore(vmThreadCount);

        for (final Msvm_ComputerSystem computerSystem : vmList) {

            vmDiscoverySemaphore.acquire();

            // Task name carries the VM's display name for tracking.
            String taskName = Lang.get("hyperv.services.discovery.vm.parallel.task", computerSystem.getElementName());

            taskExecutorService.queue(taskName, BasicAccountInfo.create(), (factory) -> {
                HypervService hypervServiceCopy = null;
                try {
                    try {
                        // Each task gets its own duplicated connection, so VM queries do not share
                        // one connection across threads. If duplicating fails, the VM keeps its
                        // original connection.
                        hypervServiceCopy = context.getHypervService().duplicate();

                        computerSystem.setConnection(hypervServiceCopy.getConnection());
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                    VmDiscoveryRequest request = new VmDiscoveryRequest(
                            context.getDiscoveryItem(),
                            context.getHost(),
                            computerSystem,
                            context.getTimestamp(),
                            vmDiscoveryContext
                    );

                    try {
                        // Savepoints and the replica flag need the VM record returned here, so
                        // they run after it and are skipped when it fails.
                        VirtualMachine vm = virtualMachineService.discover(request);
                        virtualMachineService.discoverSavepoints(vm, computerSystem);
                        virtualMachineService.updateIsReplicaFlag(vm);
                    } catch (Throwable t) {
                        alerter.l7warn("hyperv.services.discovery.vm.refresh.failed", computerSystem.getElementName());
                        alerter.error(t);
                    }
                } finally {
                    // The copy is closed and the permit returned even when discovery fails;
                    // closing handles a null copy.
                    closeHypervServiceQuietly(hypervServiceCopy);
                    vmDiscoverySemaphore.release();
                }

                // Example: 3 of 8 VMs done gives 100*3/8 = 37 in integer arithmetic. total is at
                // least 1 here, since a task exists only per listed VM.
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
            });
        }

        // Waits for every VM task by taking all permits, then returns them.
        vmDiscoverySemaphore.acquire(vmThreadCount);
        vmDiscoverySemaphore.release(vmThreadCount);
    }

    private HypervHost discoverHost(
        final RefreshContext context
    ) throws HypervDiscoveryServiceException, HypervException {
        // The host's own computer system; no result from the service is treated as an error.
        final Msvm_ComputerSystem physicalHost = context.getHypervService().getHypervHostService().getHost();

        if (physicalHost == null) {
            throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.host1"));
        }

        HostDiscoveryRequest request =
                new HostDiscoveryRequest()
                        .setComputerSystem(physicalHost)
                        .setRefreshContext(context);

        // Returns the discovered host record, which the caller stores in the context.
        return hostService.discover(request);
    }

    /**
     * Logs the planned removals, runs the filter operation on the map, logs the map again and
     * removes what remains. Any error is logged and swallowed.
     */
    private void removeInaccessibleItems(
        final HypervDiscoveryItem di,
        final Map<HasTypeId, Set<Long>> plannedForRemoval
    ) {
        try {
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(
                    Options.prefixedBy(di),
                    "hyperv.services.discovery.removal.dump1",
                    new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()
                );
            }
            // Dumps before and after this call show what the filter operation changed.
            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(
                    Options.prefixedBy(di),
                    "hyperv.services.discovery.removal.dump2",
                    new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString()
                );
            }
            // Runs last, on the map as left by the filter operation.
            removeNotFoundItemsOperation.run(di, plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Tracks the short names of the cluster nodes and the hosts that were
     * identified while discovering each of those nodes.
     */
    static class ClusterObservation {

        /**
         * Lower-case short names of the cluster's nodes, fixed at construction.
         */
        private final Set<String> nodeNames;
        /**
         * Short node name to the id of the host discovered from that node; concurrent because node
         * tasks record in parallel.
         */
        private final Map<String, Long> identifiedHostIds = new ConcurrentHashMap<>();

        /**
         * Blank names are dropped and duplicates collapse; for example, NODE1.example.com and
         * node1 both become node1.
         */
        ClusterObservation(Collection<String> clusterNodeNames) {
            Set<String> names = new HashSet<>();
            for (String name : clusterNodeNames) {
                String shortName = toShortName(name);
                if (null != shortName) names.add(shortName);
            }
            // Unmodifiable, so getNodeNames callers cannot change membership.
            this.nodeNames = Collections.unmodifiableSet(names);
        }

        /**
         * Used for standalone hosts, where no declustering happens.
         */
        static ClusterObservation empty() {
            return new ClusterObservation(Collections.emptyList());
        }

        Set<String> getNodeNames() {
            return nodeNames;
        }

        /**
         * Ignored when the name is blank or the host has no id; a later record for the same node
         * replaces the earlier one.
         */
        void recordIdentified(String nodeName, HypervHost host) {
            String shortName = toShortName(nodeName);
            if ((null != shortName) && (null != host) && (null != host.getId())) {
                identifiedHostIds.put(shortName, host.getId());
            }
        }

        /**
         * Checks the id across all recorded hosts, whichever node recorded it; a host without an
         * id is never identified.
         */
        boolean isIdentified(final HypervHost host) {
            return ((null != host.getId()) && identifiedHostIds.containsValue(host.getId()));
        }

        /**
         * True when the host claims a current node that has no identified host. For a standalone
         * observation it is always false, since nodeNames is empty.
         */
        boolean isUnverifiedMember(final HypervHost host) {
            for (final String name : claimedNodeNames(host)) {
                if (nodeNames.contains(name) && !identifiedHostIds.containsKey(name)) return true;
            }
            return false;
        }

        /**
         * The host's name and hostname, both shortened; two entries, or one when they agree or one
         * is blank.
         */
        static Set<String> claimedNodeNames(final HypervHost host) {
            Set<String> names = new HashSet<>(2);
            String name = toShortName(host.getName());
            String hostname = toShortName(host.getHostname());
            if (null != name) names.add(name);
            if (null != hostname) names.add(hostname);
            return names;
        }

        /**
         * Example: " Node1.Example.com " trims and lowercases to node1.example.com, then is cut at
         * the first dot to node1. A leading dot, index 0, keeps the whole string, and blank input
         * returns null.
         */
        static String toShortName(String name) {
            if (StringUtils.isBlank(name)) return null;
            String shortName = name.trim().toLowerCase(Locale.ROOT);
            int dot = shortName.indexOf('.');
            return (dot > 0) ? shortName.substring(0, dot) : shortName;
        }
    }
}
