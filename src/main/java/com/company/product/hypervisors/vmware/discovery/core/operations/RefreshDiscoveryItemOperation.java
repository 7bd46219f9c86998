/*
 * Refreshes one VMware discovery item, either a vCenter or a standalone ESXi host: it connects to
 * the server, checks the product, version, licence and uniqueness, then walks the server's
 * inventory tree and stores what it finds. run takes an exclusive refresh lock and reports
 * lock-level failures. doRefresh drives the connection, the version gates, the per-datacenter
 * scan, the removal of items that are no longer seen and the ICT runs that follow discovery, and
 * it sends its own failures through handleFailure. The scan goes from root folder to datacenter,
 * then to networks, datastores, the host folder, the VM folder and the VMs, sharing results
 * through DiscoveryContext maps keyed by managed object reference value. Host scanning also
 * creates or removes per-host IO filter daemon transporters, including tenant copies when running
 * as the multitenant master.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DatacenterContext;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.event.Esx5plusIsManagedByVcAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.FreeEsxiNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.FreeEsxiVersionNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.FreeEsxiVersionNotSupportedDirectConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.SshNotEnabledAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotAddViaProxyConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotEditParametersAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotRefreshViaProxyAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareConfirmToProceedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareInvalidLoginAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareNoPermissionAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareVersionNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareWorkstationNotSupportedAlarm;
import com.company.product.hypervisors.vmware.discovery.core.merge.StandaloneEsxHostMerger;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.FtInfoDiscovery;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.vmware.discovery.core.parse.VmwareUniquenessDetector;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.AboveSupportedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.BelowSupportedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.CompatibilitySupportedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatacenterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DeprecatedVmwareHostVersionException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DifferentEsxException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DifferentVcException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DuplicateEsxException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DuplicateVcException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FreeEsxiEditionNotSupportedException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.IOFilterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.SshNotEnabledException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.TagServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceCommunicationException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareUnsupportedDirectConnectException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.WorkstationVersionFoundException;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.alarmTracking.event.EventError364;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.MultistepProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.CompatibilityModeConfirmToProceedAlarm;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterAlarm;
import com.company.product.services.multitenancy.fencing.DiscoveryItemAssignedByMasterException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.HostIoFilterInfo;
import com.vmware.vim25.IoFilterHostIssue;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import com.company.product.services.authentication.runas.closures.RunAsClosure;

/**
 * Holds no per-refresh state in fields. Everything a refresh builds up lives in local variables
 * and in the DiscoveryContext objects it creates. gr, alerter, lockService and the model services
 * used below (virtualCenterService, esxHostService, folderService and the rest) are inherited from
 * the base operation.
 */
