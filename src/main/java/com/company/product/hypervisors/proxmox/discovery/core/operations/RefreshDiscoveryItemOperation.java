/*
 * Refreshes one Proxmox discovery item, either a cluster or a standalone host, and maps any
 * failure to an alarm or an alert. run locks the item, re-reads it and calls doRefresh. Outside
 * production mode an emulator fills the data and transporters are deployed for it. Otherwise the
 * code opens a ProxmoxService client and checks version, cluster info, sudo rights, the temporary
 * location and uniqueness. It then discovers the cluster and its hosts, up to hostThreadCount
 * hosts at a time, and for each host its networks, storages, pools and VMs, then sets up a
 * transporter on that host. Last it marks and removes items that were not found, reruns ICT,
 * splits off cluster hosts that were not refreshed and sets the item to OK; the same startDate
 * timestamp is shared by every step.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.proxmox.discovery.ProxmoxDiscoveryEmulator;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxAccessDeniedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxApiTokenAccessDeniedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxApiTokenRejectedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxCannotConnectAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxCannotEditParametersAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxConfirmToProceedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxHostHasClusterInfoAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxHostHasNoClusterInfoAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxHostInaccessible;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxInvalidLoginAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxPhysicalAgentCannotBeUpgradedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxSshKeyLoginFailedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxSshNotEnabledAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxSudoNotAllowedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxTemporaryLocationDoesNotExistAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxVersionNotSupportedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.exception.AboveSupportedProxmoxHostVersionException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.DifferentProxmoxHostException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.DuplicateProxmoxHostException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxHostHasNoClusterInfoException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxSudoNotAllowedException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxTemporaryLocationDoesNotExist;
import com.company.product.hypervisors.proxmox.discovery.core.exception.WrongProxmoxHostVersionException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.parse.ProxmoxUniquenessDetector;
import com.company.product.hypervisors.proxmox.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.PoolDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.StorageDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.PhysicalAgentCannotBeUpgradedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetStoragesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesResponse;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.model.SdnVnet;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.agent.LinuxAgentServiceImpl;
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
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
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
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean with an explicit name; every field below is injected by Spring. gr, alerter,
 * lockService and transporterService, used throughout, are not declared here and come from the
 * superclass.
 */