@Component("VmwareRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private VmwareUniquenessDetector vmwareUniquenessDetector;
    @Autowired
    private StandaloneEsxHostMerger standaloneEsxHostMerger;
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private IctService ictService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Produces the per-type id sets that doRefresh treats as planned for removal. The filter
     * operation and the remove-not-found operation below then consume that same map, in that
     * order, inside removeInaccessibleItems.
     */
    @Autowired
    @Qualifier("VmwareMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    @Autowired
    @Qualifier("VmwareRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
    @Autowired
    @Qualifier("VmwareFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private TagService tagService;
    @Autowired
    private IOFilterService ioFilterService;
    @Autowired
    private FaultToleranceService faultToleranceService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Matched as a substring of the first fault message of each host issue in
     * isRemediationRequired. A match stops IO filter discovery for the cluster in scanHostFolder
     * and stops daemon transporter setup for the cluster's hosts.
     */
    private static final String REMEDIATION_REQUIRED_ERROR = "The agent's workflow is blocked until it's required solutions are re-mediated externally in vSphere Lifecycle Manager";

    /**
     * Equals the number of nextStep calls scanDatacenter makes per datacenter. The progress
     * listener is sized to this value times the datacenter count, so a change to the nextStep
     * calls in scanDatacenter needs a matching change here.
     */
    private static final int STEP_COUNT = 4;
    /**
     * Full-progress value. It is written to the started event when discovery completes, and
     * processVms divides it by the VM count to get each VM's share of one step.
     */
    private static final int PROGRESS_DONE = 100;

    /**
     * Refreshes one item under an exclusive REFRESH lock and turns every failure it sees into an
     * alarm or alert plus a VmwareDiscoveryServiceException. Items assigned by the master tenant
     * return at once, without locking. hasChanges and isNew are read before anything else because
     * doRefresh changes the item's status and state, and the error title below must still pick
     * add, edit or refresh from the item as the request delivered it.
     */
    public void run(final RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        LockResult lock = null;
        VmwareDiscoveryItem di = request.getDiscoveryItem();
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            return;
        }
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = lockExclusively(
                    di,
                    LockOwner.create(
                            Lang.get("vmware.services.discovery.item.lock.discovery")
                    ),
                    LockingConstants.LOCK_REASON.REFRESH
            );
            // The item is reattached only once the lock is held, so the refresh works on the
            // instance gr returns after locking rather than on the one carried by the request.
            di = gr.reattach(di);

            // The proxy transporter is refreshed before doRefresh, so a failure here skips
            // discovery entirely. doRefresh catches the Throwables of its own body and reports
            // them itself, so exceptions reaching the catch below come mostly from locking,
            // reattaching and this step.
            doRefreshProxyTransporter(di);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // When the lock itself could not be taken and the caller asked to skip on lock
            // failure, the refresh is dropped quietly: no alarm, no state change and no exception.
            // The finally block still runs with a null lock.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // Reporting is wrapped in its own try, so an error while building or sending the
                // alarm is only logged and the wrapped exception below is still thrown. isVc comes
                // from the stored vCenter record because the server has not been queried
                // successfully on this path.
                boolean isVc = virtualCenterService.getWithDiscoveryItem(di) != null;
                I18nKey typeName = getDiTypeName(isVc);
                // A proxy-specific alarm from the inherited helper takes priority when it
                // recognises the failure. When it returns null, a generic EventError63 carries the
                // throwable's description instead.
                AbstractEvent alarm = handleRefreshProxyTransporterFailed(di, typeName, t);
                if (alarm == null) {
                    alarm = new EventError63(di, typeName, Utils.getDescription(t));
                }

                // With an alarm target, the alarm goes to the alarm log. Otherwise its description
                // is attached to the item as an alert whose title is picked in this order: add for
                // a new item, edit for an item with changes, refresh for anything else. For
                // example, a new item that also has changes gets the "cannot add" title.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    String title = Lang.get(isNew ? "vmware.event.di.cannot.add.title"
                            : hasChanges ? "vmware.event.di.cannot.edit.title" : "vmware.event.di.cannot.refresh.title", typeName);
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                alerter.error(e);
            }

            // INACCESSIBLE is set only when this call owned the lock. A failed lock attempt
            // therefore never overwrites the state of an item that another holder of the exclusive
            // lock is working on.
            if (lock != null) {
                try {
                    vmwareDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (VmwareDiscoveryItemServiceException e) {
                    alerter.error(e);
                }
            }

            // The failure is wrapped so callers see one exception type whatever went wrong,
            // including after an alarm or alert was already sent above.
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            // Unlock runs on every path, including the early skip where lock is still null.
            lockService.unlock(lock);
        }
    }

    /**
     * Maps the mode flag to the localized type name key used in alarm, alert and notification
     * text: the vCenter name when true, the ESX name otherwise.
     */
    private static I18nKey getDiTypeName(boolean isVc) {
        return Lang.toKey(isVc ? "name.vmware.vcenter" : "name.vmware.esx");
    }

    /**
     * Performs one full refresh and catches every Throwable from its body. A caught failure is
     * reported through handleFailure and the item is set INACCESSIBLE, so discovery errors do not
     * propagate to run. inVcMode starts from the stored record and is then replaced by what the
     * server reports. inVcModeOriginal keeps the stored mode, so failure reporting for an existing
     * item names the type it was recorded as. The session opened here is closed in finally on
     * every path.
     */
    private void doRefresh(final VmwareDiscoveryItem di, final AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        boolean inVcMode = false;
        boolean inVcModeOriginal = false;
        boolean isFreeEsxi = false;
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        boolean checkSupportedVersionForHost = true;
        ServiceInstance si = null;
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setName(di.getHost()).setTitle(Lang.toKey("name.vmware"));
        MultistepProgressListener progressListener = null;
        try {
            // Every log line written during this refresh is tagged with the item; finally resets
            // the prefix even when the refresh fails.
            alerter.setLogPrefix(Options.prefixedBy(di));
            alerter.l7info("vmware.services.discovery.starting", di.getHost(), di.getPort(), di.getUsername(), di.getId());
            // Status switches to UPDATING before any remote call. The success path ends with state
            // OK and the failure path with INACCESSIBLE.
            vmwareDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            if (isNew) {
                // Only new items are checked against every stored VMware item. A host already
                // assigned by the master tenant raises DiscoveryItemAssignedByMasterException,
                // which handleFailure turns into a master-assignment alarm that keeps its own
                // title.
                MultiTenantUtils.checkHostNotAssignedByMaster(gr.getAll(VmwareDiscoveryItem.class), di.getHost(), VmwareDiscoveryItem::getHost);
            }
            // Paired with the call in the failure path, which passes the opposite pair of flags
            // together with a notification alert.
            changeStateForDIsInTenant(di, true, false, null);

            // A stored vCenter record means the item was last recorded in vCenter mode. That mode
            // stays in inVcModeOriginal even after the server's answer replaces inVcMode.
            final VirtualCenter existingVc = virtualCenterService.getWithDiscoveryItem(di);
            if (existingVc != null) {
                inVcMode = true;
                inVcModeOriginal = true;
            }

            alerter.l7info("vmware.refresh.discovery.item.operation.proxy.transporter.info", VmwareUtils.getProxyTransporter(gr, di));
            // A session is opened for this refresh only, using the item's connection settings and
            // proxy; every remote read below goes through it.
            si = VmwareUtils.createServiceInstance(gr, di);
            AboutInfo aboutInfo = si.getAboutInfo();
            // Mode is decided by matching the lowercased full product name against
            // VmwareConstants.VC_FINGERPRINTS. The result overrides the stored mode for everything
            // that follows.
            inVcMode = StringUtils.contains(aboutInfo.getFullName().toLowerCase(), VmwareConstants.VC_FINGERPRINTS);
            discoveryItemEventInfo.setItemType(getDiTypeName(inVcMode));

            // The started event returned here is the one the progress listener updates during the
            // scan and that receives the final full-progress update.
            Event event = alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
            );

            // The free-licence flag decides the version bounds, the SSH requirement, whether
            // monitoring ICT runs, and which alarm handleFailure picks for a version that is too
            // old. The editions are logged now and stored only after uniqueness passes.
            isFreeEsxi = VmwareUtils.hasEsxFreeLicense(si);
            Set<String> licenseEditions = VmwareUtils.getLicenseEditions(si);
            alerter.l7info(
                    "vmware.services.discovery.host.info",
                    aboutInfo.getFullName(),
                    aboutInfo.getVersion(),
                    aboutInfo.getApiVersion(),
                    aboutInfo.getOsType(),
                    aboutInfo.getInstanceUuid(),
                    isFreeEsxi,
                    String.join(",", licenseEditions)
            );

            // One message text serves every version exception below, so all of them carry the
            // reported version and API version.
            String unSupportedVersionExceptionMsg = Lang.get(
                    "vmware.services.discovery.not.supported.version",
                    aboutInfo.getVersion(),
                    aboutInfo.getApiVersion()
            );

            // Check if have below supported version
            String minimumDeprecatedVersion = (!inVcMode && isFreeEsxi) ? "5.0" : "4.1";
            // Lower bound: a standalone free ESXi host needs at least "5.0", and everything else
            // needs "4.1". A version below the bound fails at once with
            // BelowSupportedVmwareHostVersionException, whether or not the item is new or
            // confirmed. For example, a free standalone host reporting "4.1" is rejected here,
            // while a licensed host reporting "4.1" passes.
            if (VersionComparator.compare(aboutInfo.getVersion(), minimumDeprecatedVersion, 2) < 0) {
                throw new BelowSupportedVmwareHostVersionException(unSupportedVersionExceptionMsg);
            }

            // Check if have deprecated version
            String maximumDeprecatedVersion = getMaximumDeprecatedVersion(inVcMode, isFreeEsxi);
            // Versions from the minimum up to the maximum, both inclusive, count as deprecated.
            // Only a new, unconfirmed item is stopped, and handleFailure turns the exception into
            // a confirm-to-proceed alert. Existing or already confirmed items continue. For
            // example, a licensed host at "5.0" lies inside "4.1" to "5.1".
            boolean isDeprecatedVersion = isDeprecatedVmwareVersion(
                    aboutInfo.getVersion(),
                    minimumDeprecatedVersion,
                    maximumDeprecatedVersion
            );
            if (isDeprecatedVersion) {
                if (isNew && !di.getConfirmed()) {
                    throw new DeprecatedVmwareHostVersionException(unSupportedVersionExceptionMsg);
                }
            }

            // Check if have higher or compatible
            boolean isHigherSupportedVersion = VmwareUtils.isHigherSupportedVersion(
                    aboutInfo.getVersion(),
                    aboutInfo.getApiVersion()
            );
            // The compatibility bound depends on mode and licence in the same way as the lower
            // bound. The same value is requested again in handleFailure when it builds the
            // compatibility confirmation alarm.
            String compatibilityVersion = VmwareUtils.getCompatibilitySupportedVersion(
                    inVcMode,
                    isFreeEsxi
            );
            boolean isCompatibilitySupported = VmwareUtils.isCompatibilitySupportedVersion(
                    aboutInfo.getVersion(),
                    compatibilityVersion
            );
            // Compatibility-supported and above-supported versions also need confirmation, but
            // only for new, unconfirmed items. When both flags hold, the compatibility exception
            // wins. Both exceptions end up as confirm-to-proceed alerts, never as alarms.
            if ((isCompatibilitySupported || isHigherSupportedVersion) && isNew && !di.getConfirmed()) {
                if (isCompatibilitySupported) {
                    throw new CompatibilitySupportedVmwareHostVersionException(unSupportedVersionExceptionMsg);
                }

                throw new AboveSupportedVmwareHostVersionException(unSupportedVersionExceptionMsg);
            }

            // All version gates have passed, so a confirm-to-proceed flag left by an earlier
            // attempt is cleared. handleFailure sets it again only when a confirmation exception
            // is raised.
            if (di.getConfirmToProceed()) {
                vmwareDiscoveryItemService.setConfirmToProceed(di, false);
            }

            // End checking vmware versions

            if (aboutInfo.getProductLineId() != null && "ws".equalsIgnoreCase(aboutInfo.getProductLineId())) {
                // A product line id equal to "ws", ignoring case, stops the refresh. handleFailure
                // reports it with the Workstation-not-supported alarm.
                throw new WorkstationVersionFoundException();
            }

            if (!isNew) {
                // Only existing items have a stored mode to compare against. A new item cannot
                // switch modes, and its conflicts surface as duplicates in checkUniqueness
                // instead.
                checkTargetHostModeSwitch(di, inVcMode);
            }

            // May throw a Different or Duplicate exception. On success, the result supplies the
            // datacenter list used for the standalone check and for progress sizing, and the map
            // of standalone hosts to merge during the scan.
            UniquenessAssessmentResult result = checkUniqueness(di, inVcMode, isNew, si);

            vmwareDiscoveryItemService.setLicensedEditions(di, licenseEditions);

            if (isFreeEsxi) {
                // A free ESXi host requires the licence property that allows it. Without that
                // property the refresh fails with FreeEsxiEditionNotSupportedException before any
                // SSH check.
                boolean isFreeEsxEnabled = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_VMWARE_FREE_ESX, true);
                if (!isFreeEsxEnabled) {
                    throw new FreeEsxiEditionNotSupportedException();
                }

                //Check ssh is enabled
                EsxManagementService freeEsxMgmtService = getEsxManagementService();
                // The SSH port comes from a setting and defaults to 22. The check runs with the
                // item's credentials and through the item's proxy transporter info. A failed check
                // and a check that reports SSH as unsupported both end as SshNotEnabledException.
                int sshPort = settingsService.getIntegerValue("system.vmware.esxi.ssh.port", 22);
                TransporterHostProxyInfo transporterHostProxyInfo = VmwareUtils.getTransporterHostProxyInfoByDi(gr, di);
                CheckSshRequest checkSshRequest = new CheckSshRequest()
                        .setHost(di.getHost())
                        .setSshPort(sshPort)
                        .setTransporterHostProxyInfo(transporterHostProxyInfo)
                        .setUsername(di.getUsername())
                        .setPassword(di.getPassword());
                CheckSshResponse response = freeEsxMgmtService.checkSshSupport(checkSshRequest);
                if (!response.isSuccess() || !response.getSupported()) {
                    throw new SshNotEnabledException();
                }
            }

            VirtualCenter virtualCenter = null;
            if (inVcMode) {
                // The vCenter record is stored only in vCenter mode. A standalone host passes a
                // null virtualCenter into the top-level context.
                virtualCenter = virtualCenterService.store(si, di, !isNew);
                // For a vCenter with a compatibility or above-supported version, the per-host
                // version alarms after the scan are skipped. Only the vCenter-level protection
                // alarms below are shown.
                if (isHigherSupportedVersion || isCompatibilitySupported) {
                    checkSupportedVersionForHost = false;
                }

                checkAndDisplayUnSupportedVersionProtectionAlarms(di, virtualCenter);
            }
            List<Datacenter> datacenters = result.getDatacenters();

            if (!inVcMode) {
                // Standalone hosts are checked for management by a vCenter, using the datacenter
                // list from the uniqueness result.
                checkIfStandaloneIsManaged(di, aboutInfo.getVersion(), datacenters);
            }

            // New items get a plain DiscoveryContext and existing items get an
            // UpdateDiscoveryContext. The type decides which kind of per-datacenter context
            // scanRootFolderItem builds.
            DiscoveryContext topLevelContext = createTopLevelContext(di, virtualCenter);
            // Sized from the uniqueness result's datacenter count. For example, three datacenters
            // give 3 × STEP_COUNT = 12 steps.
            progressListener = createProgressListener(di, event, datacenters.size());
            // A tag discovery failure is logged and does not stop the refresh. The catalog-loaded
            // flag is set only when tag discovery returns normally, and it is copied into each
            // datacenter context.
            try {
                discoverTags(topLevelContext);
                topLevelContext.setTagCatalogLoaded(true);
            } catch (Throwable t) {
                alerter.l7error("vmware.services.vm.discover.tag.di.failed", Utils.getRootCause(t));
            }

            Folder rootFolder = si.getRootFolder();
            ManagedEntity[] rootChildren = rootFolder.getChildEntity();
            IoFilterManager ioFilterManager = si.getIoFilterManager();
            // With a proxy transporter, the IO filter manager is set to null. This skips cluster
            // IO filter discovery in scanHostFolder; handleAddRemoveTransporterIoFilterDaemon
            // still receives the null manager.
            if (di.hasProxyTransporter()) {
                //disable workflows
                ioFilterManager = null;
            }
            // Each root child is either a folder or a datacenter. The merge map from the
            // uniqueness result is passed down so that hosts listed in it go through the
            // standalone merger instead of being stored as new hosts.
            for (ManagedEntity child : rootChildren) {
                scanRootFolderItem(
                        si,
                        child,
                        null,
                        topLevelContext, result.getStandaloneEsxToMergeMap(),
                        ioFilterManager,
                        progressListener
                );
            }

            // Per-host version alarms run after the scan, so they see the hosts the scan has just
            // stored.
            if (checkSupportedVersionForHost) {
                checkAndDisplayUnSupportedVersionAlarmsForHosts(di);
            }

            // The item is marked OK as soon as the scan finishes, before marking, removal and ICT.
            // Those later steps are mostly best-effort and only log their failures.
            vmwareDiscoveryItemService.setState(
                    di,
                    Stateful.STATE.OK,
                    false,
                    Esx5plusIsManagedByVcAlarm.class,
                    EventError321.class,
                    EventError364.class
            );

            // Uses the top-level timestamp, which every datacenter context shares. The returned
            // map keys each inventory type to the ids planned for removal.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(
                    si,
                    di,
                    topLevelContext.getTimestamp()
            );
            // Jobs are rechecked synchronously right after discovery and before stale items are
            // removed. A failure is logged and does not fail the refresh.
            try {
                ictService.runIctOnAllJobs(
                        RunIctOnAllJobsRequest.sync(
                                IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                CommonConstants.HvType.VMWARE
                        )
                );
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Removal runs after the job ICT, and its failures are swallowed inside
            // removeInaccessibleItems.
            removeInaccessibleItems(di, plannedForRemoval);

            try {
                // Monitoring ICT is skipped for free ESXi, here and again in the failure path.
                if (!isFreeEsxi) {
                    ictService.runIctOnMonitorings(
                            new RunIctOnMonitoringRequest(
                                    IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                    CommonConstants.HvType.VMWARE,
                                    false
                            )
                    );
                }
            } catch (Throwable t) {
                alerter.error(t);
            }

            try {
                ictService.runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest.sync(
                        IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                        CommonConstants.HvType.VMWARE
                        )
                );
            } catch (Throwable t) {
                alerter.error(t);
            }


            // Completes the started event at full progress before the item type and final state
            // are recorded.
            alerter.updateProgressAndDescription(event, PROGRESS_DONE, null);

            // The item type is recorded only on success, from the mode the server reported, so a
            // failed refresh leaves the stored type unchanged.
            vmwareDiscoveryItemService.setType(di, inVcMode ? VmwareDiscoveryItem.TYPE.VC : VmwareDiscoveryItem.TYPE.ESX);
            vmwareDiscoveryItemService.setState(
                    di,
                    Stateful.STATE.OK,
                    false,
                    Esx5plusIsManagedByVcAlarm.class,
                    EventError321.class,
                    EventError364.class
            );

            // The storage device mapping is refreshed only on success, after the type and state
            // are final.
            hypervisorDiscoveryService.refreshStorageDeviceMapping(di);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // The duration is counted in whole seconds from the moment doRefresh began, so the SSH
            // check and tag discovery are included.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                            di,
                            isNew
                    )
            );

            // Tenant inventory is refreshed last, once the master copy of the item is complete.
            refreshTenantInventory(di);

        } catch (Throwable t) {
            // Failure path. Every reporting step after this point is either guarded by its own try
            // or is a direct alerter call.
            alerter.error(t);

            // The listener exists only if the failure happened after the datacenter count was
            // known. Earlier failures leave the progress untouched.
            if (progressListener != null) {
                progressListener.writeProgress(0);
            }

            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                            di,
                            isNew
                    )
            );
            // A new item is named by the mode the server reported, falling back to the stored mode
            // if the server was never reached. An existing item is named by its stored mode, even
            // if the server now reports the other type.
            boolean z = isNew ? inVcMode : inVcModeOriginal;
            try {
                // handleFailure is guarded so that a reporting error never stops the state change
                // to INACCESSIBLE below.
                handleFailure(di, preferredErrorTarget, z, isFreeEsxi, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            try {
                // The state change, the tenant notification and the monitoring ICT share one try,
                // so a failure in one step skips the steps after it.
                vmwareDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false,
                        Esx5plusIsManagedByVcAlarm.class,
                        EventError321.class,
                        EventError364.class);
                Alert alert = new Alert(
                        0l,
                        Lang.get("notification.mt80.title", di.getName(), getDiTypeName(Boolean.TRUE.equals(inVcMode))),
                        Lang.get("notification.mt80.text", di.getName(), getDiTypeName(Boolean.TRUE.equals(inVcMode)))
                );
                changeStateForDIsInTenant(di, false, true, alert);
                if (!isFreeEsxi) {
                    ictService.runIctOnMonitorings(
                            new RunIctOnMonitoringRequest(
                                    IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                    CommonConstants.HvType.VMWARE, false
                            )
                    );
                }
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        } finally {
            // The session is closed only if it was opened. A failure before createServiceInstance
            // returns leaves si null.
            if (si != null) {
                si.close();
            }
            alerter.resetLogPrefix();
        }
    }

    /**
     * Returns "5.1" for a standalone free ESXi host and for every other case alike, so the
     * deprecated range's upper bound is the same in both modes.
     */
    String getMaximumDeprecatedVersion(final boolean inVcMode, final boolean isFreeEsxi) {
        return (!inVcMode && isFreeEsxi) ? "5.1" : "5.1";
    }

    /**
     * Inclusive range check on both ends, using the same comparison as the lower-bound gate. For
     * example, with "4.1" and "5.1", the version "5.0" is deprecated and "5.5" is not.
     */
    boolean isDeprecatedVmwareVersion(String version, String minimumDeprecatedVersion, String maximumDeprecatedVersion) {
        return VersionComparator.compare(version, minimumDeprecatedVersion, 2) >= 0
                && VersionComparator.compare(version, maximumDeprecatedVersion, 2) <= 0;
    }

    /**
     * isNew is read again from the item rather than passed in. Both branches start with empty
     * maps, and the new-item branch also starts with two empty sets.
     */
    private DiscoveryContext createTopLevelContext(VmwareDiscoveryItem di, VirtualCenter virtualCenter) {
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        boolean isSkipTagDiscovery = vmwareDiscoveryItemService.isSkipTagDiscovery(di);

        DiscoveryContext topLevelContext;
        if (isNew) {
            topLevelContext = new DiscoveryContext(
                    virtualCenter,
                    di,
                    new HashMap<>(),
                    new HashSet<>(),
                    new HashSet<>(),
                    new HashMap<>(),
                    isSkipTagDiscovery
            );
        } else {
            topLevelContext = new UpdateDiscoveryContext(virtualCenter, di, new HashMap<>(), isSkipTagDiscovery);
        }
        return topLevelContext;
    }

    /**
     * Turns the detector's verdict into exceptions. NOTHING_FOUND is fine only for a new item; an
     * existing item that no longer matches what is stored becomes a Different exception.
     * MATCH_FOUND always passes. DUPLICATE_FOUND becomes a Different exception for an existing
     * item and a Duplicate exception, carrying the other item, for a new one. Any other verdict
     * throws FeatureNotSupportedException.
     */
    private UniquenessAssessmentResult checkUniqueness(VmwareDiscoveryItem di, Boolean inVcMode, boolean isNew, ServiceInstance si)
            throws RemoteException, EsxHostServiceException, VirtualCenterServiceException, DifferentVcException, DifferentEsxException, DuplicateVcException, DuplicateEsxException {
        UniquenessAssessmentResult result = vmwareUniquenessDetector.isVcOrEsxUnique(si, di);
        switch (result.getResult()) {
            case NOTHING_FOUND:
                if (!isNew) {
                    if (inVcMode) {
                        throw new DifferentVcException();
                    } else {
                        throw new DifferentEsxException();
                    }
                }
                break;
            case MATCH_FOUND:
                break;
            case DUPLICATE_FOUND:
                if (inVcMode) {
                    if (!isNew) {
                        throw new DifferentVcException();
                    } else {
                        throw new DuplicateVcException(result.getExistingDi());
                    }
                } else {
                    if (!isNew) {
                        throw new DifferentEsxException();
                    } else {
                        throw new DuplicateEsxException(result.getExistingDi());
                    }
                }
            default:
                throw new FeatureNotSupportedException();
        }
        return result;
    }

    /**
     * Creates a fresh VMware plugin instance on each call, logging through the current alerter,
     * and returns its ESX management service.
     */
    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = ((VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService));
        return plugin.getEsxManagementService();
    }

    /**
     * Classifies the throwable, chooses one alarm for it, and delivers it either as an alarm or as
     * an alert on the item. It also sets the confirm-to-proceed flag when needed and removes the
     * partial contents of a failed new item. Errors while delivering are logged, not thrown.
     */
    void handleFailure(
            VmwareDiscoveryItem di,
            AbstractRequest.ERROR_TARGET preferredErrorTarget,
            Boolean inVcMode,
            Boolean isUsingFreeEsxi,
            Throwable t
    ) {
        boolean isDuplicate = false, isDifferent = false, isWrongVersion = false, isWorkstation = false, sshNotEnabled = false;
        boolean isInvalidLogin = false, isFreeEsxiNotSupported = false, isConfirmToProceed = false, isFreeEsxiNotSupportedDirectConnect = false;
        boolean isNoPermission = false, isRefreshViaProxy = false, isAssignedByMaster = false;
        final int ELLIPSIS_LENGTH = 3;
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        /*
        additional check for anything that may have happened upstream.
        VC or ESX were added as VC or ESX and then went into the opposite mode,
        and we are trying to add another discovery item
         */

        VmwareDiscoveryItem existingDi = null;
        // Order matters: the first matching test wins, so a throwable matched earlier never
        // reaches the proxy-message check in the RemoteException branch.
        if (t instanceof BelowSupportedVmwareHostVersionException) {
            isWrongVersion = true;
        } else if (t instanceof AboveSupportedVmwareHostVersionException
                || t instanceof DeprecatedVmwareHostVersionException
                || t instanceof CompatibilitySupportedVmwareHostVersionException
        ) {
            isConfirmToProceed = true;
        } else if (t instanceof FreeEsxiEditionNotSupportedException) {
            isFreeEsxiNotSupported = true;
        } else if (t instanceof VmwareUnsupportedDirectConnectException) {
            isFreeEsxiNotSupportedDirectConnect = true;
        } else if (t instanceof WorkstationVersionFoundException) {
            isWorkstation = true;
        } else if (t instanceof SshNotEnabledException) {
            sshNotEnabled = true;
        } else if (VmwareUtils.isNotAuthorizedException(t)) {
            isInvalidLogin = true;
        } else if (t instanceof DuplicateVcException || t instanceof DuplicateEsxException) {
            isDuplicate = true;
            existingDi = t instanceof DuplicateVcException
                    ? ((DuplicateVcException) t).getExistingDi()
                    : ((DuplicateEsxException) t).getExistingDi();
        } else if (t instanceof NoPermission) {
            isNoPermission = true;
        } else if (t instanceof DiscoveryItemAssignedByMasterException) {
            isAssignedByMaster = true;
        } else if (t instanceof RemoteException) {
            String error = Utils.getDescription(t);
            // Each message loses its last three characters, its trailing dots, before the contains
            // test. For example, "Read operation wasn't successfull..." has 36 characters and
            // becomes its first 33, "Read operation wasn't successfull", so a message without the
            // dots still matches.
            if (error.contains("Error during establishing proxy connection happened...".substring(0, "Error during establishing proxy connection happened...".length() - ELLIPSIS_LENGTH))
                    || error.contains("Read operation wasn't successfull...".substring(0, "Read operation wasn't successfull...".length() - ELLIPSIS_LENGTH))) {
                isRefreshViaProxy = true;
            }
        }

        boolean isVc;
        // The caller's mode wins when given. Otherwise the stored vCenter record decides, and a
        // lookup failure counts as ESX.
        if (inVcMode != null) {
            isVc = inVcMode;
        } else {
            VirtualCenter vc = null;
            try {
                vc = virtualCenterService.getWithDiscoveryItem(di);
            } catch (VirtualCenterServiceException e) {
                alerter.error(e);
            }
            isVc = vc != null;
        }

        // Different exceptions count only for existing items. For new items checkUniqueness throws
        // Duplicate exceptions instead, so a Different exception on a new item falls to the
        // generic alarm.
        if (!isNew && (t instanceof DifferentEsxException || t instanceof DifferentVcException)) {
            isDifferent = true;
        }

        I18nKey typeName = getDiTypeName(isVc);
        boolean preserveTitle = false;
        AbstractEvent alarm;

        // Alarm priority follows this chain, not the classification order above. For example, a
        // Duplicate exception that is also a connection failure is reported as a duplicate,
        // because the duplicate test comes first.
        if (isAssignedByMaster) {
            alarm = new DiscoveryItemAssignedByMasterAlarm(
                    di,
                    di.getHost(),
                    DiscoveryItemAssignedByMasterAlarm.Kind.SERVER
            );
            // Master-assignment and confirm-to-proceed alarms keep their own title when attached
            // as an alert; every other alarm gets the add, edit or refresh title.
            preserveTitle = true;
        } else if (isFreeEsxiNotSupported) {
            alarm = new FreeEsxiNotSupportedAlarm(di, typeName);
        } else if (isFreeEsxiNotSupportedDirectConnect) {
            alarm = new FreeEsxiVersionNotSupportedDirectConnectAlarm(di, typeName);
        } else if (sshNotEnabled) {
            alarm = new SshNotEnabledAlarm(di, typeName);
        } else if (isWorkstation) {
            alarm = new VmwareWorkstationNotSupportedAlarm(di, typeName);
        } else if (isWrongVersion) {
            if (isUsingFreeEsxi) {
                alarm = new FreeEsxiVersionNotSupportedAlarm(di, typeName);
            } else {
                alarm = new VmwareVersionNotSupportedAlarm(di, typeName);
            }
        } else if (isConfirmToProceed) {
            if (t instanceof CompatibilitySupportedVmwareHostVersionException) {
                // A compatibility confirmation carries the compatibility version computed from the
                // resolved mode and the free-licence flag, matching the bound doRefresh used.
                alarm = new CompatibilityModeConfirmToProceedAlarm(di, VmwareUtils.getCompatibilitySupportedVersion(isVc, isUsingFreeEsxi));
            } else {
                alarm = new VmwareConfirmToProceedAlarm(di, typeName);
            }
            preserveTitle = true;
        } else if (isInvalidLogin) {
            alarm = new VmwareInvalidLoginAlarm(di, typeName);
        } else if (isDifferent) {
            alarm = new VmwareCannotEditParametersAlarm(di, typeName);
        } else if (isDuplicate) {
            alarm = new EventError64(di, typeName, existingDi);
        } else if (isNoPermission) {
            alarm = new VmwareNoPermissionAlarm(di, typeName);
        } else if (isRefreshViaProxy) {
            alarm = new VmwareCannotRefreshViaProxyAlarm(di, typeName);
        } else if (Utils.isConnectionException(t) || VmwareUtils.isServiceUnavailableException(t)) {
            alarm = new VmwareCannotConnectAlarm(di, typeName);
        } else {
            final String errorDescription = Utils.getDescription(t);
            // Fallback. The description is first checked for any of a shared list of proxy socket
            // error fragments; one hit is enough to blame the item's proxy transporter.
            final long occurrence = com.nakivo.proxy.utils.Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream().filter(item -> errorDescription.contains(item)).count();
            if (occurrence > 0) {
                final TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
                alarm = new VmwareCannotAddViaProxyConnectAlarm(
                        di,
                        proxyTransporter,
                        typeName
                );
            } else if (errorDescription.contains("Could not open channel")) {
                // A "Could not open channel" failure gets a localized reason in place of the raw
                // description.
                alarm = new EventError63(di, typeName, Lang.get("notification.error119.text.reason"));
            } else {
                alarm = new EventError63(di, typeName, Utils.getDescription(t));
            }
        }

        try {
            // Confirm-to-proceed is never raised as an alarm, even when the caller prefers alarms.
            // It is always attached as an alert so the user can confirm from the item.
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = alarm.getTitle();
                if (!preserveTitle) {
                    title = Lang.get(
                            isNew ? "vmware.event.di.cannot.add.title"
                                    : hasChanges ? "vmware.event.di.cannot.edit.title" : "vmware.event.di.cannot.refresh.title",
                            typeName
                    );
                }
                hypervisorDiscoveryService.attachAlert(
                        di,
                        new Alert(
                                alarm.getErrorCode(),
                                title,
                                alarm.getDescription()
                        )
                );
            }

            // This sets the flag that doRefresh clears after the version gates pass on a later
            // attempt.
            if (isConfirmToProceed) {
                vmwareDiscoveryItemService.setConfirmToProceed(di, true);
            }

            // A new item that failed to be added has whatever this attempt stored for it removed.
            if (isNew) {
                removeNewDiscoveryItemContents(di);
            }

        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * IO filter daemons of the item's hosts are removed before the contents, because the hosts are
     * looked up through the item and the contents removal may remove them.
     */
    void removeNewDiscoveryItemContents(VmwareDiscoveryItem di) throws Exception {
        for (EsxHost esxHost : esxHostService.getByDi(di)) {
            vmwareIoFilterDaemonTransporterService.removeIoFilterDaemons(esxHost);
        }
        removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
    }

    /**
     * Only versions from "5.0" up are inspected. It looks at the first child of the host folder in
     * the first datacenter and, when that child is a compute resource with hosts, at its first
     * host. Every other outcome falls through to clearing the alarm and the flag.
     */
    private void checkIfStandaloneIsManaged(VmwareDiscoveryItem di, String version, List<Datacenter> datacenters)
            throws RemoteException, VmwareDiscoveryItemServiceException {
        if (VersionComparator.compare(version, "5.0") >= 0) {
            alerter.l7info("vmware.services.discovery.standalone.check");

            Datacenter singleDatacenter = datacenters.get(0);
            ManagedEntity cr = singleDatacenter.getHostFolder().getChildEntity()[0];
            if (cr instanceof ComputeResource) {
                HostSystem[] hosts = ((ComputeResource) cr).getHosts();
                if (hosts != null && hosts.length > 0) {
                    if (VmwareUtils.isManagedEsx(hosts[0])) {
                        alerter.l7info("vmware.services.discovery.standalone.check.done", hosts[0].getSummary().getManagementServerIp());

                        // The warning is raised only when the stored flag is still false. Later
                        // refreshes of the same managed host leave the flag set without raising
                        // the alarm again.
                        if (!di.getEsx5plusIsManagedByVcAlarmShown()) {
                            updateEsx5plusIsManagedByVcAlarmShown(di, true);
                        }

                        // Returning here skips the clearing call below, so the flag and the alarm
                        // stay in place.
                        return; //Alarm to be shown
                    }
                } else {
                    alerter.l7info("vmware.services.discovery.standalone.esx.check");
                }
            } else {
                alerter.l7info("vmware.services.discovery.standalone.esx.check");
            }
        }

        updateEsx5plusIsManagedByVcAlarmShown(di, false);
    }

    /**
     * Raises or clears the managed-by-vCenter warning, then persists the flag in either case, so
     * the stored flag always matches the last decision.
     */
    private void updateEsx5plusIsManagedByVcAlarmShown(VmwareDiscoveryItem di, boolean esx5plusIsManagedByVcAlarmShown)
            throws VmwareDiscoveryItemServiceException {
        if (esx5plusIsManagedByVcAlarmShown) {
            alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new Esx5plusIsManagedByVcAlarm(di));
        } else {
            alerter.clearAlarmsForItem(di, Esx5plusIsManagedByVcAlarm.class);
        }

        vmwareDiscoveryItemService.setEsx5plusIsManagedByVcAlarmShown(di, esx5plusIsManagedByVcAlarmShown);
    }

    /**
     * Detects an existing item whose server changed type. Stored datacenters without a vCenter
     * record mean it was recorded as ESX, so a server now in vCenter mode fails with
     * DifferentEsxException. A stored vCenter with no datacenters fails with DifferentVcException
     * when the server now reports ESX mode.
     */
    private void checkTargetHostModeSwitch(VmwareDiscoveryItem di, boolean inVcMode)
            throws VirtualCenterServiceException, DatacenterServiceException, DifferentVcException, DifferentEsxException {
        VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
        List<com.company.product.hypervisors.vmware.discovery.core.model.Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);

        if (vc == null && !datacenters.isEmpty() && inVcMode) {
            throw new DifferentEsxException();
        }

        if (vc != null && datacenters.isEmpty() && !inVcMode) {
            throw new DifferentVcException();
        }
    }

    /**
     * Walks the root folder recursively. Folders are stored as datacenter-type folders and
     * registered by MOR value. Any other child is treated as a datacenter and gets its own
     * context: fresh maps, plus the found-host and found-VM sets, tags, merge map, skip flag and
     * timestamp shared with the parent context.
     */
    private void scanRootFolderItem(
            ServiceInstance si,
            ManagedEntity me,
            com.company.product.hypervisors.vmware.discovery.core.model.Folder parent,
            DiscoveryContext context,
            Map<String, EsxMergeInfo> standaloneEsxToMergeMap,
            IoFilterManager ioFilterManager,
            MultistepProgressListener progressListener
    ) throws FolderServiceException, RemoteException, VmwareDiscoveryServiceException {
        boolean isUpdating = context instanceof UpdateDiscoveryContext;
        if (me instanceof Folder) {
            Folder vmwareFolder = (Folder) me;
            // The folder is stored before its children are walked, so a nested folder or
            // datacenter can be stored with its parent folder.
            com.company.product.hypervisors.vmware.discovery.core.model.Folder folder = folderService.store(context, parent, vmwareFolder, VmwareConstants.FOLDER_TYPE.DATACENTER);
            context.getFolders().put(vmwareFolder.getMOR().getValue(), folder);
            for (ManagedEntity child : vmwareFolder.getChildEntity()) {
                scanRootFolderItem(
                        si,
                        child,
                        folder,
                        context,
                        standaloneEsxToMergeMap,
                        ioFilterManager,
                        progressListener
                );
            }
        } else {
            Datacenter datacenter = (Datacenter) me;
            // The two constructors take the tag map and the merge map in opposite positions; keep
            // each order as shown when editing either branch.
            DiscoveryContext localContext = isUpdating ?
                    new UpdateDiscoveryContext(
                            null,
                            context.getVirtualCenter(),
                            context.getDi(),
                            new HashMap<>(20),
                            new HashMap<>(20),
                            new HashMap<>(20),
                            context.getFoundEsxHosts(),
                            context.getFoundVms(),
                            new HashMap<>(20),
                            new HashMap<>(20),
                            new HashMap<>(20),
                            new HashMap<>(20),
                            context.getTags(),
                            standaloneEsxToMergeMap,
                            context.isSkipTagDiscovery(),
                            context.getTimestamp()
                    )
                    : new DiscoveryContext(
                    null,
                    context.getVirtualCenter(),
                    context.getDi(),
                    new HashMap<>(20),
                    new HashMap<>(20),
                    new HashMap<>(20),
                    context.getFoundEsxHosts(),
                    context.getFoundVms(),
                    new HashMap<>(20),
                    new HashMap<>(20),
                    new HashMap<>(20),
                    new HashMap<>(20),
                    standaloneEsxToMergeMap,
                    context.getTags(),
                    context.isSkipTagDiscovery(),
                    context.getTimestamp()
            );

            // The loaded-tag flag is copied in, because the constructors do not take it.
            localContext.setTagCatalogLoaded(context.isTagCatalogLoaded());
            scanDatacenter(
                    si,
                    localContext,
                    parent,
                    datacenter,
                    ioFilterManager,
                    progressListener
            );
        }
    }

    /**
     * Scans one datacenter in four progress steps: networks, datastores, hosts with resource
     * pools, then folders and VMs. Any failure is wrapped and propagated, which fails the whole
     * refresh in doRefresh.
     */
    private void scanDatacenter(
            ServiceInstance si,
            DiscoveryContext context,
            com.company.product.hypervisors.vmware.discovery.core.model.Folder parent,
            Datacenter vmwareDatacenter,
            IoFilterManager ioFilterManager,
            MultistepProgressListener progressListener
    ) throws VmwareDiscoveryServiceException {
        try {
            DatacenterContext datacenterContext = new DatacenterContext();
            com.company.product.hypervisors.vmware.discovery.core.model.Datacenter datacenter = datacenterService.store(context, parent, vmwareDatacenter);
            context.setDatacenter(datacenter);
            Network[] vmwareNetworks = vmwareDatacenter.getNetworks();
            // Every network is stored and registered by MOR value, distributed port groups
            // included; port groups are only logged in addition.
            for (Network vmwareNetwork : vmwareNetworks) {
                if (vmwareNetwork instanceof DistributedVirtualPortgroup) {
                    alerter.l7info("vmware.services.discovery.vds.found", vmwareNetwork.getName());
                }
                com.company.product.hypervisors.vmware.discovery.core.model.Network network = networkService.store(context, vmwareNetwork);
                context.getNetworks().put(vmwareNetwork.getMOR().getValue(), network);
            }

            progressListener.nextStep();

            Folder datastoreFolder = vmwareDatacenter.getDatastoreFolder();
            scanDatastoreFolder(context, datastoreFolder);

            progressListener.nextStep();

            ManagedEntity[] hostFolderChildren = vmwareDatacenter.getHostFolder().getChildEntity();
            // Host scanning must run before processVms, because it fills the datacenter context's
            // resource-pool VM map that processVms merges in.
            scanHostFolder(null, hostFolderChildren, context, datacenterContext, ioFilterManager);

            progressListener.nextStep();

            ManagedEntity[] vmFolderChildren = vmwareDatacenter.getVmFolder().getChildEntity();
            scanVmFolder(null, vmFolderChildren, context);
            // The VM list passed on comes from a recursive search of the VM folder, not just its
            // direct children.
            ManagedEntity[] vms = new InventoryNavigator(vmwareDatacenter.getVmFolder()).searchManagedEntities("VirtualMachine");
            processVms(si, vms, datacenterContext.getResourcePoolVms(), context, progressListener);

            progressListener.nextStep();
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Walks a datastore folder recursively. A StoragePod is itself a Folder, so it is tested
     * before the plain Folder branch; reversing them would walk pods without storing them as
     * datastore clusters. A datastore that store returns as null is not registered.
     */
    private void scanDatastoreFolder(DiscoveryContext context, Folder datastoreFolder)
            throws RemoteException, DatastoreServiceException, DatastoreClusterServiceException {
        DatastoreCluster parentDatastoreCluster = null;
        // Datastores directly under a pod get that pod as their cluster. The lookup works because
        // a pod is registered in the context before its contents are walked.
        if (datastoreFolder instanceof StoragePod) {
            parentDatastoreCluster = context.getDatastoreClusters().get(datastoreFolder.getMOR().getValue());
        }

        for (ManagedEntity me : datastoreFolder.getChildEntity()) {
            if (me instanceof Datastore) {
                com.company.product.hypervisors.vmware.discovery.core.model.Datastore datastore = datastoreService.store(
                        context,
                        parentDatastoreCluster,
                        (Datastore) me
                );
                if (datastore != null) {
                    context.getDatastores().put(me.getMOR().getValue(), datastore);
                }
            } else if (me instanceof StoragePod) {
                DatastoreCluster datastoreCluster = datastoreClusterService.store(context, (StoragePod) me);
                context.getDatastoreClusters().put(datastoreCluster.getMorId(), datastoreCluster);
                scanDatastoreFolder(context, (StoragePod) me);
            } else if (me instanceof Folder) {
                scanDatastoreFolder(context, (Folder) me);
            } else {
                alerter.l7warn(
                        "vmware.services.discovery.unknown.storage.found",
                        me.getName(),
                        me.getMOR().getValue(),
                        me.getMOR().getType(),
                        me.getClass()
                );
            }
        }
    }

    /**
     * Walks the host folder recursively. Clusters and folders already registered by MOR value are
     * skipped, which protects against visiting one twice. Standalone compute resources and hosts
     * are stored or merged, and resource pools are collected, so their VMs reach processVms.
     */
    private void scanHostFolder(Object parent, ManagedEntity[] entities, DiscoveryContext context,
                                DatacenterContext datacenterContext, IoFilterManager ioFilterManager)
            throws VmwareDiscoveryServiceException {
        try {
            for (ManagedEntity child : entities) {
                String childMor;
                childMor = child.getMOR().getValue();
                boolean isRemediationRequired = false;
                if (child instanceof ClusterComputeResource) {
                    if (!context.getClusters().containsKey(childMor)) {
                        Cluster c = clusterService.store(
                                context,
                                parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder
                                        ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                                (ClusterComputeResource) child
                        );
                        // Cluster IO filter discovery runs only with a manager. A failure to read
                        // the filter info is logged and skipped; a cluster that needs remediation
                        // is stored without its IO filter.
                        if (ioFilterManager != null) {
                            try {
                                ClusterIoFilterInfo clusterIoFilterInfo = null;
                                try {
                                    clusterIoFilterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(ioFilterManager, (ClusterComputeResource) child);
                                } catch (Exception e) {
                                    alerter.error(e); //we should skip, but not fail
                                }
                                if (clusterIoFilterInfo != null) {
                                    isRemediationRequired = isRemediationRequired((ClusterComputeResource) child, ioFilterManager);
                                    if (!isRemediationRequired) {
                                        discoverIoFilter(context, clusterIoFilterInfo, c);
                                    }
                                }
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }

                        // The cluster is registered only after its IO filter step, and before its
                        // hosts and pools are walked with it as parent.
                        context.getClusters().put(childMor, c);
                        HostSystem[] childHosts = ((ClusterComputeResource) child).getHosts();
                        if (childHosts != null && childHosts.length > 0) {
                            scanHostFolder(c, childHosts, context, datacenterContext, ioFilterManager);
                        }

                        // Only the cluster's top-level child pools are handed on; processPools
                        // recurses into nested pools.
                        ResourcePool[] childPools = ((ClusterComputeResource) child).getResourcePool().getResourcePools();
                        if (childPools != null && childPools.length > 0) {
                            processPools(childPools, c, null, null, context, datacenterContext);
                        }
                    }
                } else if (child instanceof ComputeResource || child instanceof HostSystem) {
                    HostSystem hostSystem = null;
                    if (child instanceof HostSystem) {
                        hostSystem = (HostSystem) child;
                    } else {
                        // A standalone compute resource contributes only its first host. Without
                        // hosts it is skipped entirely, including its pools.
                        HostSystem[] hosts = ((ComputeResource) child).getHosts();
                        if (hosts != null && hosts.length > 0) {
                            hostSystem = hosts[0];
                        }
                    }
                    if (hostSystem != null) {
                        String hostSystemMor = hostSystem.getMOR().getValue();
                        // Hosts listed in the merge map are merged into the existing standalone
                        // record instead of stored. A merged host skips daemon handling,
                        // registration in the maps and pool processing.
                        if (context.shouldStandaloneEsxBeMerged(hostSystemMor)) {
                            standaloneEsxHostMerger.merge(
                                    context.getEsxHostsToMerge().get(hostSystemMor),
                                    parent instanceof Cluster ? (Cluster) parent : null,
                                    parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder
                                            ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                                    context
                            );
                        } else {
                            EsxHost host = esxHostService.store(
                                    context,
                                    parent instanceof Cluster ? (Cluster) parent : null,
                                    parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder
                                            ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                                    hostSystem
                            );
                            if (host != null) {
                                TransporterHost transporterHost = handleAddRemoveTransporterIoFilterDaemon(
                                        hostSystem,
                                        host,
                                        ioFilterManager
                                );

                                // A transporter returned by the daemon step is discovered
                                // asynchronously, with outdated transporters upgraded. It is
                                // skipped if its lock is busy.
                                if (transporterHost != null) {
                                    final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                            .setTransporterHost(transporterHost)
                                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                                    discoverRequest.setAsync(true)
                                            .setSkipOnLockFail(true)
                                            .setInitiator(AbstractRequest.INITIATOR.USER);
                                    discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
                                    discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());

                                    transporterService.discover(discoverRequest);
                                }

                                // Adding the host to the found-host set, which the datacenter
                                // contexts share, keeps it out of any later removal.
                                context.getEsxHosts().put(hostSystemMor, host);
                                context.getFoundEsxHosts().add(host.getId());

                                // Pools are processed for a standalone compute resource only. A
                                // host found directly under a cluster has its pools covered by the
                                // cluster branch.
                                if (child instanceof ComputeResource) {
                                    ResourcePool[] pools = ((ComputeResource) child).getResourcePool().getResourcePools();
                                    processPools(pools, null, host, null, context, datacenterContext);
                                }
                            }
                        }
                    }
                } else if (child instanceof Folder && !context.getFolders().containsKey(childMor)) {
                    // Nested host folders are stored as host-type folders with their parent
                    // folder, or with null when the parent is a cluster or absent.
                    com.company.product.hypervisors.vmware.discovery.core.model.Folder f = folderService.store(
                            context,
                            parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder
                                    ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                            (Folder) child,
                            VmwareConstants.FOLDER_TYPE.HOST
                    );
                    context.getFolders().put(childMor, f);
                    ManagedEntity[] childFolders = ((Folder) child).getChildEntity();

                    if (childFolders != null && childFolders.length > 0) {
                        scanHostFolder(f, childFolders, context, datacenterContext, ioFilterManager);
                    }
                }
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Runs only for hosts inside a cluster and returns null for any other host. When the cluster
     * has no IO filter info, the host's daemon transporter is removed and null returned. Otherwise
     * it makes sure a daemon info record and a transporter exist, sets the transporter's version
     * from the installed filter, and returns the transporter for discovery.
     */
    private TransporterHost handleAddRemoveTransporterIoFilterDaemon(final HostSystem vmwareHost,
                                                                     final EsxHost esxHost,
                                                                     final IoFilterManager ioFilterManager
    ) throws Exception {
        TransporterHost transporterHost = null;
        if (vmwareHost.getParent() instanceof ClusterComputeResource) {
            ClusterIoFilterInfo clusterIoFilterInfo = null;
            try {
                clusterIoFilterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(ioFilterManager, (ClusterComputeResource) vmwareHost.getParent());
            } catch (Exception e) {
                alerter.error(e); //we should skip, but not fail
            }
            // A failed read of the filter info also lands here, so a transient read error removes
            // the host's daemon transporter.
            if (clusterIoFilterInfo == null) {
                alerter.l7info("service.realtime.replication.setting.up.rtr.remove.transporter", esxHost.getName());
                transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
                if (transporterHost != null) {
                    // In multitenant master mode, every tenant copy is removed before the master
                    // transporter. The tenant UUIDs are read in their own read transaction against
                    // the reattached transporter.
                    if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                        final TransporterHost finalTransporterHost = transporterHost;
                        List<String> tenantUuids = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                return (T) gr.reattach(finalTransporterHost).getTenants().stream().map(item -> item.getUuid()).collect(Collectors.toList());
                            }
                        });
                        for (String tenantUuid : tenantUuids) {
                            removeTransporterHostInTenant(tenantUuid, transporterHost);
                        }
                        removeTransporterHostInMaster(transporterHost);
                    } else {
                        removeTransporterHostInMaster(transporterHost);
                    }
                    return null;
                }
            } else {
                try {
                    // A cluster that needs remediation gets no daemon setup. A failed remediation
                    // check is logged and setup continues.
                    boolean isRemediationRequired = isRemediationRequired((ClusterComputeResource) vmwareHost.getParent(), ioFilterManager);
                    if (isRemediationRequired) {
                        return null;
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }

                alerter.l7info("service.realtime.replication.setting.up.rtr.add.transporter", esxHost.getName());
                VmwareIoFilterDaemonInfo ioFilterDaemonInfo = new VmwareIoFilterDaemonInfo();
                // There is one daemon info record per ESX host, found by the esxHost attribute. It
                // is created on first sight, and on later refreshes its cluster is updated in case
                // the host moved.
                VmwareIoFilterDaemonInfo esxHostExist = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHost);
                if (esxHostExist == null) {
                    ioFilterDaemonInfo.setEsxHost(esxHost);
                    ioFilterDaemonInfo.setCluster(esxHost.getCluster());
                    ioFilterDaemonInfo = gr.save(ioFilterDaemonInfo);
                } else {
                    ioFilterDaemonInfo = esxHostExist;
                    ioFilterDaemonInfo.setCluster(esxHost.getCluster());
                    gr.save(ioFilterDaemonInfo);
                }

                transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
                // A transporter is added only when the host has none. The new one is linked to the
                // daemon info record; an existing transporter keeps its current link.
                if (transporterHost == null) {
                    EditTransporterResponse response = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHost, transporterHost);
                    transporterHost = response.getTransporterHost();
                    transporterHost.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfo);
                }

                // The version comes from the first host IO filter whose lowercased name contains
                // either of two marker substrings. With no config or no filters, the version is
                // left as it was.
                final HostIoFilterInfo[] ioFilterInfos = (vmwareHost.getConfig() == null || vmwareHost.getConfig().getIoFilterInfo() == null) ? null : vmwareHost.getConfig().getIoFilterInfo();
                if (ioFilterInfos != null) {
                    for (final HostIoFilterInfo ioFilterInfo : ioFilterInfos) {
                        if (ioFilterInfo.getName().toLowerCase().contains("nakfilter")
                                || ioFilterInfo.getName().toLowerCase().contains("nbrfilter")
                        ) {
                            transporterHost.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));
                            break;
                        }
                    }
                }

                // The transporter is saved before the pre-shared key refresh and the local-tenant
                // handling that follow; a key refresh failure is only logged.
                gr.save(transporterHost);
                alerter.l7info("service.realtime.replication.setting.up.rtr.added.transporter", esxHost.getName(), transporterHost.getRuntimeInfo().getVersion());
                try {
                    realtimeReplicationJobService.refreshTransporterToUpdatePreSharedKey(transporterHost);
                } catch (Exception e) {
                    alerter.error(e);
                }
                realtimeReplicationJobService.handleAddTransporterIoFilterInLocalTenant(
                        esxHost,
                        transporterHost,
                        clusterIoFilterInfo
                );
            }
        }

        return transporterHost;
    }

    /**
     * The daemon info record is detached from the transporter before both are removed, so the
     * transporter no longer refers to a removed record.
     */
    private void removeTransporterHostInMaster(final TransporterHost transporterHost) {
        final VmwareIoFilterDaemonInfo vmwareIofilterMaster = transporterHost.getVmwareIoFilterDaemonInfo();
        if (vmwareIofilterMaster != null) {
            transporterHost.setVmwareIoFilterDaemonInfo(null);
            gr.remove(vmwareIofilterMaster);
        }
        gr.remove(transporterHost);
        alerter.l7info("service.realtime.replication.setting.up.rtr.removed.transporter", transporterHost.getHost());
    }

    /**
     * Removes a master transporter's copy from one tenant. First it drops it from the tenant's
     * transporter list. Then, running as system inside that tenant, it finds the local transporter
     * by its masterTenantVid, detaches and removes its daemon info record, and removes the
     * transporter.
     */
    private void removeTransporterHostInTenant(
            final String tenantUuid,
            final TransporterHost transporterHost
    ) throws Exception {
        final String masterTransporterHostVid = InventoryTypeService.toVid(transporterHost);

        removeTransporterInTenantTable(tenantUuid, masterTransporterHostVid);
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                final T result = gr.writeAndReturn(
                        new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                TransporterHost localTransporter = gr.getSingleByAttribute(
                                        TransporterHost.class,
                                        null,
                                        "masterTenantVid",
                                        masterTransporterHostVid
                                );
                                if (localTransporter != null) {
                                    VmwareIoFilterDaemonInfo localVmwareIofilter = localTransporter.getVmwareIoFilterDaemonInfo();
                                    if (localVmwareIofilter != null) {
                                        localTransporter.setVmwareIoFilterDaemonInfo(null);
                                        gr.remove(localVmwareIofilter);
                                    }
                                    alerter.l7info("service.realtime.replication.setting.up.rtr.removed.transporter.local", localTransporter.getHost(), tenantUuid);
                                    gr.remove(localTransporter);
                                }

                                return null;
                            }
                        }
                );
                return result;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Rebuilds the tenant's transporter list without the entry whose id equals the id taken from
     * the master VID, then saves the tenant. A missing tenant is ignored, and any failure is
     * logged rather than thrown.
     */
    private void removeTransporterInTenantTable(final String tenantUuid, final String masterTransporterHostVid) throws Exception {
        try {
            final Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            if (tenant != null) {
                final List<TransporterHost> transporterHosts = gr.readAndReturnInNew(
                        new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                Tenant attachedTenant = gr.reattach(tenant);
                                // A tenant with no list is saved with an empty list.
                                if (attachedTenant.getTransporterHosts() == null) {
                                    return (T) new ArrayList<>();
                                }

                                // size() is called inside the read closure, so the collection is
                                // read while that closure runs and before it is copied out.
                                attachedTenant.getTransporterHosts().size();
                                return (T) new ArrayList<>(attachedTenant.getTransporterHosts());
                            }
                        }
                );
                final List<TransporterHost> transporterHostsNew = new ArrayList<>();

                if (transporterHosts != null && !transporterHosts.isEmpty()) {
                    for (final TransporterHost transporterHost : transporterHosts) {
                        if (!Objects.equals(InventoryTypeService.getIdFromVid(masterTransporterHostVid), transporterHost.getId())) {
                            transporterHostsNew.add(transporterHost);
                        }
                    }
                }

                tenant.setTransporterHosts(transporterHostsNew);
                gr.save(tenant);
            }
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Reports remediation only for an install or upgrade operation with at least one host issue.
     * Each host's first fault message is logged as an error, and the first message containing the
     * remediation text returns true immediately.
     */
    private boolean isRemediationRequired(final ClusterComputeResource clusterComputeResource, final IoFilterManager ioFilterManager) throws RemoteException {
        final IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(ioFilterManager, clusterComputeResource);
        boolean isRemediationRequired = false;
        if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0 && ("install".equalsIgnoreCase(issueResult.opType) || "upgrade".equalsIgnoreCase(issueResult.opType))) {
            final IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
            for (final IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                alerter.l7info("service.realtime.replication.fresh.find.host", ioFilterHostIssue.getHost().getValue());
                String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                alerter.error(messageError);
                if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                    isRemediationRequired = true;
                    alerter.l7info("service.realtime.replication.fresh.is.remediation.required", ioFilterHostIssue.getHost().getValue());
                    return isRemediationRequired;
                }
            }
        }
        return isRemediationRequired;
    }

    /**
     * Stores the cluster's IO filter through the IO filter service and returns what that service
     * returns.
     */
    private IoFilter discoverIoFilter(DiscoveryContext context, ClusterIoFilterInfo clusterIoFilterInfo, Cluster cluster) throws IOFilterServiceException {
        return ioFilterService.store(context, clusterIoFilterInfo, cluster);
    }

    /**
     * Stores only folders from the VM folder tree, as VM-type folders, recursing into their
     * children. VMs are skipped here because processVms handles them, and other entity types are
     * ignored.
     */
    private void scanVmFolder(Object parent, ManagedEntity[] entities, DiscoveryContext context)
            throws VmwareDiscoveryServiceException {
        try {
            for (ManagedEntity child : entities) {
                String childMor = child.getMOR().getValue();
                if (!(child instanceof VirtualMachine)) {
                    if (child instanceof Folder && !context.getFolders().containsKey(childMor)) {
                        com.company.product.hypervisors.vmware.discovery.core.model.Folder f = folderService.store(
                                context,
                                parent instanceof com.company.product.hypervisors.vmware.discovery.core.model.Folder
                                        ? (com.company.product.hypervisors.vmware.discovery.core.model.Folder) parent : null,
                                (Folder) child,
                                VmwareConstants.FOLDER_TYPE.VM
                        );
                        context.getFolders().put(childMor, f);

                        ManagedEntity[] childFolders = ((Folder) child).getChildEntity();
                        if (childFolders != null && childFolders.length > 0) {
                            scanVmFolder(f, childFolders, context);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Stores each pool with its parent host, cluster or pool and registers it by MOR value. It
     * then recurses into child pools with only the pool as parent and records the pool's VMs by
     * MOR value for processVms. A pool that store returns as null is skipped together with its
     * whole subtree.
     */
    private void processPools(
            ResourcePool[] pools,
            Cluster parentCluster,
            EsxHost parentEsxHost,
            com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool parentResourcePool,
            DiscoveryContext context,
            DatacenterContext datacenterContext
    ) throws ResourcePoolServiceException, RemoteException {
        if (pools == null) {
            return;
        }

        for (ResourcePool vmwareResourcePool : pools) {
            com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool rpool = resourcePoolService.store(
                    context,
                    parentEsxHost,
                    parentCluster,
                    parentResourcePool,
                    vmwareResourcePool
            );
            if (rpool != null) {
                context.getResourcePools().put(vmwareResourcePool.getMOR().getValue(), rpool);

                processPools(vmwareResourcePool.getResourcePools(), null, null, rpool, context, datacenterContext);

                VirtualMachine[] vmList = vmwareResourcePool.getVMs();
                for (VirtualMachine vm : vmList) {
                    datacenterContext.getResourcePoolVms().put(vm.getMOR().getValue(), vm);
                }
            }
        }
    }

    /**
     * Skipping is logged. A standalone context skips tag discovery without logging.
     */
    private void discoverTags(DiscoveryContext context) throws TagServiceException {
        if (context.isSkipTagDiscovery()) {
            alerter.l7info("vmware.services.discovery.tag.skip");
        } else if (!context.isStandalone()) {
            tagService.discoverTags(context);
        }
    }

    /**
     * Builds one list of VMs from the folder search plus the resource-pool VMs, with each MOR
     * once, and drops temporary VMs. Properties are fetched in batches, and each VM is discovered
     * with its snapshots and replica flag. Tags and fault tolerance config for all discovered VMs
     * are handled at the end.
     */
    private void processVms(ServiceInstance si,
                            ManagedEntity[] vmFolderChildren,
                            Map<String, VirtualMachine> resourcePoolVms,
                            DiscoveryContext context,
                            MultistepProgressListener progressListener)
            throws VmwareDiscoveryServiceException {
        try {
            // Folder VMs already present in the resource-pool map are skipped, and the pool VMs
            // are then appended, so a VM found both ways appears once.
            List<VirtualMachine> vmList = new ArrayList<>(vmFolderChildren.length + resourcePoolVms.size());

            for (ManagedEntity vm : vmFolderChildren) {
                if (vm instanceof VirtualMachine) {
                    if (!resourcePoolVms.containsKey(vm.getMOR().getValue())) {
                        vmList.add((VirtualMachine) vm);
                    }
                }
            }
            vmList.addAll(resourcePoolVms.values());

            Set<String> temporaryVms = hypervisorDiscoveryService.getTemporaryVms(CommonConstants.HvType.VMWARE);
            if (!temporaryVms.isEmpty()) {
                vmList = vmList.stream()
                        .filter(vm_ -> !temporaryVms.contains(vm_.getMOR().getValue()))
                        .collect(Collectors.toList());
            }

            // Each VM advances the step by 100 divided by the count; for example, 8 VMs give 12.5
            // each. An empty list gives 0.
            double increment = vmList.isEmpty() ? 0.0 : ((double) PROGRESS_DONE) / (double) vmList.size();
            Map<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine, VirtualMachine> discoveredVmMap = new HashMap<>();
            Map<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine, FtInfoDiscovery> vmToFtInfo = new HashMap<>();
            alerter.l7info("vmware.services.discovery.vm.scan.info", vmList.size());
            Map<String, ObjectContent> contentByMor = null;
            int loadedBatchStart = -1;
            int collectVmBatchSize = FaultToleranceService.COLLECT_VM_BATCH_SIZE;

            for (int i = 0; i < vmList.size(); i++) {
                try {
                    com.vmware.vim25.mo.VirtualMachine vmwareVm = vmList.get(i);

                    DiscoveryRequest request = new DiscoveryRequest(vmwareVm, context);
                    // The batch start is i rounded down to a multiple of the batch size. With a
                    // size of 50, for example, i = 73 starts at 50, so properties are fetched
                    // again only when i crosses into a new batch.
                    int batchStart = i - i % collectVmBatchSize;
                    if (batchStart != loadedBatchStart) {
                        loadedBatchStart = batchStart;
                        contentByMor = Collections.emptyMap();
                        contentByMor = faultToleranceService.retrieveVmProperties(
                                si.getVimService(),
                                si.getServiceContent().getPropertyCollector(),
                                vmList,
                                batchStart,
                                collectVmBatchSize
                        );
                    }

                    // A VM missing from the fetched batch is warned about and skipped, and its
                    // progress update is skipped too.
                    ObjectContent objContent = contentByMor.get(vmwareVm.getMOR().getValue());
                    if (objContent == null) {
                        alerter.l7warn("vmware.services.discovery.vm.no.properties", vmwareVm.getMOR().getValue());
                        continue;
                    }
                    Map<String, Object> valueByName = faultToleranceService.mapDynamicPropertyValueByName(si.getServerConnection(), objContent);

                    com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = virtualMachineService.discover(valueByName, request);
                    if (vm != null) {
                        virtualMachineService.discoverSavepoints(
                                vm,
                                (VirtualMachineSnapshotInfo) valueByName.get("snapshot")
                        );
                        vm = virtualMachineService.updateIsReplicaFlag(vm);
                        discoveredVmMap.put(vm, vmwareVm);

                        // Fault tolerance info is recorded only when the config name property is
                        // present.
                        if (valueByName.get("config.name") != null) {
                            FtInfoDiscovery ftInfoDiscovery = new FtInfoDiscovery()
                                    .setVmConfigInstanceUuid((String) valueByName.get("config.instanceUuid"))
                                    .setFtInfo((FaultToleranceConfigInfo) valueByName.get("config.ftInfo"));
                            vmToFtInfo.put(vm, ftInfoDiscovery);
                        }
                    }
                } catch (VirtualMachineServiceCommunicationException t) {
                    // communication failures abort the whole VM scan instead of skipping the VM
                    throw t;
                } catch (Throwable t) {
                    alerter.error(t);
                }
                // Progress is set before counting the current VM, so the last VM reports its
                // start, not 100. The next nextStep call completes the step.
                progressListener.setStepProgress(i * increment);
            }

            // Tags and fault tolerance config are handled only for VMs discovered in this call,
            // after the loop.
            virtualMachineService.discoverTags(discoveredVmMap, context);
            faultToleranceService.discoverFtConfig(vmToFtInfo);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Logs the planned-removal map before and after the filter runs, then removes items not found
     * in this scan. Failures are logged and never fail the refresh.
     */
    private void removeInaccessibleItems(VmwareDiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info("vmware.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            filterRemoveListOperation.run(plannedForRemoval);

            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info("vmware.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            removeNotFoundItemsOperation.run(di, plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Checks every stored ESX host of the item. A failure is logged and stops the remaining hosts
     * without failing the refresh.
     */
    private void checkAndDisplayUnSupportedVersionAlarmsForHosts(VmwareDiscoveryItem di) {
        try {
            List<EsxHost> esxHosts = esxHostService.getByDi(di);
            for (EsxHost esxHost : esxHosts) {
                checkAndDisplayUnSupportedVersionProtectionAlarms(di, esxHost);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Each progress write updates the started event and the item's state info in one write
     * transaction. Write failures are logged so they never interrupt the scan. The listener is
     * sized to STEP_COUNT steps per datacenter.
     */
    private MultistepProgressListener createProgressListener(VmwareDiscoveryItem di, Event event, int stepCount) {
        StateInfo stateInfo = di.getStateInfo();
        return new MultistepProgressListener() {
            @Override
            public void writeProgress(int progress) {
                try {
                    gr.write(() -> {
                        alerter.updateProgressAndDescription(event, progress, null);
                        vmwareDiscoveryItemService.updateProgress(stateInfo, progress);
                    });
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }.startHierarchicalProgress(STEP_COUNT * stepCount);
    }
}