@Component("ProxmoxRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractProxmoxDiscoveryOperation
{
    /**
     * A credential with exactly this username skips the remote root check in assertSudoAllowed.
     */
    private static final String ROOT_USERNAME = "root";
    /**
     * Shell test that exits with status 0 only when `id -u` prints 0 in the remote shell;
     * assertSudoAllowed reads a SUCCESS result as permission granted.
     */
    private static final String ROOT_CHECK_COMMAND = "test \"$(id -u)\" -eq 0";

    //==================================================================================================================
    @Autowired private ProxmoxUniquenessDetector        proxmoxUniquenessDetector;

    /**
     * ICT is run twice near the end of a successful refresh; its failures are only logged.
     */
    @Autowired private IctService                       ictService;

    /**
     * Receives alerts attached to the item when the caller prefers alerts to alarms.
     */
    @Autowired private HypervisorDiscoveryService       hypervisorDiscoveryService;

    /**
     * Reads credentials and writes state, status and flags of the discovery item.
     */
    @Autowired private ProxmoxDiscoveryItemService      proxmoxDiscoveryItemService;

    @Autowired private ClusterService                   clusterService;

    @Autowired private VirtualMachineService            virtualMachineService;

    @Autowired private HostService                      hostService;

    @Autowired private NetworkService                   networkService;

    @Autowired private StorageService                   storageService;

    @Autowired private PoolService                      poolService;

    /**
     * First step of the removal pipeline: returns, per item type, the ids planned for removal
     * after this run.
     */
    @Autowired
    @Qualifier("ProxmoxMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation preprocessDeleteItemsOperation;

    /**
     * Second step: run on the same map that the first step returned, before the final removal.
     */
    @Autowired
    @Qualifier("ProxmoxFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    /**
     * Last step: removes the not-found items left in the planned-for-removal map.
     */
    @Autowired
    @Qualifier("ProxmoxRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    /**
     * Looks up the transporter already registered for a Proxmox host.
     */
    @Autowired private ProxmoxTransporterHostService      proxmoxTransporterHostService;
    /**
     * Creates the standalone host items split off a cluster in postClusterDiscoveryProcessing.
     */
    @Autowired private ManageDiscoveryItemOperation       manageDiscoveryItemOperation;
    /**
     * Runs the per-host and per-VM discovery tasks queued by discoverHosts and discoverVms.
     */
    @Autowired private TaskExecutorService                taskExecutorService;
    /**
     * Supplies the host and VM thread counts that bound parallel discovery.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired private UniversalTransporterService        universalTransporterService;
    @Autowired private TransporterHostService             transporterHostService;
    /**
     * Used by handleFailure to remove what a failed first refresh of a new item has already
     * stored.
     */
    @Autowired private RemoveDiscoveryItemOperation       removeDiscoveryItemOperation;
    @Autowired private UniversalTransporterServiceIntegration universalTransporterServiceIntegration;
    @Autowired private LinuxAgentServiceImpl                     linuxAgentService;
    /**
     * Replaces real discovery when VersionService reports non-production mode.
     */
    @Autowired private ProxmoxDiscoveryEmulator                  proxmoxDiscoveryEmulator;

    /**
     * Refreshes the item under an exclusive lock. Items assigned by the master tenant are skipped
     * before any lock is taken. doRefresh handles discovery errors itself, so the catch below
     * mostly sees a failed lock or re-read, or an error from the emulated path. After reporting
     * such a failure, run sets the item to INACCESSIBLE (only when the lock was held) and rethrows
     * it wrapped in ProxmoxDiscoveryServiceException.
     */
    public void run(@Nonnull RefreshDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException
    {
        // Stays null until the lock is granted; the catch uses this to tell a lock failure from
        // later failures.
        LockResult lock = null;

        @Nonnull ProxmoxDiscoveryItem di = request.getDiscoveryItem();

        // An assigned item is left untouched: no lock, no event and no state change.
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            return;
        }

        // Both flags are read from the item as passed in, before the lock and re-read, and pick
        // the add, edit or refresh title if the refresh fails.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            // Exclusive lock with reason REFRESH; the owner label is the localized text for the
            // discovery lock.
            lock = lockExclusively(di, LockOwner.create(Lang.get("proxmox.services.discovery.item.lock.discovery")), 
                    LockingConstants.LOCK_REASON.REFRESH);

            // The item is read again only after the lock is held, and the refresh works on that
            // instance.
            di = gr.reattach(di);

            // The request's preferred error target decides later whether failures become alarms or
            // attached alerts.
            doRefresh(di, request.getPreferredErrorTarget());
        }
        catch (Throwable t) {
            // When the lock could not be taken and the request allows skipping, run returns
            // quietly: no alarm, no state change, and the finally block still runs.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail())
                return;

            try {
                // Reporting runs in its own try so that a reporting failure is only logged and the
                // original throwable is still rethrown.
                boolean isClusterMode = di.getType().equals(ProxmoxDiscoveryItem.TYPE.CLUSTER);
                String typeName = getDiTypeName(isClusterMode);

                AbstractEvent alarm = new EventError63(di, typeName, Utils.getDescription(t));
                // With an alarm target EventError63 is raised; otherwise only its description is
                // kept, inside an alert whose title says whether adding, editing or refreshing
                // failed, in that order of precedence.
                if (request.getPreferredErrorTarget().isAlarm())
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                else {
                    String title;
                    if (isNew)
                        title = Lang.get("proxmox.event.di.cannot.add.title", typeName);
                    else if (hasChanges)
                        title = Lang.get("proxmox.event.di.cannot.edit.title", typeName);
                    else
                        title = Lang.get("proxmox.event.di.cannot.refresh.title", typeName);

                    // The alert carries the alarm's description, which includes the throwable's
                    // description from Utils.getDescription.
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription( )));
                }
            }
            catch (Exception e) {
                alerter.error(e);
            }

            // The state becomes INACCESSIBLE only when this call held the lock, so a refresh that
            // never got the lock leaves the state as it is.
            if (lock != null) {
                try {
                    proxmoxDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                }
                catch (ProxmoxDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }
            
            // Callers always see the failure as ProxmoxDiscoveryServiceException, whatever it was
            // at first.
            throw new ProxmoxDiscoveryServiceException(t);
        }
        finally {
            // Runs on every path, including the quiet return after a lock failure.
            lockService.unlock(lock);
        }
    }

    /**
     * Localized name of the item kind, the cluster name when isClusterMode is true and the host
     * name otherwise; used in titles, alarms and events.
     */
    private static String getDiTypeName(boolean isClusterMode) {
        return isClusterMode ?
                Lang.get("name.proxmox.cluster") :
                Lang.get("name.proxmox.host");
    }

    /**
     * Emulated-mode transporter setup. Each host of the item that has no registered transporter
     * gets a universal transporter, which is deployed and discovered and must then be in state OK.
     * If a host fails, its transporter is removed and the loop stops at that host; earlier hosts
     * keep their transporters, and the failure leaves as a RuntimeException.
     */
    private void deployEmulatedTransporters(@Nonnull ProxmoxDiscoveryItem di) {
        try {
            for (@Nonnull ProxmoxHost proxmoxHost : hostService.getByDiscoveryItem(di)) {
                // Hosts that already have a transporter are skipped, so repeated emulated
                // refreshes do not deploy twice.
                if (proxmoxTransporterHostService.getTransporterOnProxmoxHost(proxmoxHost) != null)
                    continue;

                @Nonnull String host = getHostNameOrIp(proxmoxHost);
                // The deploy request carries the same defaults as the production deploy path in
                // configureTransporter.
                @Nonnull TransporterHost transporterHost = universalTransporterService.deploy(
                        constructUniversalTransporterRequest(proxmoxHost, host)).getTransporterHost();

                alerter.l7info(Options.prefixedBy(proxmoxHost),
                        "universal.services.discovery.deploy.transporter",
                        host);

                try {
                    // UPGRADE_MODE.NONE: only deploy and discover, without upgrading.
                    transporterService.deployAndDiscover(new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE));

                    // The transporter is read again so the state check sees the state that
                    // discovery recorded.
                    if (!gr.reattach(transporterHost).getState().equals(Stateful.STATE.OK))
                        throw new TransporterServiceException(
                                Lang.get("universal.services.discovery.deploy.transporter.inaccessible"));
                }
                catch (Throwable t) {
                    try {
                        // Removes the transporter just created, with destroy set to false and no
                        // pending destroy deploy.
                        transporterService.remove(new RemoveTransporterRequest().setInstance(transporterHost).
                                setDestroy(false).setDestroyDeployIsPending(false));
                    }
                    catch (Throwable removeError) {
                        // A failed removal stays attached to the original failure instead of
                        // replacing it.
                        t.addSuppressed(removeError);
                    }

                    throw t;
                }
            }
        }
        catch (Throwable t) {
            // Wrapped so the unchecked exception can reach run's catch block.
            throw new RuntimeException(t);
        }
    }

    /**
     * Production refresh. Checks run in a fixed order: version, confirmation, cluster info, sudo,
     * temporary location, uniqueness. Discovery follows: cluster, hosts, marking for removal, ICT,
     * removal, cluster post-processing, then state OK and the updated event. Failures are caught
     * here and reported through handleFailure, so they do not propagate to run. The API client is
     * closed in finally whether the refresh succeeded or not.
     */
    private void doRefresh(@Nonnull ProxmoxDiscoveryItem di, @Nonnull AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        if (!VersionService.isProductionMode()) {
            proxmoxDiscoveryEmulator.emulateRefresh(di);
            deployEmulatedTransporters(di);
            return;
        }

        // One timestamp for the whole run. Every discovered object is stamped with it,
        // postClusterDiscoveryProcessing compares against it, and the event durations are measured
        // from it.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Computed again from the re-read item; the same flag drives the version confirmation, the
        // all-nodes-failed rule and cleanup in handleFailure.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        boolean isClusterMode = ProxmoxDiscoveryItem.TYPE.CLUSTER.equals(di.getType());
        // Built once and shared by the started, updated and failed events, so all three name the
        // same item.
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo
                .setItemType(getDiTypeName(isClusterMode))
                .setName(di.getHost())
                .setTitle(Lang.toKey("name.proxmox"));

        // Null until the client is created, so the finally block closes only a client that exists.
        @Nullable ProxmoxService proxmoxService = null;

        alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.starting",
                di.getHost(), di.getPort(), di.getUsername(), di.getId());

        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
        new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));

        // Progress of the whole run is reported to the listener bound to the started event, from 0
        // to 100, or back to 0 on failure.
        ProgressListener pl = getProgressListener(event, di);
        
        try {
            try {
                // The item is marked UPDATING before any remote call is made.
                proxmoxDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

                //don't let wrong imports
                if (isNew)
                    MultiTenantUtils.checkHostNotAssignedByMaster(gr.getAll(ProxmoxDiscoveryItem.class), di.getHost(), ProxmoxDiscoveryItem::getHost);

                // Logs the proxy transporter the item is configured to use.
                alerter.l7info("proxmox.refresh.discovery.item.operation.proxy.transporter.info", ProxmoxUtils.getProxyTransporter(gr, di));
                proxmoxService = ProxmoxUtils.createProxmoxService(gr, di, di.getHost());

                // Used twice: cluster mode requires it, and a standalone host that has it gets a
                // one-time warning.
                boolean hasClusterInfo = ProxmoxUtils.hasClusterInfo(proxmoxService);
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.cluster.info", hasClusterInfo);

                // A version that cannot be read reaches the checks below as "0".
                String proxmoxVersion = getVersion(proxmoxService);

                // Below the minimum version the refresh stops; handleFailure turns this into
                // ProxmoxVersionNotSupportedAlarm.
                if (ProxmoxUtils.isBelowMinimumSupportedVersion(proxmoxVersion))
                    throw new WrongProxmoxHostVersionException();

                // Admin level/confirmation request.
                // we need to check version supported flag in case if it is adding - just show user confirmation with options
                // if user confirmed or if it is editing - we need to continue execution until discovery ends without showing
                // pop-up.
                boolean isAboveSupportedProxmoxHostVersion = ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(proxmoxVersion);

                // Only a new, unconfirmed item stops on a version above the supported range.
                // handleFailure turns the exception into a confirm-to-proceed request, and once
                // the item is confirmed, or is an existing item being edited, this check passes.
                if (isAboveSupportedProxmoxHostVersion && isNew && !di.getConfirmed())
                    throw new AboveSupportedProxmoxHostVersionException();

                // authorization was ok
                if (di.getConfirmToProceed())
                    proxmoxDiscoveryItemService.setConfirmToProceed(di, false, null);

                // A cluster item whose endpoint reports no cluster info fails here, before any
                // cluster data is written.
                if (isClusterMode && !hasClusterInfo)
                    throw new ProxmoxHostHasNoClusterInfoException();

                // The sudo and temporary-location checks both run commands over SSH with the
                // item's credentials and come before any discovery data is written.
                assertSudoAllowed(di);

                if (!isTemporaryLocationExisting(di))
                    throw new ProxmoxTemporaryLocationDoesNotExist();

                // Stops an existing item that now points elsewhere, and a new item that duplicates
                // another; see checkUniqueness.
                checkUniqueness(di, isNew, isClusterMode, proxmoxVersion, proxmoxService);

                @Nullable ProxmoxCluster cluster = null;
                // The cluster is discovered first so that the host discovery below can link each
                // host to it.
                if (isClusterMode) {
                    cluster = clusterService.discover(
                            new ClusterDiscoveryRequest(di, proxmoxService, ProxmoxUtils.getCluster(proxmoxService), proxmoxVersion, startDate));
                }

                // The first 10 percent covers the checks and the cluster; hosts get the span from
                // 10 to 90.
                pl.report(10);

                discoverHosts(di, isNew, cluster, proxmoxService, startDate, pl.withSpan(10, 90));

                pl.report(90);

                // Runs after all hosts are discovered, with the same start timestamp; the map it
                // returns also drives cluster post-processing.
                Map<HasTypeId, Set<Long>> plannedForRemoval = preprocessDeleteItemsOperation.run(di, proxmoxService, startDate);

                try {
                    // ICT failures are logged and do not fail the refresh; the request is
                    // synchronous and limited to Proxmox jobs.
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                            CommonConstants.HvType.PROXMOX));
                } catch (Throwable t) {
                    alerter.error(t);
                }

                // Filters and then removes the items planned for removal; its own failures are
                // only logged.
                removeInaccessibleItems(di, plannedForRemoval);

                try {
                    ictService.runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                            CommonConstants.HvType.PROXMOX));
                } catch (Throwable t) {
                    alerter.error(t);
                }

                // Only cluster items split off hosts that this run did not refresh.
                if (isClusterMode)
                    postClusterDiscoveryProcessing(di, startDate, cluster, plannedForRemoval);

                pl.report(100);

                // The returned item replaces the local reference, so the flag updates below work
                // on it.
                di = proxmoxDiscoveryItemService.setState(di, Stateful.STATE.OK, false,
                        ProxmoxHostHasClusterInfoAlarm.class, EventError321.class, ProxmoxHostInaccessible.class);

                // for proxmox we generate alarm if user add standalone host but the host is actually belongs to certain cluster
                if (!isClusterMode && hasClusterInfo) {
                    if (!di.getHostBelongsToClusterAlarmShowed()) {
                        alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new ProxmoxHostHasClusterInfoAlarm(di));
                        proxmoxDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, true);
                    }
                } else {
                    alerter.clearAlarmsForItem(di, ProxmoxHostHasClusterInfoAlarm.class);
                    proxmoxDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, false);
                }

                DateTime finishDate = DatetimeUtils.getCurrentDatetime();

                // Duration in whole seconds from startDate; for example, a start at 10:00:00 and a
                // finish at 10:02:30 give 150.
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                        new DiscoveryItemUpdatedEvent(discoveryItemEventInfo,
                                Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));

                // Runs only after success, once the item is already OK.
                refreshTenantInventory(di);

            } catch (Throwable t) {
                // The failure path logs, resets progress to 0 and emits the failed event, then
                // reports the failure and sets INACCESSIBLE; each of the last two steps has its
                // own try so one failing does not skip the other.
                alerter.error(t);

                pl.report(0);

                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                        new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo,
                                Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));

                try {
                    handleFailure(di, preferredErrorTarget, t, isClusterMode);
                }
                catch (Throwable t1) {
                    alerter.error(t1);
                }
                
                try {
                    proxmoxDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                    
                    Alert alert = new Alert(0L, 
                            Lang.get("notification.mt80.title", di.getName(), getDiTypeName(isClusterMode)),
                            Lang.get("notification.mt80.text", di.getName(), getDiTypeName(isClusterMode)));
                    // Tenant items for the same item get the alert built above; its title and text
                    // both name the item and its kind.
                    changeStateForDIsInTenant(di, false, true, alert);
                }
                catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
        } finally {
            // must close Proxmox API client
            if (proxmoxService != null)
                try { proxmoxService.close(); } catch (Exception e) { alerter.error(e); }
        }
    }

    /**
     * Returns the parsed API version, or "0" after logging when the call or the parse fails, so a
     * version problem never aborts the refresh by itself.
     */
    private String getVersion(@Nonnull ProxmoxService proxmoxService) {
        @Nonnull String proxmoxVersion = "0";
        try {
            // falls back to "0" when the version cannot be read
            proxmoxVersion = ProxmoxUtils.getVersion(proxmoxService.getVersion());
        } catch (Throwable t) {
            alerter.error(t);
        }
        return proxmoxVersion;
    }

    /**
     * Runs `ls` on the quoted temporary location over SSH, through the proxy transporter when one
     * is set, and returns true only for a SUCCESS result. Any other result returns false and
     * doRefresh then throws ProxmoxTemporaryLocationDoesNotExist. Errors while getting credentials
     * or running the command are logged and rethrown wrapped, not reported as false.
     */
    private boolean isTemporaryLocationExisting(@Nonnull ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            StopListener stopListener = null;
            Credential cred = proxmoxDiscoveryItemService.getCredentials(di);

            // Quoting keeps spaces and shell characters in the configured path from splitting or
            // changing the command.
            String command = "ls " + shellQuote(di.getTemporaryFileLocation());
            ExecuteCommandResponse response = linuxAgentService.runCommand(toSshHostInfo(di, cred), command, stopListener);

            return ExecuteCommandResponse.RESULT.SUCCESS.equals(response.getResult());
        } catch (Throwable t) {
            alerter.error(t);
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    // wraps the value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens it for each embedded single quote:
        // a'b becomes 'a'\''b'. A null value becomes 'null' by way of String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Succeeds at once when the credential's username is exactly root; otherwise runs the root
     * check over SSH. Errors while getting credentials or running the command are rethrown wrapped
     * in ProxmoxDiscoveryServiceException. A non-SUCCESS result throws
     * ProxmoxSudoNotAllowedException carrying the username, which toLoginFailureAlarm turns into
     * ProxmoxSudoNotAllowedAlarm.
     */
    private void assertSudoAllowed(@Nonnull ProxmoxDiscoveryItem di) throws ProxmoxSudoNotAllowedException, ProxmoxDiscoveryServiceException {
        Credential cred;
        ExecuteCommandResponse response;
        try {
            cred = proxmoxDiscoveryItemService.getCredentials(di);

            if(ROOT_USERNAME.equals(cred.getUsername()))
                return;

            response = linuxAgentService.runCommand(toSshHostInfo(di, cred),
                                                    ROOT_CHECK_COMMAND,
                                                    null);
        } catch(Throwable t) {
            alerter.error(t);
            throw new ProxmoxDiscoveryServiceException(t);
        }

        if(!ExecuteCommandResponse.RESULT.SUCCESS.equals(response.getResult())) {
            throw new ProxmoxSudoNotAllowedException(cred.getUsername());
        }
    }

    /**
     * Picks a login-related alarm in fixed priority: API token forbidden, API token rejected as
     * not authorized, SSH key login failed, sudo not allowed. It returns null when none apply, and
     * handleFailure then falls through to its other cases.
     */
    static AbstractEvent toLoginFailureAlarm(@Nonnull ProxmoxDiscoveryItem di,
                                                    @Nonnull String typeName,
                                                    @Nonnull Throwable rootCause,
                                                    boolean sshKeyLoginFailed) {
        if (isApiTokenAccessDenied(di, rootCause)) {
            return new ProxmoxApiTokenAccessDeniedAlarm(di, typeName);
        }
        // A not-authorized error counts as a token rejection only when the item has a non-empty
        // API token; without one, handleFailure reports it as an invalid login.
        if (usesApiToken(di) && ProxmoxUtils.isNotAuthorizedException(rootCause)) {
            return new ProxmoxApiTokenRejectedAlarm(di, typeName);
        }
        if (sshKeyLoginFailed) {
            return new ProxmoxSshKeyLoginFailedAlarm(di, typeName);
        }
        if (rootCause instanceof ProxmoxSudoNotAllowedException) {
            String username = ((ProxmoxSudoNotAllowedException)rootCause).getUsername();
            return new ProxmoxSudoNotAllowedAlarm(di, typeName, username);
        }
        return null;
    }

    /**
     * True only for a non-null, non-empty API token; an empty token counts as none.
     */
    private static boolean usesApiToken(@Nonnull ProxmoxDiscoveryItem di) {
        return di.getApiToken() != null && !di.getApiToken().isEmpty();
    }

    /**
     * Looks at the root cause, so a forbidden error wrapped in other exceptions still matches.
     */
    static boolean isApiTokenAccessDenied(@Nonnull ProxmoxDiscoveryItem di, @Nonnull Throwable t) {
        return usesApiToken(di) && ProxmoxUtils.isAccessForbiddenException(Utils.getRootCause(t));
    }

    /**
     * Token denials fail discovery only while the item has pending changes, as when adding or
     * editing. A plain refresh of an unchanged item logs them and goes on.
     */
    static boolean failsOnApiTokenAccessDenied(@Nonnull ProxmoxDiscoveryItem di, @Nonnull Throwable t) {
        return di.getStateInfo().getChangeStatus().hasChanges() && isApiTokenAccessDenied(di, t);
    }

    /**
     * True when the storage is enabled, its content includes "images" and its type is set and is
     * not iscsi, ignoring case. For example, enabled "lvm" with "images,rootdir" gives true, and
     * type "ISCSI" gives false.
     */
    static boolean holdsVmDisks(@Nonnull Storage storage) {
        return storage.isEnabled()
            && storage.getContent() != null
            && storage.getContent().contains("images")
            && storage.getType() != null
            && !storage.getType().equalsIgnoreCase("iscsi");
    }

    /**
     * False when the item has no credential id or when the lookup fails, which is logged, so a
     * lookup error never makes the SSH key alarm appear.
     */
    private boolean usesSshPrivateKey(@Nonnull ProxmoxDiscoveryItem di) {
        if (di.getCredentialVid() == null) {
            return false;
        }
        try {
            return proxmoxDiscoveryItemService.getCredentials(di).isPrivateKey();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Builds the Linux SSH target from the item's host and SSH port, going through the proxy
     * transporter when one is configured. With a private-key credential that has a key, the key is
     * set and the password field is replaced by the key passphrase.
     */
    private HostInfo toSshHostInfo(@Nonnull ProxmoxDiscoveryItem di, @Nonnull Credential cred) {
        TransporterHost transporterHost = ProxmoxUtils.getProxyTransporter(gr, di);
        TransporterHostProxyInfoDto transporterHostProxyInfoDto = transporterHost == null ? null :
                transporterHost.toTransporterHostProxyInfoDto();

        HostInfo hostInfo = new HostInfo(di.getHost(), cred.getUsername(), cred.getPassword(), transporterHostProxyInfoDto,
                HostInfo.OS_TYPE.LINUX).setSshPort(di.getSshPort());

        if (cred.isPrivateKey() && cred.getPrivateKey() != null) {
            hostInfo
                    .setPrivateKey(cred.getPrivateKey().toCharArray())
                    .setPassword(ProxmoxDiscoveryItemService.getKeyPassphrase(cred));
        }

        return hostInfo;
    }

    /*
     * Creates a standalone host DI for every cluster host that was not refreshed in this run and is neither planned
     * for removal nor marked as not found.
     */
    private void postClusterDiscoveryProcessing(@Nonnull ProxmoxDiscoveryItem di, @Nonnull DateTime timestamp,
            @Nonnull ProxmoxCluster cluster, @Nonnull Map<HasTypeId, Set<Long>> plannedForRemoval)
            throws ProxmoxDiscoveryServiceException
    {
        // Each host linked to the cluster is checked; hosts moved to their own item below are
        // unlinked from the cluster.
        List<ProxmoxHost> hosts = hostService.getByCluster(cluster);

        for (ProxmoxHost host : hosts) {
            // A host qualifies when it was never updated or was last updated before this run's
            // start. For example, start 10:00 and updated 09:55 qualifies, updated 10:01 does not.
            // It must also be absent from the planned-for-removal set and not be marked not found.
            if ((host.getUpdated() == null || timestamp.compareTo(host.getUpdated()) > 0) &&
                    !plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_HOST).contains(host.getId()) &&
                    !host.getCondition().isNotFound())
            {
                // The new host item reuses the cluster item's credentials, ports, temporary
                // location, API token and proxy transporter, with the host's own name and
                // hostname.
                CreateProxmoxDiscoveryItemRequest request = new CreateProxmoxDiscoveryItemRequest()
                        .setName(host.getName())
                        .setType(ProxmoxDiscoveryItem.TYPE.HOST)
                        .setHost(host.getHostname())
                        .setUsername(di.getUsername())
                        .setPassword(di.getPassword())
                        .setPort(di.getPort())
                        .setSshPort(di.getSshPort())
                        .setTemporaryFileLocation(di.getTemporaryFileLocation())
                        .setCredentialVid(di.getCredentialVid())
                        .setLoginCredentialVid(di.getLoginCredentialVid())
                        .setApiToken(di.getApiToken())
                        .setProxyTransporterVid(di.getProxyTransporterVid());

                ProxmoxDiscoveryItem hostDi = manageDiscoveryItemOperation.create(request);

                // Marked as confirmed, so its refreshes do not stop for the above-supported
                // version check or the physical agent upgrade confirmation.
                hostDi.setConfirmed(true);
                gr.save(hostDi);

                // The new item starts in state OK without a refresh of its own.
                proxmoxDiscoveryItemService.setState(hostDi, Stateful.STATE.OK, false);

                // The host moves from the cluster to the new item, so the cluster item no longer
                // owns it.
                host.setCluster(null);
                host.setDiscoveryItem(hostDi);
                gr.save(host);
            }
        }
    }

    /**
     * Cluster mode discovers every node reported by the API, at most hostThreadCount nodes at
     * once, and records failures in shared arrays under a lock. After all tasks end it chooses at
     * most one failure to throw. Standalone mode discovers the one node matched by the uniqueness
     * detector, with no host-level parallelism.
     */
    private void discoverHosts(@Nonnull ProxmoxDiscoveryItem di, boolean isNew, @Nullable ProxmoxCluster cluster,
            @Nonnull ProxmoxService proxmoxService, @Nonnull DateTime timestamp, @Nonnull ProgressListener pl) throws Throwable {
        Integer hostThreadCount = settingsService.getIntegerValue("system.proxmox.discovery.host.thread.count");
        Integer vmThreadCount = settingsService.getIntegerValue("system.proxmox.discovery.vm.thread.count");

        if (cluster != null) {

            // cluster members as reported by the Proxmox API
            List<Node> clusterNodes = proxmoxService.getNodes().getNodes();
            // Single-element arrays let the task lambdas update shared values while the variables
            // stay effectively final.
            AtomicInteger[] failed = { new AtomicInteger(0) };
            Throwable[] firstFoundException = { null };
            Throwable[] tokenAccessDenied = { null };
            // Each node adds its own 0 to 100 listener, and the aggregate turns them into one
            // progress value that is reported into the 10 to 90 span.
            AggregateProgressListener aggregateProgressListener = new AggregateProgressListener(clusterNodes.size());
            // One permit per running host task; acquire before queueing blocks the loop while
            // hostThreadCount tasks are busy.
            Semaphore hostDiscoverySemaphore = new Semaphore(hostThreadCount);

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.cluster.members",
                    clusterNodes.size(), StringUtils.join(clusterNodes.stream().map(Node::getId).collect(Collectors.toList()), ","));

            // Protection alarms are checked once for the cluster before its hosts are discovered.
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, cluster);

            // clear scene - first remove "previous" alarms
            alerter.clearAlarmsForItem(di, ProxmoxHostInaccessible.class);

            for (Node node : clusterNodes) {
                hostDiscoverySemaphore.acquire();

                String taskName = Lang.get("proxmox.services.discovery.host.parallel.task", node.getId());

                // The task releases its permit in finally, whatever happens, so the wait after the
                // loop always completes.
                taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
                    try {
                        String hostname = node.getId();

                        ProgressListener pl1 = ProgressListener.create(0, 100,
                                progress -> pl.report(aggregateProgressListener.getCurrentProgress()));

                        aggregateProgressListener.addListener(pl1);

                        try {
                            // Each node shares the cluster's API client and start timestamp, and
                            // gets vmThreadCount for its VM tasks.
                            discoverHostContents(proxmoxService, di, cluster, timestamp, pl1, node, vmThreadCount);
                        } catch (Throwable t) {
                            alerter.error(t);

                            Throwable rootCause = Utils.getRootCause(t);

                            failed[0].incrementAndGet();
                            boolean skipAlarm = false;
                            // The lock on firstFoundException makes each update of the shared
                            // failure arrays atomic across host tasks.
                            synchronized (firstFoundException) {
                                // Only the first token denial is kept, and only when the item has
                                // pending changes.
                                boolean tokenFailure = failsOnApiTokenAccessDenied(di, t);
                                if (tokenAccessDenied[0] == null && tokenFailure) {
                                    tokenAccessDenied[0] = t;
                                }
                                boolean physicalAgentCannotBeUpgraded = false;
                                boolean transporterConfirmation = false;
                                if (firstFoundException[0] != null) {
                                    physicalAgentCannotBeUpgraded =
                                            firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException;
                                    transporterConfirmation =
                                            firstFoundException[0] instanceof TransporterConfirmationException;
                                }
                                // A physical agent failure replaces any stored failure once and is
                                // never replaced after that.
                                if (rootCause instanceof PhysicalAgentCannotBeUpgradedException) {
                                    if (!physicalAgentCannotBeUpgraded) {
                                        firstFoundException[0] = rootCause;
                                        physicalAgentCannotBeUpgraded = true;
                                    }
                                } else if (rootCause instanceof TransporterConfirmationException) {
                                    // one confirmation is kept and counts all hosts that need it
                                    if (!physicalAgentCannotBeUpgraded) {
                                        if (!transporterConfirmation) {
                                            firstFoundException[0] = rootCause;
                                        } else {
                                            ((TransporterConfirmationException)firstFoundException[0]).increaseHostCount();
                                        }
                                    }
                                    transporterConfirmation = true;
                                } else if (firstFoundException[0] == null) {
                                    firstFoundException[0] = t;
                                } else if (!physicalAgentCannotBeUpgraded && !transporterConfirmation &&
                                        hostname.equalsIgnoreCase(di.getHost()))
                                {
                                    // prefer the failure of the host the discovery item points to
                                    firstFoundException[0] = t;
                                }
                                // No inaccessible alarm for priority or token failures; those are
                                // reported once, after all nodes, through the thrown exception.
                                skipAlarm = physicalAgentCannotBeUpgraded || transporterConfirmation || tokenFailure;
                            }

                            if (!skipAlarm) {
                                AbstractEvent alarm = new ProxmoxHostInaccessible(di, node.getNode(), cluster.getName());

                                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);

                                try {
                                    // The host is marked inaccessible only when exactly one stored
                                    // host in the cluster matches the node id; with zero or
                                    // several matches the count is logged and nothing is marked.
                                    List<ProxmoxHost> candidates = hostService.getByClusterAndHostUuid(cluster, hostname);
                                    if (candidates.size() == 1) {
                                        ProxmoxHost host = candidates.get(0);
                                        hostService.markInaccessible(host, timestamp);
                                    } else {
                                        alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.host.discovery.problem.skip",
                                                hostname, candidates.size());
                                    }
                                } catch (ProxmoxDiscoveryServiceException e) {
                                    alerter.error(e);
                                }
                            }
                        }
                    }
                    finally {
                        hostDiscoverySemaphore.release();
                    }
                });
            }

            // wait until all tasks ends
            hostDiscoverySemaphore.acquire(hostThreadCount);
            hostDiscoverySemaphore.release(hostThreadCount);

            // Physical agent and transporter confirmation failures take precedence over everything
            // else.
            boolean priorityFailure = firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException
                    || firstFoundException[0] instanceof TransporterConfirmationException;

            // an API token access denial wins unless a physical agent or transporter confirmation failure is pending
            if (!priorityFailure && tokenAccessDenied[0] != null) {
                throw tokenAccessDenied[0];
            } else if (isNew && failed[0].get() == clusterNodes.size() && firstFoundException[0] != null) {
                throw firstFoundException[0];
            } else if (priorityFailure) {
                throw firstFoundException[0];
            }

        } else {
            // A standalone host uses the product of both counts for its VMs; for example, 2 host
            // threads and 4 VM threads give 8 VM tasks at once.
            int discoveryThreadCount = vmThreadCount * hostThreadCount;
            Node node = proxmoxUniquenessDetector.getNode(proxmoxService, di);
            discoverHostContents(proxmoxService, di, null, timestamp, pl, node, discoveryThreadCount);
        }
    }

    /**
     * Discovers one node in a fixed order: host, networks, storages, pools, VMs, then the
     * transporter. The host goes first because the later steps read its API host id from the
     * shared context. Progress moves 10, 15, 20, 25, then 25 to 80 for VMs, 90, 90 to 99 for the
     * transporter, and 100.
     */
    private void discoverHostContents(@Nonnull ProxmoxService proxmoxService,
                                      @Nonnull ProxmoxDiscoveryItem di,
                                      @Nullable ProxmoxCluster cluster,
                                      @Nonnull DateTime timestamp,
                                      @Nonnull ProgressListener pl,
                                      @Nonnull Node node,
                                      Integer discoveryThreadCount) throws Exception {
        // The context's host slot stays empty until discoverHost returns, and is set right after.
        RefreshContext context = new RefreshContext(di, cluster, null, proxmoxService, timestamp);

        @Nonnull
        ProxmoxHost proxmoxHost = discoverHost(context, node);

        context.setHost(proxmoxHost);

        pl.report(10);

        discoverNetworks(context);

        pl.report(15);

        discoverStorages(context);

        pl.report(20);

        discoverPools(context);

        pl.report(25);

        discoverVms(pl.withSpan(25, 80), discoveryThreadCount, context);

        pl.report(90);

        // An existing transporter gets its address set to the host's current name or IP before the
        // transporter setup runs.
        TransporterHost transporterHost = proxmoxTransporterHostService.getTransporterOnProxmoxHost(proxmoxHost);

        if (transporterHost != null) {
            updateTransporterAddressesFromHost(proxmoxHost, transporterHost);
        }

        // Transporter setup runs for every item, whatever its name.
        boolean ignoredTransporterDeployment = false;
        if(!ignoredTransporterDeployment) {
            configureTransporter(proxmoxHost, di, pl.withSpan(90, 99));
        }
        else{
            alerter.warn("Skipped transporter deployment for  "+proxmoxHost.getName());
        }

        pl.report(100);

        // Standalone hosts and hosts of an unsupported cluster are checked one by one; a supported
        // cluster was checked once in discoverHosts.
        if ((cluster == null || cluster.isUnsupported())) {
            // standalone host or host of an unsupported cluster
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, proxmoxHost);
        }
    }

    /**
     * Skips system storages, copies the snapshot-as-volume-chain flag from each storage's config
     * and discovers the rest one by one. A failing storage is logged and skipped, except a token
     * denial on a storage holding VM disks for an item with pending changes, which is rethrown and
     * fails this host. A failure to list storages propagates.
     */
    void discoverStorages(@Nonnull RefreshContext context) throws Exception {
        ProxmoxDiscoveryItem di = context.getDiscoveryItem();
        ProxmoxService proxmoxService = context.getProxmoxService();
        List<Storage> storages = proxmoxService.getStorages(new GetStoragesRequest(context.getHost().getApiHostId()))
                                               .getStorages();
        alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.storage.members",
                storages.size(), StringUtils.join(storages.stream().map(Storage::getStorage).collect(Collectors.toList()), ","));

        for (@Nonnull Storage storage : storages) {
            if (ProxmoxUtils.isSystemStorage(storage.getType())) {
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.storage.skip", storage.getStorage(), storage.toString());
                continue;
            }

            try {
                Storage storageConfig = proxmoxService.getStorageConfig(storage.getStorage());
                storage.setSnapshotAsVolumeChain(storageConfig.getSnapshotAsVolumeChain());
                StorageDiscoveryRequest request = new StorageDiscoveryRequest()
                                                       .setStorage(storage)
                                                       .setRefreshContext(context);
                storageService.discover(request);
            } catch (Throwable t) {
                if (holdsVmDisks(storage) && failsOnApiTokenAccessDenied(di, t)) {
                    throw t;
                }
                alerter.error(t);
            }
        }
    }

    /**
     * Discovers every pool from the API. A failure on one pool is logged and skipped, while a
     * failure to list pools propagates and fails the host.
     */
    private void discoverPools(@Nonnull RefreshContext context) throws Exception {
        ProxmoxDiscoveryItem di = context.getDiscoveryItem();
        ProxmoxService proxmoxService = context.getProxmoxService();

        List<Pool> pools = proxmoxService.getPools().getPools();

        alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.pool.members",
                pools.size(), StringUtils.join(pools.stream().map(Pool::getPoolId).collect(Collectors.toList()), ","));

        for (@Nonnull Pool pool : pools) {
            try {
                PoolDiscoveryRequest request = new PoolDiscoveryRequest()
                        .setPool(pool)
                        .setRefreshContext(context);
                poolService.discover(request);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    // reports the failure either as an alarm or as an alert attached to the discovery item
    private void handleFailure(@Nonnull ProxmoxDiscoveryItem di, @Nonnull AbstractRequest.ERROR_TARGET preferredErrorTarget,
            @Nonnull Throwable originalException, boolean isClusterMode) {
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isWrongVersion = false;
        boolean isInvalidLogin = false;
        boolean isAccessDenied = false;
        boolean isSshTimeout = false;
        boolean isAboveSupportedProxmoxHostVersion = false;
        boolean isNoClusterInfo = false;
        boolean isTransporterConfirmation = false;
        boolean isPhysicalAgentCannotBeUpgraded = false;
        boolean isTemporaryLocationDoesNotExist = false;

        ProxmoxDiscoveryItem existingDi = null;
        int hostCount = 0;
        CommonConstants.CONFIRM_REASON confirmReason = null;

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        Throwable rootCause = Utils.getRootCause(originalException);

        if (rootCause instanceof WrongProxmoxHostVersionException) {
            isWrongVersion = true;
        }
        else if (rootCause instanceof AboveSupportedProxmoxHostVersionException) {
            isAboveSupportedProxmoxHostVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
        } else if (SshUtils.isAccessDeniedException(rootCause) || ProxmoxUtils.isAccessForbiddenException(rootCause)) {
            isAccessDenied = true;
        }
        else if (SshUtils.isTimeoutException(rootCause)) {
            isSshTimeout = true;
        }
        else if (ProxmoxUtils.isNotAuthorizedException(rootCause)) {
            isInvalidLogin = true;
        }
        else if (rootCause instanceof DuplicateProxmoxHostException) {
            isDuplicate = true;
            existingDi = ((DuplicateProxmoxHostException)rootCause).getExistingDi();
        }
        else if (rootCause instanceof ProxmoxHostHasNoClusterInfoException) {
            isNoClusterInfo = true;
        } else if (rootCause instanceof ProxmoxTemporaryLocationDoesNotExist) {
            isTemporaryLocationDoesNotExist = true;
        }
        else if (rootCause instanceof TransporterConfirmationException) {
            isTransporterConfirmation = true;
            hostCount = ((TransporterConfirmationException)rootCause).getHostCount();
            confirmReason = ((TransporterConfirmationException)rootCause).getConfirmReason();
        }
        else if (rootCause instanceof PhysicalAgentCannotBeUpgradedException) {
            isPhysicalAgentCannotBeUpgraded = true;
        }

        // A different-host result counts only for existing items; checkUniqueness raises it only
        // for them.
        if (!isNew && rootCause instanceof DifferentProxmoxHostException)
            isDifferent = true;

        String typeName = getDiTypeName(isClusterMode);

        AbstractEvent alarm;
        // When true, the alert keeps the alarm's own title instead of the add, edit or refresh
        // title; set for the master assignment, transporter confirmation and physical agent cases.
        boolean preserveTitle = false;
        // The SSH key case applies only to an SSH not-authorized error on an item whose credential
        // is a private key.
        AbstractEvent loginAlarm = toLoginFailureAlarm(di, typeName, rootCause,
                SshUtils.isNotAuthorizedException(rootCause) && usesSshPrivateKey(di));
        // The master assignment check comes first, before all the flag cases.
        if (rootCause instanceof DiscoveryItemAssignedByMasterException) {
            alarm = new DiscoveryItemAssignedByMasterAlarm(di, di.getHost(),
                    isClusterMode ? DiscoveryItemAssignedByMasterAlarm.Kind.CLUSTER : DiscoveryItemAssignedByMasterAlarm.Kind.SERVER);
            preserveTitle = true;
        } else if (isWrongVersion)
            alarm = new ProxmoxVersionNotSupportedAlarm(di, typeName);
        else if (isAboveSupportedProxmoxHostVersion)
            alarm = new ProxmoxConfirmToProceedAlarm(di, typeName);
        else if (loginAlarm != null)
            alarm = loginAlarm;
        else if (isAccessDenied)
            alarm = new ProxmoxAccessDeniedAlarm(di, typeName);
        else if (isInvalidLogin)
            alarm = new ProxmoxInvalidLoginAlarm(di, typeName);
        else if (isDifferent)
            alarm = new ProxmoxCannotEditParametersAlarm(di, typeName);
        else if (isDuplicate)
            alarm = new EventError64(di, typeName, existingDi);
        else if (isNoClusterInfo)
            alarm = new ProxmoxHostHasNoClusterInfoAlarm(di, typeName);
        else if (isSshTimeout)
            alarm = new ProxmoxSshNotEnabledAlarm(di, typeName);
        else if (Utils.isConnectionException(rootCause))
            alarm = new ProxmoxCannotConnectAlarm(di, typeName);
        else if (isTemporaryLocationDoesNotExist)
            alarm = new ProxmoxTemporaryLocationDoesNotExistAlarm(di, typeName);
        else if (isTransporterConfirmation) {
            alarm = new TransporterConfirmationAlarm(di, confirmReason, hostCount);
            preserveTitle = true;
        } else if (isPhysicalAgentCannotBeUpgraded) {
            alarm = new ProxmoxPhysicalAgentCannotBeUpgradedAlarm(di);
            preserveTitle = true;
        } else
            alarm = new EventError63(di, typeName, Utils.getDescription(rootCause));

        try {
            // Set for an above-supported version or a transporter confirmation; these skip the
            // alarm branch even when the target is an alarm.
            boolean isConfirmToProceed = isAboveSupportedProxmoxHostVersion || isTransporterConfirmation;

            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            }
            else {
                String title = alarm.getTitle();
                if (!preserveTitle) {
                    if (isNew)
                        title = Lang.get("proxmox.event.di.cannot.add.title", typeName);
                    else if (hasChanges)
                        title = Lang.get("proxmox.event.di.cannot.edit.title", typeName);
                    else
                        title = Lang.get("proxmox.event.di.cannot.refresh.title", typeName);
                }

                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription( )));
            }

            // user confirmation needed for a transporter confirmation or a Proxmox version above the supported one
            if (isConfirmToProceed)
                proxmoxDiscoveryItemService.setConfirmToProceed(di, true, confirmReason);

            // A failed add leaves no discovered contents behind; an existing item keeps its data.
            if (isNew)
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
        }
        catch (Exception e) {
            alerter.error(e);
        }
    }
    
    /**
     * Ensures the host has a universal transporter. With one already registered, it is updated,
     * and a physical agent on it is upgraded. With none, the host is locked and probed: an absent
     * transporter is deployed, while a detected one is either taken over (and updated when
     * detection returns it) or added, with a physical agent first checked for master ownership and
     * confirmation. Transporters created here are removed again if a later step fails.
     */
    private void configureTransporter(
            @Nonnull ProxmoxHost proxmoxHost, @Nonnull ProxmoxDiscoveryItem di, @Nonnull ProgressListener pl) throws Exception {
        // Starts empty; after detection it holds the transporter returned for the host, if any.
        TransporterHost transporterHost = null;

        boolean transporterWasCreated = false;
        boolean transporterWasDeployed = false;
        boolean runDeploy = false;
        boolean physicalAgentDetected = false;
        
        @Nonnull String host = getHostNameOrIp(proxmoxHost);

        // Held only while detecting or deploying on a host with no registered transporter;
        // released in finally.
        @Nullable LockResult deployLock = null;

        try {
            alerter.l7info(Options.prefixedBy(proxmoxHost), "proxmox.services.discovery.setup.transporter", host);

            transporterHost = proxmoxTransporterHostService.getTransporterOnProxmoxHost(proxmoxHost);

            TransporterHost proxyTransporterHost = ProxmoxUtils.getProxyTransporter(gr, di);

            //set UNIVERSAL transporter
            if (transporterHost == null) {
                // The lock is keyed on the item's host so concurrent detections or deployments on
                // it do not overlap.
                deployLock = lockHostForTransporterDetectionOrDeployment(di.getHost());

                DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse = transporterService.detectTransporterKeyOnHost(
                        new DetectTransporterKeyOnHostRequest()
                                .setType(TransporterHost.TYPE.PHYSICAL)
                                .setTargetOs(DetectTransporterKeyOnHostRequest.TARGET_OS.LINUX)
                                .setHost(host)
                                .setSshPort(di.getSshPort())
                                .setEntranceCredentials(proxmoxDiscoveryItemService.getEntranceCredentials(di))
                                .setProxyTransporterHost(proxyTransporterHost));

                boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();

                DetectTransporterOnHostRequest detectTransporterOnHostRequest =
                        new DetectTransporterOnHostRequest(host, detectTransporterKeyOnHostResponse.getKey(), proxyTransporterHost);

                // New items use quick detection; existing items use full detection.
                detectTransporterOnHostRequest.setQuickDetection(isNewDi);

                DetectTransporterOnHostResponse detectionResponse =
                        transporterService.detectTransporterOnHost(detectTransporterOnHostRequest);

                // Deployment is needed only when detection finds nothing on the host.
                runDeploy = !detectionResponse.isPresentOnHost();
                physicalAgentDetected = DeployUtils.isPhysicalTransporter(detectionResponse.getVersion());

                if (detectionResponse.isPresentOnHost()) {
                    transporterHost = detectionResponse.getTransporterHost();

                    if (physicalAgentDetected) {
                        // requires master
                        if (!MultitenancyInfoService.isMasterTenant() && transporterHost != null &&
                                transporterHost.getPhysicalDeploymentInfo() != null && transporterHost.getPhysicalDeploymentInfo()
                                .getPhysicalMachine().getMasterTenantVid() != null)
                            throw new PhysicalAgentCannotBeUpgradedException();

                        // An unconfirmed item stops with an upgrade confirmation request; once
                        // confirmed, the agent goes through the add and upgrade path below.
                        if (!di.getConfirmed())
                            throw new TransporterConfirmationException(
                                    CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER);
                    }
                    else if (transporterHost != null && transporterHost.getType() != TransporterHost.TYPE.UNIVERSAL) {
                        // A detected transporter of another kind is switched to UNIVERSAL and then
                        // handled by the update branch.
                        transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
                    }
                }
            }

            if (transporterHost == null) {
                // Reached only when nothing is on the host; the two flags record how far it got,
                // for the rollback in the catch.
                if (runDeploy) {
                    DeployUniversalTransporterRequest request = constructUniversalTransporterRequest(proxmoxHost, host);

                    EditTransporterResponse response = universalTransporterService.deploy(request);

                    transporterHost = response.getTransporterHost();

                    transporterWasCreated = true;

                    alerter.l7info(Options.prefixedBy(proxmoxHost), "universal.services.discovery.deploy.transporter", host);

                    DiscoverTransporterRequest discoverRequest =
                            new DiscoverTransporterRequest()
                                    .setTransporterHost(transporterHost)
                                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE)
                                    .setProxyTransporterHost(proxyTransporterHost);

                    // Deployed and discovered without upgrade; the state read after a fresh read
                    // must be OK, or the deployment counts as failed.
                    transporterService.deployAndDiscover(discoverRequest);

                    transporterWasDeployed = true;

                    transporterHost = gr.reattach(transporterHost);

                    if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(
                                Lang.get("universal.services.discovery.deploy.transporter.inaccessible"));
                    }
                }
                else {
                    // Reached when something is present on the host but no transporter came back
                    // with it.
                    AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(proxmoxHost, host);
                    if (physicalAgentDetected) {
                        // store capabilities in TransporterHost
                        request
                                .setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
                                .setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability());
                    }

                    EditTransporterResponse response = universalTransporterService.add(request);

                    transporterHost = response.getTransporterHost();

                    transporterWasCreated = true;

                    if (physicalAgentDetected) {
                        // A physical agent is upgraded under its own lock rather than upgraded
                        // through key injection.
                        upgradePhysicalAgentToUniversalTransporter(pl, transporterHost, proxyTransporterHost);
                    }
                    else {
                        DiscoverTransporterRequest discoverRequest =
                                new DiscoverTransporterRequest()
                                        .setTransporterHost(transporterHost)
                                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                                        .setProxyTransporterHost(proxyTransporterHost);

                        // Injects the key and discovers, upgrading the transporter if it is
                        // outdated.
                        transporterService.injectKeyAndDiscover(discoverRequest);
                    }
                }
            }
            else {
                // Update failures are only logged, so an existing transporter that cannot be
                // updated does not fail host discovery; a lock failure adds a skip warning.
                try {
                    physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());

                    UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(
                            proxmoxHost, host, transporterHost, proxyTransporterHost);

                    if (physicalAgentDetected) {
                        // store capabilities in TransporterHost
                        request
                                .setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
                                .setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability());
                    }

                    EditTransporterResponse response = universalTransporterService.update(request);

                    transporterHost = response.getTransporterHost();

                    if (physicalAgentDetected) {
                        upgradePhysicalAgentToUniversalTransporter(pl, transporterHost, proxyTransporterHost);
                    }
                }
                catch (Exception e) {
                    alerter.error(e);
                    Throwable cause = ExceptionUtils.getRootCause(e);
                    if (cause instanceof LockServiceException) {
                        alerter.l7warn(Options.prefixedBy(proxmoxHost), "proxmox.services.discovery.setup.transporter.skip");
                    }
                }
            }
        }
        catch (Throwable t) {
            // Only transporters created in this call are removed, and destroy is requested only if
            // it was deployed here; a removal error of type TransporterServiceException is
            // ignored.
            if (transporterWasCreated) {
                try {
                    transporterService.remove(
                            new RemoveTransporterRequest()
                                    .setInstance(transporterHost)
                                    .setDestroy(transporterWasDeployed)
                                    .setDestroyDeployIsPending(false));
                }
                catch (TransporterServiceException tse) {/*Ignore*/}
            }

            // Every setup failure reaches the caller as ProxmoxDiscoveryServiceException.
            throw new ProxmoxDiscoveryServiceException(t);
        }
        finally {
            // The finally block releases the detection lock when one was taken.
            if (deployLock != null) {
                lockService.unlock(deployLock);
            }
        }
    }

    /**
     * Upgrades a physical agent to a universal transporter while holding an exclusive
     * UPGRADE_TRANSPORTER lock on it. The upgrade must end SUCCEEDED; the transporter is then
     * discovered without upgrade, and a warning alarm is raised for it. The lock is released in
     * finally even when the upgrade fails.
     */
    private void upgradePhysicalAgentToUniversalTransporter(final @Nonnull ProgressListener pl,
                                                            final @Nonnull TransporterHost transporterHost,
                                                            final @Nullable TransporterHost proxyTransporter)
            throws Exception {
        LockResult lock = null;
        try {
            lock = lockService.lock(LockRequest.exclusive(
                    transporterHost,
                    LockOwner.create("proxmox.services.discovery.item.lock.discovery"),
                    true,
                    LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER));

            // Fails before any upgrade work when the lock was not granted.
            LockUtils.assertLocked(lock);

            UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setProgressListener(pl)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                    .setProxyTransporterHost(proxyTransporter);

            UpgradeTransporterResponse upgradeResponse = universalTransporterServiceIntegration.upgrade(upgradeRequest);

            if (!upgradeResponse.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED))
                throw new TransporterServiceException(
                        Lang.get("universal.services.discovery.upgrade.agent.failed"));

            DiscoverTransporterRequest discoverRequest =
                    new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setProxyTransporterHost(proxyTransporter)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);

            transporterService.discover(discoverRequest);

            alerter.alarmWarning(
                    EventConstants.SOURCE.TRANSPORTER, new EventError338(transporterHost));
        }
        finally {
            if (lock != null)
                lockService.unlock(lock);
        }
    }

    /**
     * Deploy request for a new universal transporter, named after the Proxmox host and filled with
     * the shared defaults.
     */
    @Nonnull
    private DeployUniversalTransporterRequest constructUniversalTransporterRequest(
            @Nonnull ProxmoxHost proxmoxHost, @Nonnull String host) {
        DeployUniversalTransporterRequest request = new DeployUniversalTransporterRequest();

        request.setProxmoxHost(proxmoxHost)
                .setHost(host)
                .setName(proxmoxHost.getName());

        fillDefaultData(request);

        return request;
    }

    /**
     * Same as the deploy request, but for registering a transporter already present on the host.
     */
    @Nonnull
    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(@Nonnull ProxmoxHost proxmoxHost, @Nonnull String host) {
        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();

        request.setProxmoxHost(proxmoxHost)
                .setHost(host)
                .setName(proxmoxHost.getName());

        fillDefaultData(request);

        return request;
    }

    /**
     * Shared defaults for new transporters: port 9446, data ports 9448 to 10000, load factor 2, no
     * additional load, AUTO logging, modification prevented, not firewalled, not local. The
     * description includes the branded application name.
     */
    private void fillDefaultData(AddTransporterRequest request) {
        Integer port = 9446;
        Integer rangeStart = 9448;
        Integer rangeEnd = 10000;

        Integer maxLoad = 2;

        String applicationName = BrandingResolver.getApplicationName();

        request.setDescription(Lang.get("universal.services.discovery.transporter.injected.description", applicationName))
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
     * Update request that copies name, description, load factors, logging level and ports from the
     * existing transporter, so values set on it are kept. Type UNIVERSAL and the
     * prevent-modification, firewalled and local flags are always forced, and the proxy is taken
     * from the item.
     */
    @Nonnull
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest(
            @Nonnull ProxmoxHost proxmoxHost,
            @Nonnull String host,
            @Nonnull TransporterHost transporterHost,
            @Nullable TransporterHost proxyTransporterHost) {
        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();

        request.setProxmoxHost(proxmoxHost)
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
               .setType(TransporterHost.TYPE.UNIVERSAL)
               .setProxyTransporter(transporterHost.getIsProxyTransporter())
               .setProxyTransporterHost(proxyTransporterHost);

        // The id ties the update to the existing transporter.
        request.setId(transporterHost.getId());

        return request;
    }

    /**
     * Sets the transporter address to the host's name or IP; any failure is rethrown wrapped,
     * which fails discovery of that host.
     */
    private void updateTransporterAddressesFromHost(@Nonnull ProxmoxHost host, @Nonnull TransporterHost transporterHost)
            throws ProxmoxDiscoveryServiceException {
        try {
            String hostNameOrIp = getHostNameOrIp(host);

            transporterHostService.setAddress(transporterHost, hostNameOrIp);
        }
        catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    /**
     * The host is reattached inside the closure given to readAndReturn, and getHostNameOrIp is
     * read from that instance; callers receive it as a String.
     */
    private String getHostNameOrIp(final @Nonnull ProxmoxHost proxmoxHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                ProxmoxHost localHost = gr.reattach(proxmoxHost);

                return (T) localHost.getHostNameOrIp();
            }
        });
    }

    /*
     * Verifies that the discovered host or cluster matches the discovery item and is not already covered by another
     * discovery item.
     */
    private void checkUniqueness(@Nonnull ProxmoxDiscoveryItem di, boolean isNew, boolean isClusterMode, String proxmoxVersion,
            @Nonnull ProxmoxService proxmoxService) throws DifferentProxmoxHostException, DuplicateProxmoxHostException,
            ProxmoxDiscoveryServiceException {
        // Outcome by case: NOTHING_FOUND passes only for a new item, MATCH_FOUND always passes,
        // and DUPLICATE_FOUND throws DuplicateProxmoxHostException with the existing item for a
        // new item. An existing item that gets NOTHING_FOUND or DUPLICATE_FOUND throws
        // DifferentProxmoxHostException, and any other result throws FeatureNotSupportedException.
        @Nonnull UniquenessAssessmentResult result = proxmoxUniquenessDetector.isHostOrClusterUnique(proxmoxService, di,
                isClusterMode, proxmoxVersion);

        switch (result.getResult()) {
            case NOTHING_FOUND:
                if (!isNew) {
                    // an existing DI now points to another proxmox host/cluster
                    throw new DifferentProxmoxHostException();
                }
                break;

            case MATCH_FOUND:
                //ok
                break;

            case DUPLICATE_FOUND:
                if (!isNew) {
                    // an existing DI now points to another proxmox host/cluster
                    throw new DifferentProxmoxHostException();
                }
                throw new DuplicateProxmoxHostException(result.getExistingDi());

            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Discovers the node's networks; a vnet network gets its SDN zone when its interface name is
     * in the vnet index. A failure on one network is logged and skipped.
     */
    private void discoverNetworks(@Nonnull RefreshContext context) throws Exception {
        ProxmoxService proxmoxService = context.getProxmoxService();
        String node = context.getHost().getApiHostId();
        List<NetWork> networks = listTargetNetworks(proxmoxService, node);
        Map<String, SdnVnet> vnetIndex = listSdnVnets(proxmoxService);

        for (NetWork network : networks) {
            try {
                if (network.isVnet()) {
                    SdnVnet vnet = vnetIndex.get(network.getIFace());
                    if (vnet != null) {
                        network.setZone(vnet.getZone());
                    }
                }

                NetworkDiscoveryRequest request = new NetworkDiscoveryRequest()
                        .setNetwork(network)
                        .setRefreshContext(context);

                networkService.discover(request);
            }
            catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * List target networks of the given node.
     *
     * <p>Tries to list only bridge networks; if that query fails, all networks of the node are listed instead.
     *
     * @param proxmoxService the Proxmox service to use to query the node
     * @param node the ID of the node to query for networks
     * @return the {@link NetWork} objects associated with the given node
     * @throws Exception if some error occurs
     */
    private List<NetWork> listTargetNetworks(ProxmoxService proxmoxService, String node) throws Exception {
        // If the fallback listing also fails, its exception is not caught here and fails discovery
        // of this host.
        try {
            return proxmoxService.getNetworksAnyBridge(new GetNetworksRequest(node)).getNetWorks();
        } catch (Throwable t) {
            alerter.l7warn("proxmox.services.network.any.bridge.unsupported", node);
            alerter.error(t);
            return proxmoxService.getNetworks(new GetNetworksRequest(node)).getNetWorks();
        }
    }

    /**
     * Indexes SDN vnets by vnet name; with duplicate names the last one wins. A null list or any
     * failure gives an empty map, so vnet networks are then discovered without a zone.
     */
    private Map<String, SdnVnet> listSdnVnets(ProxmoxService proxmoxService) {
        try {
            List<SdnVnet> vnets = proxmoxService.getSdnVnets().getVnets();
            if (vnets == null) {
                return Collections.emptyMap();
            }
            Map<String, SdnVnet> index = new HashMap<>(vnets.size());
            for (SdnVnet vnet : vnets) {
                index.put(vnet.getVnet(), vnet);
            }
            return index;
        } catch (Throwable t) {
            alerter.error(t);
            return Collections.emptyMap();
        }
    }

    /**
     * Discovers every VM of the host in parallel tasks, at most vmThreadCount at once, and waits
     * for all of them. Each task fetches the VM config, then discovers the VM, its savepoints and
     * its replica flag. A failure in those three steps is logged and skipped; a config fetch
     * failure is rethrown from the task as RuntimeException.
     */
    private void discoverVms(@Nonnull ProgressListener pl, Integer vmThreadCount, @Nonnull RefreshContext context)
            throws Exception
    {
        ProxmoxHost host = context.getHost();

        // The true flag goes with the host's API id into the request for the host's VM list.
        GetVirtualMachinesResponse response =
                context.getProxmoxService().getVirtualMachines(new GetVirtualMachinesRequest(host.getApiHostId(), true));

        List<VirtualMachine> vmList = response.getVirtualMachines();

        int total = vmList.size();
        AtomicInteger counter = new AtomicInteger(0);
        // One permit per running VM task; with an empty VM list no task is queued and the final
        // wait returns at once.
        Semaphore vmDiscoverySemaphore = new Semaphore(vmThreadCount);

        for(VirtualMachine proxmoxVm : vmList) {
            vmDiscoverySemaphore.acquire();

            String taskName = Lang.get("proxmox.services.discovery.vm.parallel.task", proxmoxVm.getName());

            taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
                try {
                    VirtualMachineConfig proxmoxVmConfig = context.getProxmoxService().getVirtualMachineConfig(
                            new GetVirtualMachineConfigRequest(host.getApiHostId(), proxmoxVm.getVmId())).getVmConfig();

                    VmDiscoveryRequest request = new VmDiscoveryRequest(context.getDiscoveryItem(),
                            context.getHost(), proxmoxVmConfig, context.getTimestamp())
                                    .setProxmoxService(context.getProxmoxService());

                    // a failing VM does not stop the discovery of the other VMs
                    try {
                        com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm =
                                virtualMachineService.discover(request);

                        virtualMachineService.discoverSavepoints(context.getProxmoxService(), vm);
                        virtualMachineService.updateIsReplicaFlag(vm);

                    } catch (Throwable t) {
                        alerter.l7warn("proxmox.services.discovery.vm.refresh.failed", proxmoxVmConfig.getName());
                        alerter.error(t);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    // The permit is released before progress is reported, so a failure in
                    // reporting cannot hold a permit.
                    vmDiscoverySemaphore.release();
                }

                // Percentage of finished VMs: the third of 8 gives 100*3/8 = 37. A VM whose config
                // fetch failed is not counted, because the exception leaves the task before this
                // line.
                int progress = 100 * counter.incrementAndGet() / total;

                pl.report(progress);
            });
        }

        // wait until all tasks ends
        vmDiscoverySemaphore.acquire(vmThreadCount);
        vmDiscoverySemaphore.release(vmThreadCount);
    }

    private ProxmoxHost discoverHost(@Nonnull RefreshContext context, @Nonnull Node node)
            throws ProxmoxDiscoveryServiceException {
        HostDiscoveryRequest request = new HostDiscoveryRequest()
                .setRefreshContext(context)
                .setNode(node);
        // Returns the stored host, which the following steps then use through the context.
        return hostService.discover(request);
    }

    /**
     * Logs the planned-for-removal map before and after filtering, then removes the not-found
     * items; any failure is only logged, so the refresh can still end OK.
     */
    private void removeInaccessibleItems(@Nonnull ProxmoxDiscoveryItem di, @Nonnull Map<HasTypeId,Set<Long>> plannedForRemoval) {
        try {
            if (!plannedForRemoval.isEmpty())
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.removal.dump1",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            filterRemoveListOperation.run(plannedForRemoval);
            if (!plannedForRemoval.isEmpty())
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.removal.dump2",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            removeNotFoundItemsOperation.run(di, plannedForRemoval);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }
}
