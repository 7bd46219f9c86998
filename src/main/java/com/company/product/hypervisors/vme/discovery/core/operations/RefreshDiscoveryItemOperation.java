/*
 * Refreshes one manager discovery item: under an exclusive refresh lock it connects to the
 * manager, gates on the appliance version and checks that the item still names the same, unique
 * manager. It then walks groups, clouds, clusters, hosts, datastores, networks and guests, stores
 * each through its service, and finally marks and removes inventory planned for removal. A
 * VmeRefreshContext carries the connection, the pass timestamp, the current cloud with its
 * datastores and networks, the groups, the cloud-by-zone-id map, the skipped guests and any
 * lost-manager error across these steps. Hosts are discovered before their transporters are
 * configured and before datastores, networks and guests are linked to them, while the costly
 * server listing runs in the background until the guests need it. Per-entity failures are counted
 * and logged or alarmed so the pass goes on; an unreachable manager aborts it, and run turns any
 * failure into an alarm or an item alert.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.event.VmeCannotConnectAlarm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeCloudDiscoveryFailedAlarm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeNodeTransporterFailedAlarm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeRefreshFailedAlarm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeSkipReason;
import com.company.product.hypervisors.vme.discovery.core.event.VmeSkippedVm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeVmSkippedAlarm;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeAboveSupportedVersionException;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDifferentManagerException;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDuplicateManagerException;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeWrongVersionException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStateInfo;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.operations.refresh.VmeRefreshContext;
import com.company.product.hypervisors.vme.discovery.core.parse.VmeUniquenessAssessmentResult;
import com.company.product.hypervisors.vme.discovery.core.parse.VmeUniquenessDetector;
import com.company.product.hypervisors.vme.discovery.core.services.CloudService;
import com.company.product.hypervisors.vme.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vme.discovery.core.services.GroupService;
import com.company.product.hypervisors.vme.discovery.core.services.HostService;
import com.company.product.hypervisors.vme.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vme.discovery.core.services.StorageService;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vme.discovery.core.services.VmeDiscoveryItemService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterDeploymentService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostServiceException;
import com.company.product.hypervisors.vme.transporter.core.call.DeployVmeTransporterRequest;
import com.company.product.hypervisors.vme.transporter.core.call.DetectOrInjectVmeTransporterKeyRequest;
import com.company.product.hypervisors.vme.util.VmeUtils;
import com.company.product.libs.vme.exception.AccessForbiddenException;
import com.company.product.libs.vme.exception.AuthInvalidException;
import com.company.product.libs.vme.model.ApplianceSettingsDto;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.GroupDto;
import com.company.product.libs.vme.model.LicenseDto;
import com.company.product.libs.vme.model.ListDataStoresResponse;
import com.company.product.libs.vme.model.ListNetworksResponse;
import com.company.product.libs.vme.model.ListZonesResponse;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.RefDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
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
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.sql.Time;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, as the sibling operations injected below are, so it is
 * selected by qualifier. The alerter, lockService, lockExclusively and getProgressListener it
 * calls are not declared here and so come from the superclass.
 */
@Component("VmeRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractVmeDiscoveryOperation {
    /**
     * Upper bound, in characters, of the reason text that boundedReason puts into cloud and node
     * transporter alarms.
     */
    private static final int MAX_ALARM_REASON_LENGTH = 1024;
    /**
     * Compared with startsWith against the lower-cased compute server type code, so this prefix
     * must itself stay lower-case or no server would ever match.
     */
    private static final String HYPERVISOR_HOST_TYPE_PREFIX = "mvm";
    private static final String GUEST_VM_TYPE_PREFIX = "morpheus";
    /**
     * Overall progress milestones of one refresh. The tree walk is given the span from
     * PROGRESS_TREE_START to PROGRESS_TREE_END, and PRUNE and DONE are reported after the
     * connection has been closed.
     */
    private static final int PROGRESS_CONNECTED = 5;
    private static final int PROGRESS_TREE_START = 15;
    private static final int PROGRESS_TREE_END = 90;
    private static final int PROGRESS_PRUNE = 95;
    private static final int PROGRESS_DONE = 100;
    /**
     * Milestones inside one cloud's span, on a 0..100 scale that the span maps onto its slice.
     * Clusters move from 5 to 15, hosts and transporters end at 30, and guest groups fill 30 to
     * 100; PROGRESS_TREE_START (15) is also reported once the clusters are finished.
     */
    private static final int PROGRESS_CLOUD = 5;
    private static final int PROGRESS_CLUSTERS = 15;
    private static final int PROGRESS_HOSTS = 30;
    // Bounds of the per-cloud server listing parallelism ("system.hpevme.discovery.vm.thread.count",
    // default 3 when unset).
    private static final int VM_THREAD_COUNT_MIN = 1;
    private static final int VM_THREAD_COUNT_MAX = 10;
    // Bounds of the per-host transporter configuration concurrency
    // ("system.hpevme.discovery.host.thread.count", default 1 - sequential).
    private static final int HOST_THREAD_COUNT_MIN = 1;
    private static final int HOST_THREAD_COUNT_MAX = 20;
    @Autowired
    private CloudService cloudService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private StorageService storageService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private GroupService groupService;
    @Autowired
    private VmeDiscoveryItemService vmeDiscoveryItemService;
    @Autowired
    private IctService ictService;
    /**
     * The mark, filter and remove operations run in that order at the end of doRefresh, and each
     * is picked by its qualifier.
     */
    @Autowired
    @Qualifier("VmeMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    @Autowired
    @Qualifier("VmeFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    @Qualifier("VmeRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private VmeUniquenessDetector uniquenessDetector;
    @Autowired
    private VmeTransporterDeploymentService transporterDeploymentService;
    @Autowired
    private VmeTransporterHostService vmeTransporterHostService;
    @Autowired
    private UniversalTransporterService universalTransporterService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    /**
     * Supplies the two thread count settings. Both are read on every use, so a change applies to
     * the next cloud or host batch without a restart.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Runs the per-host transporter tasks when the host thread count setting allows more than one
     * at a time.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Entry point of one refresh. It takes the lock, sends the started event, runs doRefresh and
     * sends the updated event; on failure it logs the error, sends the failed event if one was
     * started, updates the item's failure state and rethrows wrapped as
     * VmeDiscoveryServiceException. The lock is released in every path.
     */
    public void run(RefreshDiscoveryItemRequest request) throws VmeDiscoveryServiceException {
        VmeDiscoveryItem di = request.getDiscoveryItem();
        // Items assigned elsewhere are left untouched: no lock, no events and no status change.
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            return;
        }
        // Taken before the refresh changes any state, so the events and handleFailure all see
        // whether the item was still pending creation when this call began.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo()
                .setItemType(Lang.get("name.vme.manager"))
                .setName(di.getHost())
                .setTitle(Lang.toKey("name.vme"));
        LockResult lock = null;
        boolean started = false;
        DateTime startDate = null;
        try {
            // The lock is taken before the start time and start event. A lock failure therefore
            // leaves started false and lock null, and no failed event or failure state is produced
            // for it.
            lock = lockExclusively(di, LockOwner.create("VME discovery item refresh"), LockingConstants.LOCK_REASON.REFRESH);
            startDate = DatetimeUtils.getCurrentDatetime();
            Event startEvent = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
            // Set only after the start event is sent, so a failed event is emitted only when a
            // matching started event exists.
            started = true;
            doRefresh(di, startEvent);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(
                    eventInfo, secondsSince(startDate), di, isNew));
        } catch (Throwable t) {
            // A lock that could not be taken, with the request asking to skip in that case, ends
            // the call silently: nothing is logged and nothing is thrown. The finally block still
            // runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            alerter.error(t);
            if (started) {
                alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(
                        eventInfo, secondsSince(startDate), di, isNew));
            }
            // Failure state is written only when this call held the lock. A call that never got
            // the lock does not mark an item that another refresh may be working on.
            if (lock != null) {
                handleFailure(di, isNew, t, request.getPreferredErrorTarget());
            }
            throw new VmeDiscoveryServiceException(t);
        } finally {
            // Runs on success, on failure and on the silent lock-skip return alike; in the last
            // case lock is still null.
            lockService.unlock(lock);
        }
    }

    /**
     * Whole seconds between start and now; Seconds.secondsBetween drops any fraction, so a 2.9
     * second refresh reports 2.
     */
    private int secondsSince(DateTime start) {
        return Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds();
    }

    /**
     * Records a failed refresh on the item. Every step is wrapped in catch-all blocks so that a
     * second failure here cannot replace the original error that run rethrows.
     */
    private void handleFailure(VmeDiscoveryItem di, boolean isNew, Throwable t,
                               AbstractRequest.ERROR_TARGET errorTarget) {
        if (isNew) {
            // Only for an item still pending creation: whatever this pass created is removed, and
            // a removal failure is ignored so the item state below is still written.
            try {
                // Remove any contents created during the discovery.
                removeDiscoveryItemOperation.removeContents(di);
            } catch (Throwable ignored) {
            }
        }
        try {
            // A manager newer than the supported range is not treated as an error to alarm. The
            // item is flagged as awaiting confirmation and falls through to the alert branch, and
            // doRefresh clears the flag on the next successful pass.
            boolean isConfirmToProceed = isAboveSupportedVersion(t);
            if (isConfirmToProceed) {
                vmeDiscoveryItemService.setConfirmToProceed(di, true, CommonConstants.CONFIRM_REASON.NEW_VERSION);
            }
            // Example: an alarm target with an AuthInvalidException raises VmeRefreshFailedAlarm
            // carrying the invalid-login text and marks the item inaccessible; the same failure
            // with a non-alarm target stores that text as the item's alert instead.
            if (errorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, failureAlarm(di, t));
                vmeDiscoveryItemService.setInaccessible(di);
            } else {
                // Non-alarm target, or a version that needs confirmation: the failure is stored as
                // the item's alert instead of raising an alarm.
                vmeDiscoveryItemService.setInaccessibleWithAlert(di,
                        Lang.get(cannotTitleKey(di), Lang.get("name.vme.manager")),
                        describeFailure(di, t));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the failure alarm of a refresh: {@link VmeCannotConnectAlarm} when the manager is
     * unavailable, otherwise {@link VmeRefreshFailedAlarm} carrying the classified reason, or the
     * root cause's description when the failure is not classified.
     */
    private AbstractEvent failureAlarm(VmeDiscoveryItem di, Throwable t) {
        Throwable root = Utils.getRootCause(t);
        String managerName = Lang.get("name.vme.manager");
        // Tested before classifyFailure, so an unavailable manager always yields the connection
        // alarm, even where classifyFailure would have matched an earlier branch for the same
        // error.
        if (VmeUtils.isManagerUnavailable(t)) {
            return new VmeCannotConnectAlarm(di, managerName);
        }
        String reason = classifyFailure(di, t);
        return new VmeRefreshFailedAlarm(di, managerName,
                reason != null ? reason : Utils.getDescription(root));
    }

    /**
     * The failure title key, depending on whether the item is being added, edited or refreshed.
     */
    private String cannotTitleKey(VmeDiscoveryItem di) {
        // Example: an item still pending creation gets the cannot-add title, one with a pending
        // change gets cannot-edit, and any other item gets cannot-refresh.
        VmeStateInfo.CHANGE_STATUS changeStatus = di.getStateInfo().getChangeStatus();
        if (changeStatus.createIsPending()) {
            return "vme.event.di.cannot.add";
        }
        if (changeStatus.changeIsPending()) {
            return "vme.event.di.cannot.edit";
        }
        return "vme.event.di.cannot.refresh";
    }

    /**
     * Renders a refresh failure for the item's failure alert: the classified reason, or else the
     * rendered E63 description.
     */
    private String describeFailure(VmeDiscoveryItem di, Throwable t) {
        String reason = classifyFailure(di, t);
        if (reason != null) {
            return reason;
        }
        // Catch-all: E63 naming the manager and the root cause.
        return new EventError63(di, Lang.get("name.vme.manager"),
                Utils.getDescription(Utils.getRootCause(t))).getDescription();
    }

    /**
     * Classifies a refresh failure into an operator-facing message (unsupported version, version above
     * the supported one, different manager, duplicate manager, insufficient permissions, invalid login
     * or unavailable manager), or null when the error is none of them.
     */
    private String classifyFailure(VmeDiscoveryItem di, Throwable t) {
        // Each branch checks both the thrown error and its root cause, so a wrapped typed
        // exception is classified the same as a direct one. The branch order sets precedence:
        // version problems first, connectivity last.
        Throwable root = Utils.getRootCause(t);
        String managerName = Lang.get("name.vme.manager");
        // The supported range bounds are passed as message arguments, and the above-supported
        // message below uses the same pair of values.
        if (t instanceof VmeWrongVersionException || root instanceof VmeWrongVersionException) {
            String from = "8.0.3";
            String to = "9.0.2";
            return Lang.get("vme.event.di.version.not.supported", from, to);
        } else if (isAboveSupportedVersion(t)) {
            String from = "8.0.3";
            String to = "9.0.2";
            return Lang.get("vme.event.di.version.above.supported", from, to);
        } else if (t instanceof VmeDifferentManagerException || root instanceof VmeDifferentManagerException) {
            return Lang.get("vme.event.di.update.failed.text2", managerName);
        }
        // The duplicate carries the item that already discovers this manager, and EventError64
        // renders a description naming it.
        VmeDuplicateManagerException duplicate = asDuplicate(t, root);
        if (duplicate != null) {
            return new EventError64(di, managerName, duplicate.getExistingItem()).getDescription();
        } else if (t instanceof AccessForbiddenException || root instanceof AccessForbiddenException) {
            return Lang.get("vme.event.di.insufficient.permissions");
        } else if (t instanceof AuthInvalidException || root instanceof AuthInvalidException) {
            return Lang.get("vme.event.di.invalid.login");
        } else if (VmeUtils.isManagerUnavailable(t)) {
            return Lang.get("vme.event.di.cannot.connect", managerName, di.getHost());
        }
        return null;
    }

    /**
     * Identifies a VmeAboveSupportedVersionException, direct or as root cause.
     * @param t
     * @return true if a VmeAboveSupportedVersionException occurred
     */
    private boolean isAboveSupportedVersion(Throwable t) {
        // Delegates to Utils.getRootCause, so an exception nested at any depth counts, not only a
        // direct cause.
        return t instanceof VmeAboveSupportedVersionException ||
                Utils.getRootCause(t) instanceof VmeAboveSupportedVersionException;
    }

    /**
     * Resolves the manager's appliance version; an empty, missing or unreadable version is
     * reported as "unknown".
     */
    private String getApplianceVersion(VmeService service) {
        // Failures are logged but swallowed. The caller then sees "unknown", which the version
        // checks receive, which is stored as the item's version, and which skips the protection
        // alarm check.
        try {
            String version = service.getApplianceVersion();
            return version == null || version.isEmpty() ? "unknown" : version;
        } catch (Throwable t) {
            alerter.error(t);
            return "unknown";
        }
    }

    /**
     * Reads the appliance settings; failures are logged and yield null.
     */
    private ApplianceSettingsDto getApplianceSettingsSafe(VmeService service) {
        // Read only to be written into the manager info log line; null there simply prints as
        // "null".
        try {
            return service.getApplianceSettings();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Same contract as getApplianceSettingsSafe: the license is only logged, and a read failure
     * logs the error and yields null.
     */
    private LicenseDto getLicenseSafe(VmeService service) {
        try {
            return service.getLicense();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Returns the zone's detail, or the list entry dto when the detail read fails or is empty.
     */
    private ZoneDto fetchZoneDetail(VmeRefreshContext context, ZoneDto zone)
            throws VmeDiscoveryServiceException {
        // An unreachable manager is not masked: failIfManagerUnreachable throws first. Any other
        // failure, or a null detail, falls back to the list entry, so the cloud is still
        // discovered from the listing fields.
        try {
            ZoneDto detail = context.getService().getZone(zone.getId());
            return detail == null ? zone : detail;
        } catch (Throwable t) {
            failIfManagerUnreachable(context, t);
            alerter.error(t);
            return zone;
        }
    }

    /**
     * Returns the cluster's detail, or the list entry dto when the detail read fails or is empty.
     */
    private ClusterDto fetchClusterDetail(VmeRefreshContext context, ClusterDto clusterDto)
            throws VmeDiscoveryServiceException {
        // Same fallback as fetchZoneDetail. It is called outside the per-cluster try in
        // discoverCloudSubtree, so an unreachable manager here escapes to discoverTree and then
        // aborts the whole scan.
        try {
            ClusterDto detail = context.getService().getCluster(clusterDto.getId());
            return detail == null ? clusterDto : detail;
        } catch (Throwable t) {
            failIfManagerUnreachable(context, t);
            alerter.error(t);
            return clusterDto;
        }
    }

    /**
     * Checks that the manager is not already discovered by another item (new items) and that it is
     * still the same manager (existing items).
     */
    private void checkUniqueness(VmeDiscoveryItem di, VmeService service) throws Exception {
        // Outcome by case: DUPLICATE_FOUND fails a new item with the existing item attached and
        // fails an existing item as a different manager; NOTHING_FOUND fails only an existing
        // item; every other result passes.
        VmeUniquenessAssessmentResult assessment = uniquenessDetector.assess(service, di);
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        switch (assessment.getResult()) {
            case DUPLICATE_FOUND:
                if (isNew) {
                    throw new VmeDuplicateManagerException(assessment.getExistingItem());
                }
                throw new VmeDifferentManagerException();
            case NOTHING_FOUND:
                if (!isNew) {
                    // Nothing recognized: the refreshed manager is a different one.
                    throw new VmeDifferentManagerException();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the failure when it is - wrapped or direct - a {@link VmeDuplicateManagerException},
     * else null.
     */
    private VmeDuplicateManagerException asDuplicate(Throwable t, Throwable root) {
        // The thrown error is preferred over the root cause when both are duplicates, so the
        // existing item reported is the one from the outermost exception.
        if (t instanceof VmeDuplicateManagerException) {
            return (VmeDuplicateManagerException) t;
        }
        if (root instanceof VmeDuplicateManagerException) {
            return (VmeDuplicateManagerException) root;
        }
        return null;
    }

    private void doRefresh(VmeDiscoveryItem di, Event event) throws Exception {
        // Progress is reported against the started event, so the UI tracks the milestones below on
        // that event.
        ProgressListener pl = getProgressListener(event, di);
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // Checked against the item's host and port before the status is set to UPDATING and before
        // any connection is made. Only the first match is carried in the exception, and
        // classifyFailure renders it through EventError64.
        List<VmeDiscoveryItem> duplicates = vmeDiscoveryItemService.findDuplicates(di.getId(), di.getHost(), di.getPort());
        if (!duplicates.isEmpty()) {
            throw new VmeDuplicateManagerException(duplicates.get(0));
        }
        vmeDiscoveryItemService.setStatus(di, VmeStateInfo.STATUS.UPDATING);
        // One timestamp for the whole pass, shared by every discover call, by the unchanged-guest
        // stamp and by markInventoryItemsOperation, so all records of this pass carry the same
        // value.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        List<VmeSkippedVm> skippedVms = new ArrayList<>();
        int discoveryErrors = 0;
        // try-with-resources closes the connection before the PRUNE and DONE reports and before
        // the item is set discovered. Everything that reads from the manager, including marking
        // and removal, must stay inside this block.
        try (VmeService service = new VmeService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), null)) {
            VmeRefreshContext context = new VmeRefreshContext(di, service, timestamp);
            pl.report(PROGRESS_CONNECTED);
            // Version gate: a manager below the minimum supported version aborts the discovery; one
            // above the maximum aborts only for a new, not yet confirmed item.
            String version = getApplianceVersion(service);
            if (VmeUtils.isBelowMinimumSupportedVersion(version)) {
                throw new VmeWrongVersionException();
            } else if (VmeUtils.isAboveMaximumSupportedVersion(version) && isNew && !Boolean.TRUE.equals(di.getConfirmed())) {
                throw new VmeAboveSupportedVersionException();
            }
            // Reaching this point means the version gate passed, so a pending confirmation from an
            // earlier failed pass is cleared.
            if (Boolean.TRUE.equals(di.getConfirmToProceed())) {
                // Trying to refresh the already confirmed version successfully means the confirmation is no longer needed.
                vmeDiscoveryItemService.setConfirmToProceed(di, false, null);
            }
            // Stored even when it is "unknown", which is what getApplianceVersion returns on a
            // failed or empty read.
            vmeDiscoveryItemService.setVersion(di, version);
            // Appliance settings and license are only logged.
            ApplianceSettingsDto applianceSettings = getApplianceSettingsSafe(service);
            LicenseDto license = getLicenseSafe(service);
            alerter.l7info(Options.prefixedBy(di), "vme.services.discovery.manager",
                    di.getName(), di.getHost(), version,
                    String.valueOf(applianceSettings), String.valueOf(license));
            // Run after the version gate, so an unsupported manager is reported as a version
            // problem rather than as a different or duplicate manager.
            checkUniqueness(di, service);
            // The protection alarm check is skipped when the version could not be read.
            if ( !"unknown".equals(version) ) {
                checkAndDisplayUnSupportedVersionProtectionAlarms(di, di);
            }
            // Per-entity errors from the tree are summed here and later decide, together with the
            // skipped guests, how surfaceSkippedVms acts; they do not fail the refresh.
            discoveryErrors += discoverTree(context, pl.withSpan(PROGRESS_TREE_START, PROGRESS_TREE_END));
            // Returns the ids planned for removal per inventory type. The map is filtered and then
            // removed below, and the ICT run sits between marking and removal.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(di, service, timestamp);
            try {
                // Best-effort: a failing ICT run must not fail the discovery.
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.VME));
            } catch (Throwable t) {
                alerter.error(t);
            }
            filterRemoveListOperation.run(plannedForRemoval);
            // Removal runs only after filtering has reduced the planned set, so anything the
            // filter drops is kept.
            removeNotFoundItemsOperation.run(di, plannedForRemoval);
            // Copied out of the context only on the success path; when the tree walk throws, no
            // skipped-vm surfacing happens for this pass.
            skippedVms.addAll(context.getSkippedVms());
        }
        pl.report(PROGRESS_PRUNE);
        pl.report(PROGRESS_DONE);
        vmeDiscoveryItemService.setDiscovered(di);
        // A successful refresh clears the connection and refresh failure alarms; the skipped-vm alarm
        // is handled by surfaceSkippedVms.
        alerter.clearAlarmsForItem(di, VmeCannotConnectAlarm.class, VmeRefreshFailedAlarm.class);
        // scanSkipped is always false from doRefresh, so with no skipped guests and no errors the
        // skipped-vm alarm is cleared.
        surfaceSkippedVms(di, skippedVms, discoveryErrors, false);
    }

    /**
     * Surfaces the skipped guests of a scan as one alarm per item and sets the item to WARNING on a
     * finding; clears the alarm after a clean scan. Failures here never break the refresh.
     */
    private void surfaceSkippedVms(VmeDiscoveryItem di, List<VmeSkippedVm> skipped, int errors, boolean scanSkipped) {
        // Trace: no skipped guests, 2 errors and an alarm still raised give RESTORE_WARNING; no
        // skipped guests and 0 errors give CLEAR; any skipped guest gives RAISE. Whatever the
        // action, a failure is swallowed so the refresh result stands.
        try {
            SkipSurfacingAction action = classifySkipSurfacing(
                    !skipped.isEmpty(), errors, scanSkipped, () -> hasSkippedVmAlarm(di));
            switch (action) {
                case CLEAR:
                    alerter.clearAlarmsForItem(di, VmeVmSkippedAlarm.class);
                    break;
                case RESTORE_WARNING:
                    // No finding this pass, but a prior alarm is still raised - restore the WARNING state.
                    vmeDiscoveryItemService.setState(di, Stateful.STATE.WARNING);
                    break;
                case NOTHING:
                    break;
                case RAISE:
                    // The previous alarm is cleared before the new one is raised, so one item
                    // carries at most one current skipped-vm alarm listing this pass's guests.
                    alerter.clearAlarmsForItem(di, VmeVmSkippedAlarm.class);
                    VmeVmSkippedAlarm alarm = new VmeVmSkippedAlarm(di, skipped);
                    // The alarm class fixes its severity in a constant, and that constant alone
                    // selects between an error and a warning alarm.
                    if (VmeVmSkippedAlarm.SEVERITY_LEVEL == PlatformEventConstants.SEVERITY.ERROR) {
                        alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                    } else {
                        alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, alarm);
                    }
                    vmeDiscoveryItemService.setState(di, Stateful.STATE.WARNING);
                    break;
                default:
                    alerter.l7warn("vme.services.discovery.skip.surfacing.no.handler", di.getName());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Package-visible so classifySkipSurfacing can be exercised without an alerter.
     */
    enum SkipSurfacingAction { CLEAR, RESTORE_WARNING, NOTHING, RAISE }

    /**
     * Decides how the skipped-vm finding is surfaced:
     * <ul>
     *   <li>any skipped guest - {@link SkipSurfacingAction#RAISE};</li>
     *   <li>no errors and the scan was not skipped - {@link SkipSurfacingAction#CLEAR};</li>
     *   <li>otherwise {@link SkipSurfacingAction#RESTORE_WARNING} when an alarm is still raised,
     *       else {@link SkipSurfacingAction#NOTHING}.</li>
     * </ul>
     *
     * @param persistingFinding {@code true} iff {@link #hasSkippedVmAlarm} - lazy
     */
    static SkipSurfacingAction classifySkipSurfacing(boolean skipped, int errors, boolean scanSkipped,
                                                     BooleanSupplier persistingFinding) {
        // The supplier is evaluated only on the last line, so the alarm lookup in
        // hasSkippedVmAlarm runs only when there is no new finding and the scan was not clean.
        if (skipped) {
            return SkipSurfacingAction.RAISE;
        }
        if (errors == 0 && !scanSkipped) {
            return SkipSurfacingAction.CLEAR;
        }
        return persistingFinding.getAsBoolean() ? SkipSurfacingAction.RESTORE_WARNING : SkipSurfacingAction.NOTHING;
    }

    /**
     * A guest without a nested {@code instance} reference cannot be matched to an instance.
     */
    static boolean namesNoInstance(ServerDto guest) {
        // Both an absent instance and an instance without id count, because the id is the grouping
        // key.
        return guest.getInstance() == null || guest.getInstance().getId() == null;
    }

    /**
     * Groups the guests by nested {@code instance.id}. Guests without an instance reference are
     * warned about and recorded as skipped. Returns the number of skipped entries counted as errors.
     */
    static int groupGuestsByInstance(Collection<ServerDto> guests, VmeRefreshContext context,
                                     Consumer<String> warn, Map<Long, List<ServerDto>> grouped) {
        // The error count is the sum of what recordSkippedVm returns, not the number of guests
        // warned about. Grouping follows the iteration order of guests, and the caller passes a
        // LinkedHashMap so instance groups keep listing order.
        int errors = 0;
        for (ServerDto guest : guests) {
            if (namesNoInstance(guest)) {
                warn.accept(guest.getName());
                errors += context.recordSkippedVm(guest.getName(), null,
                        VmeSkipReason.NO_INSTANCE_REFERENCE);
                continue;
            }
            // Guests sharing an instance id fall into one list; a list longer than one is treated
            // as a multi-node instance by discoverGuestGroups.
            grouped.computeIfAbsent(guest.getInstance().getId(), k -> new ArrayList<>()).add(guest);
        }
        return errors;
    }

    private boolean hasSkippedVmAlarm(VmeDiscoveryItem di) {
        try {
            // The alarm is looked up by the item's inventory type uuid and id; dismissed alarms do
            // not count.
            Long typeUuid = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
            return alerter.existNotDismissed(typeUuid, di.getId(), VmeVmSkippedAlarm.class);
        } catch (Throwable t) {
            // On a lookup failure assume the alarm exists, so it is not cleared by mistake.
            return true;
        }
    }

    /**
     * Discovers the groups and the clouds of the manager. Per-cloud failures are counted and
     * alarmed; only an unreachable manager aborts the scan.
     *
     * @return the number of errors recorded
     * @throws Exception for a listing failure or an unreachable manager
     */
    private int discoverTree(VmeRefreshContext context, ProgressListener pl) throws Exception {
        // Groups are discovered first but linked to clouds only after the loop, because the links
        // resolve through the cloud-by-zone-id map that the cloud subtrees fill.
        int errors = discoverGroups(context);
        ListZonesResponse zones = context.getService().listZones();
        // A null zone response aborts the refresh. A response whose zone list is null instead ends
        // the tree normally after the alarms are cleared, without linking groups.
        if (zones == null) {
            throw new VmeDiscoveryServiceException(
                    Lang.get("vme.services.discovery.clouds.not.listed", context.getDiscoveryItem().getHost()));
        }
        // Cleared only once the zone listing succeeded, so a pass that cannot list clouds keeps
        // the previous alarms, and alarms raised in the loop below describe this pass alone.
        alerter.clearAlarmsForItem(context.getDiscoveryItem(),
                VmeNodeTransporterFailedAlarm.class, VmeCloudDiscoveryFailedAlarm.class, EventError63.class);
        if (zones.getZones() == null) {
            return errors;
        }
        List<ZoneDto> zoneList = zones.getZones();
        int total = zoneList.size();
        for (int z = 0; z < total; z++) {
            // Example with 3 zones: zone 0 gets 0..33, zone 1 gets 33..66 and zone 2 gets 66..100,
            // by integer division of 100 * z / total.
            ProgressListener cloudPl = pl.withSpan(PROGRESS_DONE * z / total,
                    PROGRESS_DONE * (z + 1) / total);
            try {
                errors += discoverCloudSubtree(context, zoneList.get(z), cloudPl);
            } catch (Throwable t) {
                // An unreachable manager rethrows and abandons the remaining zones and the group
                // linking. Any other error counts once per zone and raises a cloud alarm labelled
                // by cloudLabel.
                failIfManagerUnreachable(context, t);
                errors++;
                alerter.error(t);
                try {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY,
                            new VmeCloudDiscoveryFailedAlarm(
                                    context.getDiscoveryItem(),
                                    cloudLabel(zoneList.get(z)),
                                    boundedReason(t)));
                } catch (Throwable ignored) {
                    // the alert service must never break the scan
                }
            }
            // Each cloud's span is reported as complete even after a failure, so progress keeps
            // moving to the next zone.
            cloudPl.report(100);
        }
        // Runs after every zone has been tried, so clouds from zones that failed partway may still
        // be in the map while zones that failed before their cloud was stored simply add nothing.
        errors += linkGroups(context);
        return errors;
    }

    /**
     * Links each group to its discovered clouds once all clouds exist. Zone references without a
     * discovered cloud are skipped.
     */
    private int linkGroups(VmeRefreshContext context) {
        // Uses the groups stored on the context by discoverGroups. Each failing group counts one
        // error and the others are still linked.
        int errors = 0;
        List<GroupDto> groups = context.getGroups();
        if (groups == null) {
            return 0;
        }
        for (GroupDto group : groups) {
            try {
                Set<VmeCloud> clouds = new HashSet<>();
                if (group.getZones() != null) {
                    for (RefDto zone : group.getZones()) {
                        // A zone whose cloud was never discovered in this pass resolves to null
                        // and is left out, so a group may be linked to an empty set.
                        VmeCloud cloud = context.getCloudsByMorpheusZoneId().get(zone.getId());
                        if (cloud != null) {
                            clouds.add(cloud);
                        }
                    }
                }
                groupService.linkClouds(context.getDiscoveryItem(), group.getId(), clouds);
            } catch (Throwable t) {
                errors++;
                alerter.error(t);
            }
        }
        return errors;
    }

    /**
     * Discovers the groups and stores them on the refresh {@code context} for the cloud linking.
     * Per-group failures are counted and logged.
     *
     * @return the number of errors recorded
     */
    private int discoverGroups(VmeRefreshContext context) throws Exception {
        int errors = 0;
        // A failing group listing is not caught and aborts discoverTree. The list is stored on the
        // context even when null, and linkGroups then links nothing.
        List<GroupDto> groups = context.getService().listGroups().getGroups();
        context.setGroups(groups);
        if (groups != null) {
            for (GroupDto group : groups) {
                try {
                    groupService.discover(context.getDiscoveryItem(), group, context.getTimestamp());
                } catch (Throwable t) {
                    errors++;
                    alerter.error(t);
                }
            }
        }
        return errors;
    }

    /**
     * Resolves the server listing parallelism from {@code system.hpevme.discovery.vm.thread.count},
     * clamped to 1..10; 3 when unset.
     */
    private int listScanParallelism() {
        // Examples: unset gives 3, 0 or a negative value gives 1, 15 gives 10, and 4 stays 4.
        Integer vmThreadCount = settingsService.getIntegerValue("system.hpevme.discovery.vm.thread.count");
        if (vmThreadCount == null) {
            return 3;
        }
        return Math.max(VM_THREAD_COUNT_MIN, Math.min(vmThreadCount, VM_THREAD_COUNT_MAX));
    }

    /**
     * Holds the background server listing for one cloud and cancels it in every outcome. After a
     * successful await the listing has already completed, and cancelling a completed Future has no
     * effect.
     */
    private int discoverCloudSubtree(VmeRefreshContext context, ZoneDto zone, ProgressListener pl) throws Exception {
        ServerScan serverScan = new ServerScan();
        try {
            return discoverCloudSubtree(context, zone, pl, serverScan);
        } finally {
            serverScan.cancel();
        }
    }

    /** Owns the one-thread executor running the per-cloud server listing for the subtree discovery. */
    private static final class ServerScan {
        /**
         * Set by start; await before start would dereference a null future, so start must run
         * first.
         */
        private Future<List<ServerDto>> future;

        void start(VmeService service, Long zoneId, int parallelism) {
            // The executor is shut down right after the submit. The submitted listing still runs,
            // no further task is accepted, and the thread ends when the listing returns.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            future = executor.submit(() -> service.listAllServers(zoneId, parallelism));
            executor.shutdown();
        }

        List<ServerDto> await() throws Exception {
            try {
                return future.get();
            } catch (ExecutionException ex) {
                // Unwraps the listing's own exception so callers see the real cause; a cause that
                // is an Error stays wrapped in the ExecutionException.
                throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
            }
        }

        void cancel() {
            if (future != null) {
                // Interrupts a listing still in progress, for example when the subtree fails
                // before the guests are reached.
                future.cancel(true);
            }
        }
    }

    /**
     * Discovers one cloud and everything under it, returning the error count. The cloud is stored
     * on the context and in the cloud-by-zone-id map before anything below it is discovered,
     * because clusters and networks are attached to context.getCloud().
     */
    private int discoverCloudSubtree(VmeRefreshContext context, ZoneDto zone, ProgressListener pl,
                                     ServerScan serverScan) throws Exception {
        VmeService service = context.getService();
        DateTime timestamp = context.getTimestamp();
        // Read per cloud, so a changed setting applies to the next zone within the same refresh.
        int scanParallelism = listScanParallelism();
        zone = fetchZoneDetail(context, zone);
        context.setCloud(cloudService.discover(context.getDiscoveryItem(), zone, timestamp));
        context.getCloudsByMorpheusZoneId().put(zone.getId(), context.getCloud());
        // The server listing is the most expensive read; it runs in the background while the
        // datastores, networks, clusters and hosts are discovered, and is joined before the guests.
        serverScan.start(service, zone.getId(), scanParallelism);
        // Listed before the clusters, but they are only linked after the hosts exist, since their
        // host mounts are resolved through the host-by-id map.
        context.setDatastores(listDataStores(service, zone.getId()));
        context.setNetworks(listNetworks(service, zone.getId()));
        pl.report(PROGRESS_CLOUD);
        // A failure of one entity is counted and logged, and the scan continues.
        int errors = 0;
        List<VmeCluster> clusters = new ArrayList<>();
        Map<Long, VmeCluster> clustersByMorpheusId = new HashMap<>();
        // A failing cluster listing is not caught here and fails the whole cloud in discoverTree's
        // per-zone handler.
        List<ClusterDto> clusterDtos = service.listClusters(zone.getId()).getClusters();
        if (clusterDtos != null) {
            for (int c = 0; c < clusterDtos.size(); c++) {
                // Outside the per-cluster try, so a detail read that finds the manager unreachable
                // aborts the refresh instead of being counted.
                ClusterDto clusterDto = fetchClusterDetail(context, clusterDtos.get(c));
                try {
                    VmeCluster vmeCluster = clusterService.discover(context.getCloud(), clusterDto, timestamp);
                    clusters.add(vmeCluster);
                    clustersByMorpheusId.put(clusterDto.getId(), vmeCluster);
                } catch (Throwable t) {
                    errors++;
                    alerter.error(t);
                }
                // Example with 4 clusters: after the first the report is 5 + 10 * 1 / 4 = 7, then
                // 10, 12 and 15.
                pl.report(PROGRESS_CLOUD + (PROGRESS_CLUSTERS - PROGRESS_CLOUD) * (c + 1) / clusterDtos.size());
            }
        }
        pl.report(PROGRESS_TREE_START);
        Map<Long, VmeHost> hostsByMorpheusId = new HashMap<>();
        // Only the first host seen per cluster is kept; resolveHost falls back to it when a
        // guest's parent server is unknown and only one cluster has a host.
        Map<Long, VmeHost> hostByClusterId = new HashMap<>();
        // Transporter configuration is deferred until all hosts are discovered; insertion order is kept.
        Map<ServerDto, VmeHost> transporterTargets = new LinkedHashMap<>();
        // Hosts are only discovered when there is at least one cluster to put them in.
        if (!clusters.isEmpty()) {
            // Servers not carrying the hypervisor type prefix are skipped without counting an
            // error.
            for (ServerDto server : service.listHypervisorHosts(zone.getId())) {
                if (!isHypervisorHost(server)) {
                    continue;
                }
                try {
                    // A host with no resolvable cluster counts one error and is neither stored nor
                    // given a transporter.
                    VmeCluster targetCluster = clusterForHost(server, clustersByMorpheusId, clusters);
                    if (targetCluster == null) {
                        errors++;
                        alerter.l7warn("vme.services.discovery.host.no.cluster", server.getName());
                        continue;
                    }
                    VmeHost host = hostService.discover(targetCluster, server, timestamp);
                    hostsByMorpheusId.put(server.getId(), host);
                    // First host per cluster, for the guest host fallback
                    if (server.getServerGroup() != null && server.getServerGroup().getId() != null) {
                        hostByClusterId.putIfAbsent(server.getServerGroup().getId(), host);
                    }
                    // Queued for configureTransporters rather than configured inline, so host
                    // discovery for the cloud completes before any transporter setup starts.
                    transporterTargets.put(server, host);
                } catch (Throwable t) {
                    errors++;
                    alerter.error(t);
                }
            }
        }
        // Runs after all hosts of the cloud are discovered. It throws only when the manager has
        // been lost, which then aborts the refresh through discoverTree.
        configureTransporters(context, transporterTargets, pl);
        pl.report(PROGRESS_HOSTS);
        // Datastores belong to their owning cluster; links to unknown hosts are dropped.
        for (DataStoreDto ds : context.getDatastores()) {
            // Datastores are attached to the cluster named by their reference id. One with no
            // reference or an unknown cluster is skipped without counting an error.
            VmeCluster owner = ds.getRefId() == null ? null : clustersByMorpheusId.get(ds.getRefId());
            if (owner == null) {
                continue;
            }
            // Example: host location ids [11, 12, 99] with only 11 and 12 discovered give a mount
            // set of two hosts; 99 is dropped.
            Set<VmeHost> mounts = ds.hostLocationIds().stream().map(hostsByMorpheusId::get)
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            try {
                storageService.discover(owner, mounts, ds, timestamp);
            } catch (Throwable t) {
                errors++;
                alerter.error(t);
            }
        }
        for (NetworkDto net : context.getNetworks()) {
            Set<VmeHost> mounts = net.hostLocationIds().stream().map(hostsByMorpheusId::get)
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            try {
                networkService.discover(context.getCloud(), mounts, net, timestamp);
            } catch (Throwable t) {
                errors++;
                alerter.error(t);
            }
        }
        VmeCloud cloud = context.getCloud();
        // Guests deduplicated by server id, in listing order.
        Map<Long, ServerDto> guestServersByMorpheusId = new LinkedHashMap<>();
        // Blocks until the background listing finishes. A listing failure is rethrown from here
        // and fails the cloud in discoverTree.
        for (ServerDto server : serverScan.await()) {
            if (isGuestVm(server)) {
                // Deduplicates by server id. With LinkedHashMap a repeated id keeps its first
                // position but takes the last entry's value.
                guestServersByMorpheusId.put(server.getId(), server);
            }
        }
        Map<Long, List<ServerDto>> guestsByInstanceId = new LinkedHashMap<>();
        errors += groupGuestsByInstance(guestServersByMorpheusId.values(), context,
                name -> alerter.l7warn("vme.services.discovery.guest.no.instance", name),
                guestsByInstanceId);
        // All stored guests of the cloud are loaded once, keyed by server id, for the unchanged
        // check.
        Map<Long, VmeVirtualMachine> storedByServerId = virtualMachineService.loadByServerId(cloud.getId());
        List<Long> unchangedServerIds = new ArrayList<>();
        errors += discoverGuestGroups(guestsByInstanceId, hostsByMorpheusId, hostByClusterId,
                storedByServerId, unchangedServerIds, context, cloud, timestamp, pl);
        // Unchanged guests are only stamped as seen.
        if (!unchangedServerIds.isEmpty()) {
            try {
                // Unchanged guests get the pass timestamp in one batch; a failure here is logged
                // but not counted as an error.
                virtualMachineService.stampSeen(cloud.getId(), unchangedServerIds, timestamp);
                alerter.l7info(Options.prefixedBy(context.getDiscoveryItem()),
                        "vme.services.discovery.vm.unchanged",
                        String.valueOf(unchangedServerIds.size()),
                        String.valueOf(guestServersByMorpheusId.size()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        pl.report(PROGRESS_DONE);
        return errors;
    }

    /**
     * Discovers or stamps each guest, group by group. Guests without a host, failing guests and
     * unmatched stored records of multi-node instances are recorded as skipped, and each record
     * adds to the returned error count.
     */
    private int discoverGuestGroups(Map<Long, List<ServerDto>> guestsByInstanceId, Map<Long, VmeHost> hostsByMorpheusId,
                                    Map<Long, VmeHost> hostByClusterId, Map<Long, VmeVirtualMachine> storedByServerId,
                                    List<Long> unchangedServerIds, VmeRefreshContext context,
                                    VmeCloud cloud, DateTime timestamp, ProgressListener pl) {
        int errors = 0;
        int processed = 0;
        for (Map.Entry<Long, List<ServerDto>> entry : guestsByInstanceId.entrySet()) {
            List<ServerDto> guests = entry.getValue();
            // A multi-node instance changes the display name rule and passes false as the discover
            // call's fifth argument; a single guest passes true.
            boolean multiNode = guests.size() > 1;
            for (ServerDto guest : guests) {
                // Per-guest fault isolation: a failing guest is recorded as skipped and the scan continues.
                String vmName = displayNameOf(guest, multiNode);
                try {
                    VmeHost host = resolveHost(guest, hostsByMorpheusId, hostByClusterId);
                    if (host != null) {
                        VmeVirtualMachine stored = storedByServerId.get(guest.getId());
                        // Only a stored record reported unchanged is deferred to the batch stamp;
                        // a missing or changed one is discovered in full.
                        if (stored != null && virtualMachineService.isUnchanged(
                                stored, host, guest, entry.getKey(), vmName)) {
                            unchangedServerIds.add(guest.getId());
                        } else {
                            virtualMachineService.discover(host, guest, vmName, !multiNode, timestamp);
                        }
                    } else {
                        alerter.l7warn("vme.services.discovery.vm.no.host", vmName);
                        errors += context.recordSkippedVm(vmName, entry.getKey(),
                                VmeSkipReason.NO_RESOLVABLE_HOST);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    errors += context.recordSkippedVm(vmName, entry.getKey(),
                            VmeSkipReason.INTERNAL_ERROR);
                }
            }
            // Only for multi-node instances: stored records of the instance with no matching
            // listed guest are reported as skipped.
            if (multiNode) {
                // Stored records of the instance that matched no listed guest.
                for (String unmatched : virtualMachineService.unmatchedRecordNames(cloud, entry.getKey())) {
                    alerter.l7warn("vme.services.discovery.vm.unmatched", unmatched,
                            String.valueOf(entry.getKey()));
                    errors += context.recordSkippedVm(unmatched, entry.getKey(),
                            VmeSkipReason.UNMATCHED_RECORD);
                }
            }
            // Pre-increment counts the current group. Example with 7 groups: after the first, 30 +
            // 70 * 1 / 7 = 40; after the last, 100.
            pl.report(PROGRESS_HOSTS
                    + (PROGRESS_DONE - PROGRESS_HOSTS) * ++processed / guestsByInstanceId.size());
        }
        return errors;
    }

    /**
     * The display name of a guest: in a multi-node group the server name (falling back to the
     * instance name), otherwise the instance name (falling back to the server name).
     */
    private static String displayNameOf(ServerDto guest, boolean multiNode) {
        // Example: server "node-2" with instance "app" gives "node-2" in a multi-node group and
        // "app" otherwise; with no instance the server name is used in both cases.
        String instanceName = guest.getInstance() != null ? guest.getInstance().getName() : null;
        String serverName = guest.getName();
        if (multiNode) {
            return serverName != null ? serverName : instanceName;
        }
        return instanceName != null ? instanceName : serverName;
    }

    /**
     * Configures the transporters of the discovered hosts, as concurrent tasks bounded by
     * "system.hpevme.discovery.host.thread.count" (1..20, default 1 = sequential). A lost manager
     * stops the dispatch and fails the discovery.
     */
    private void configureTransporters(VmeRefreshContext context, Map<ServerDto, VmeHost> transporterTargets,
                                       ProgressListener pl) throws Exception {
        // No hosts means nothing to configure and no manager-lost check.
        if (transporterTargets.isEmpty()) {
            return;
        }
        Integer setting = settingsService.getIntegerValue("system.hpevme.discovery.host.thread.count");
        // Examples: unset gives 1, 0 gives 1, 50 gives 20, and 4 stays 4.
        int hostThreadCount = setting == null ? 1
                : Math.max(HOST_THREAD_COUNT_MIN, Math.min(setting, HOST_THREAD_COUNT_MAX));
        // A single allowed thread or a single target runs inline on this thread. The loop stops
        // before the next host once a task has recorded the manager as lost.
        if (hostThreadCount <= 1 || transporterTargets.size() <= 1) {
            for (Map.Entry<ServerDto, VmeHost> target : transporterTargets.entrySet()) {
                if (context.getManagerLost() != null) {
                    break;
                }
                configureTransporterSafely(context, target.getKey(), target.getValue(), pl);
            }
            // Turns a recorded lost manager into a VmeDiscoveryServiceException, logging the loss
            // first.
            failIfManagerLost(context);
            return;
        }
        // A permit is acquired before each submit, so at most hostThreadCount tasks are queued or running.
        Semaphore hostSemaphore = new Semaphore(hostThreadCount);
        try {
            for (Map.Entry<ServerDto, VmeHost> target : transporterTargets.entrySet()) {
                if (context.getManagerLost() != null) {
                    break;
                }
                // Blocks while hostThreadCount tasks are outstanding. An interrupt here
                // propagates, and the finally block then waits for the tasks already queued.
                hostSemaphore.acquire();
                String taskName = Lang.get("vme.services.discovery.transporter.parallel.task",
                        target.getValue().getName());
                try {
                    // configureTransporterSafely catches every Throwable, so the task ends
                    // normally and the finally block always returns the permit.
                    taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
                        try {
                            configureTransporterSafely(context, target.getKey(), target.getValue(), pl);
                        } finally {
                            hostSemaphore.release();
                        }
                    });
                } catch (RuntimeException ex) {
                    hostSemaphore.release(); // the task was not queued: the permit must not leak
                    throw ex;
                }
            }
        } finally {
            // Wait until all submitted tasks have finished.
            hostSemaphore.acquire(hostThreadCount);
            hostSemaphore.release(hostThreadCount);
        }
        failIfManagerLost(context);
    }

    /**
     * The isolated per-host transporter setup, run under a per-address lock: failures are logged and
     * alarmed, a lock conflict skips the host, and an unreachable manager is recorded on the context.
     */
    private void configureTransporterSafely(VmeRefreshContext context, ServerDto server, VmeHost host,
                                            ProgressListener pl) {
        // Tasks for different hosts can resolve to the same address; the normalized address lock
        // keeps them apart. A host with no address is configured without a lock, and
        // configureTransporter then returns with a warning.
        String lockKey = transporterLockKey(server, host);
        LockResult deployLock = null;
        try {
            if (lockKey != null) {
                try {
                    // Another holder of the address lock means someone is already detecting or
                    // deploying there; the host is skipped with an info log and no alarm.
                    deployLock = lockHostForTransporterDetectionOrDeployment(lockKey);
                } catch (LockServiceException lockDenied) {
                    alerter.l7info(Options.prefixedBy(host),
                            "vme.services.discovery.setup.transporter.skip");
                    return;
                }
            }
            configureTransporter(context.getService(), server, host, context.getDiscoveryItem(), pl);
        } catch (Throwable t) {
            alerter.error(t);
            Throwable cause = Utils.getRootCause(t);
            // A lock conflict raised deeper in the setup is treated like the one above: skipped
            // with an info log, without an alarm.
            if (cause instanceof LockServiceException) {
                alerter.l7info(Options.prefixedBy(host),
                        "vme.services.discovery.setup.transporter.skip");
                return;
            }
            // An unreachable-manager error is recorded on the context when the manager was already
            // marked lost, or when the probe confirms it does not answer. No per-host alarm is
            // raised then, and the dispatch loops stop.
            if (VmeUtils.isManagerUnreachable(t) && (context.getManagerLost() != null || !managerAnswers(context))) {
                context.setManagerLost(t);
                return;
            }
            try {
                // Any other failure raises one node transporter alarm for this host, and the
                // refresh continues with the next host.
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, new VmeNodeTransporterFailedAlarm(
                        context.getDiscoveryItem(), host.getName(), boundedReason(t)));
            } catch (Throwable ignored) {
            }
        } finally {
            if (deployLock != null) {
                lockService.unlock(deployLock);
            }
        }
    }

    /**
     * Brings the host's transporter into a managed universal state. The paths are: an existing
     * transporter for the host (state check only), a registered one on the address (skip, adopt or
     * conflict), deploy and create, import or create with a key, or update an existing instance.
     * Anything created or converted here is undone on failure.
     */
    private void configureTransporter(VmeService service, ServerDto server, VmeHost host, VmeDiscoveryItem di, ProgressListener pl)
            throws Exception {
        TransporterHost transporterHost = null;
        boolean transporterWasCreated = false,
                transporterWasDeployed = false,
                runDeploy = false;
        long serverId = server.getId();
        String address = resolveAddress(server, host);
        // With no hostname, ssh host or server name there is nothing to deploy to; this is a
        // warning, not an error.
        if (StringUtils.isEmpty(address)) {
            alerter.l7warn("vme.services.transporter.deployment.no.address", host.getName());
            return;
        }
        alerter.l7info("vme.services.transporter.deployment.setup", address);
        // A transporter already tied to this host is only kept current: its address is updated
        // when it changed, its state is checked, and nothing else runs.
        transporterHost = vmeTransporterHostService.getTransporterOnVmeHost(host);
        if (transporterHost != null) {
            if (!address.equals(transporterHost.getHost())) {
                updateTransporterAddress(transporterHost, address, host);
            }
            transporterHost = gr.reattach(transporterHost);
            // A transporter that is not OK on a host expected online is an error, unless it is busy.
            if (!Stateful.STATE.OK.equals(transporterHost.getState()) && VmeUtils.isHostExpectedOnline(server)
                    && !isTransporterBusy(transporterHost)) {
                throw new VmeTransporterHostServiceException(
                        Lang.get("vme.services.transporter.node.transporter.inaccessible", address));
            }
            return;
        }
        // Detect the key on the host first (detect only, no injection).
        String hostKey = transporterDeploymentService.detectOrInjectKey(new DetectOrInjectVmeTransporterKeyRequest()
                .setVmeService(service).setServerId(serverId).setHost(address).setDetectOnly(true)
                .setProgressListener(pl)).getKey();
        boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();
        // A new item uses quick detection, and an existing one the full check.
        DetectTransporterOnHostResponse detection = transporterService.detectTransporterOnHost(
                new DetectTransporterOnHostRequest(address, hostKey, null).setQuickDetection(isNewDi));
        // Deployment is wanted only when no transporter answered on the host; RECONCILE may still
        // turn it off below.
        runDeploy = !detection.isPresentOnHost();
        if (detection.isPresentOnHost()) {
            // Important! Get from detection to retrieve the fully loaded instance
            transporterHost = detection.getTransporterHost();
            if (isTransporterBusy(transporterHost)) {
                alerter.l7info(Options.prefixedBy(host), "vme.services.discovery.setup.transporter.skip");
                return;
            }
        } else {
            // 9446 is also the default port that fillDefaultData writes into new transporters.
            TransporterHost registered = transporterHostService.getByHostAndPort(address, 9446);
            if (registered != null) {
                // The verdict comes from classifyRegistered; RECONCILE breaks out and continues to
                // the update path with the registered transporter.
                switch (classifyRegistered(isTransporterBusy(registered),
                        registered.getType(),
                        Boolean.TRUE.equals(registered.getLocal()),
                        Boolean.TRUE.equals(registered.getIsProxyTransporter()),
                        vmeTransporterHostService.isAttachedToAnyHypervisor(registered))) {
                    case SKIP_BUSY:
                        alerter.l7info(Options.prefixedBy(host), "vme.services.transporter.deployment.busy",
                                address, registered.getName());
                        return;
                    case RECONCILE:
                        // An unattached universal transporter is registered on the address: adopt it
                        // as this host's transporter.
                        alerter.l7info(Options.prefixedBy(host), "vme.services.transporter.deployment.reconcile",
                                address, registered.getName());
                        transporterHost = registered;
                        runDeploy = false;
                        break;
                    case CONFLICT:
                    default:
                        if (VmeUtils.isHostExpectedOnline(server)) {
                            // The address is occupied by another registered transporter.
                            throw new VmeTransporterHostServiceException(
                                    Lang.get("vme.services.transporter.deployment.already.registered",
                                            address, registered.getName()));
                        }
                        // A host that is not expected online is only skipped.
                        alerter.l7info(Options.prefixedBy(host), "vme.services.transporter.deployment.busy",
                                address, registered.getName());
                        return;
                }
            }
        }
        // Non-null only after a conversion to universal, which the catch block then reverts if a
        // later step fails.
        TransporterHost.TYPE originalType = null;
        try {
            if (transporterHost != null && !TransporterHost.TYPE.UNIVERSAL.equals(transporterHost.getType()))
            {
                // Handle legacy transporters and malformed instances:
                // change to universal type to manage the transporter in this case.
                // The original type is restored if the configuration fails.
                originalType = transporterHost.getType();
                transporterHost = transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
            }
            // Null with runDeploy false happens only when detection reported a transporter but
            // returned no instance, because RECONCILE always sets the registered one.
            if (transporterHost == null) {
                if (runDeploy) {
                    // case 2 - create new + deploy key
                    alerter.l7info("universal.services.discovery.deploy.transporter", address);
                    AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(host, address);
                    // Marked created right after the add, so a failing deploy or discovery removes
                    // it again in the rollback.
                    transporterHost = universalTransporterService.add(request).getTransporterHost();
                    transporterWasCreated = true;
                    DeployTransporterResponse deployResponse = transporterDeploymentService.deploy(new DeployVmeTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setVmeService(service)
                            .setServerId(serverId)
                            .setProgressListener(pl));
                    transporterWasDeployed = true;
                    // The deploy produces the key, which is stored before discovery so that
                    // discovery can use it.
                    transporterHostService.updateKey(transporterHost, deployResponse.getKeyAsString());
                    // Add command did not inject the key yet, because the transporter did not exist.
                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE)
                            .setInjectKeyIfNotExist(true);
                    transporterService.discover( discoverRequest);
                    transporterHost = gr.reattach(transporterHost);
                    // A freshly deployed but outdated transporter is discovered again with a
                    // forced upgrade, since an outdated one may not reach OK.
                    if (!transporterHost.getState().equals(Stateful.STATE.OK) && transporterHost.isOutdated()) {
                        // Newly deployed may be ERROR if outdated, so it needs to be updated
                        discoverRequest = new DiscoverTransporterRequest()
                                .setTransporterHost(transporterHost)
                                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                        transporterService.injectKeyAndDiscover(discoverRequest);
                        transporterHost = gr.reattach(transporterHost);
                    }
                    // Still not OK after the upgrade: throwing here triggers rollback with
                    // destroy, because the deploy already happened.
                    if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(Lang.get("universal.services.discovery.deploy.transporter.inaccessible"));
                    }
                    return;
                } else {
                    // Looked up again here, separately from the earlier lookup, to decide between
                    // the import message and a plain add.
                    TransporterHost registered = transporterHostService.getByHostAndPort(address, 9446);
                    if (registered != null) {
                        // A busy registered transporter is skipped, never imported.
                        if (isTransporterBusy(registered)) {
                            alerter.l7warn(Options.prefixedBy(host),
                                    "vme.services.transporter.deployment.registered.skip",
                                    address, registered.getName());
                            return;
                        }
                        // case 3 - registered transporter on the address => imported
                        alerter.l7warn(Options.prefixedBy(host),
                                "vme.services.transporter.deployment.registered.import", address, registered.getName());
                    }
                    // case 4 - add transporter with the detected (or injected) key
                    String key = hostKey != null ? hostKey : detectOrInjectKeyOnHost(service, serverId, address, pl);
                    AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(host, address);
                    request.setPreSharedKey(key);
                    transporterHost = universalTransporterService.add(request).getTransporterHost();
                    transporterWasCreated = true;
                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                    transporterService.injectKeyAndDiscover(discoverRequest);
                }
            }
            else {
                // case 1 - update + inject key (if needed)
                UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(
                        transporterHost, address, host);
                transporterHost = universalTransporterService.update(request).getTransporterHost();
                if (hostKey != null) {
                    transporterHostService.updateKey(transporterHost, hostKey);
                }
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(transporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                        .setInjectKeyIfNotExist(hostKey != null);
                transporterService.discover(discoverRequest);
            }
        }
        catch (Throwable t) {
            /*
            Rollback! A transporter created here is removed on failure
            (destroyed only if it was deployed); otherwise a converted
            transporter gets its original type back.
            */
            if (transporterWasCreated) {
                rollback(transporterHost, transporterWasDeployed);
            }
            else if (originalType != null) {
                restoreType(transporterHost, originalType);
            }
            throw t;
        }
    }

    /**
     * Only unreachable-manager errors pass; the loss is logged with a bounded reason and rethrown
     * wrapped, and every other error returns to the caller for local handling.
     */
    private void failIfManagerUnreachable(VmeRefreshContext context, Throwable t) throws VmeDiscoveryServiceException {
        if (!VmeUtils.isManagerUnreachable(t)) {
            return;
        }
        VmeDiscoveryItem di = context.getDiscoveryItem();
        alerter.l7warn(Options.prefixedBy(di), "vme.services.discovery.manager.lost", di.getHost(), boundedReason(t));
        throw new VmeDiscoveryServiceException(t);
    }

    /**
     * Raises the error stored by a host task. failIfManagerUnreachable rechecks it, and only
     * unreachable errors are ever stored by configureTransporterSafely.
     */
    private void failIfManagerLost(VmeRefreshContext context) throws VmeDiscoveryServiceException {
        Throwable lost = context.getManagerLost();
        if (lost != null) {
            failIfManagerUnreachable(context, lost);
        }
    }

    /**
     * Probes the manager by reading its appliance version.
     * @return true while the manager answers or fails for a reason other than being unreachable
     */
    private static boolean managerAnswers(VmeRefreshContext context) {
        // Any answer, or any failure other than unreachable, counts as answering. A single host
        // that cannot reach the manager therefore does not mark the whole manager lost.
        try {
            context.getService().getApplianceVersion();
            return true;
        } catch (Throwable probe) {
            return !VmeUtils.isManagerUnreachable(probe);
        }
    }

    /** Alarm payloads carry a bounded reason. */
    private static String boundedReason(Throwable t) {
        // StringUtils.abbreviate keeps at most 1024 characters, ending a cut text with "...", so a
        // 2000-character cause becomes 1021 characters plus the ellipsis.
        return StringUtils.abbreviate(Utils.getDescription(Utils.getRootCause(t)), MAX_ALARM_REASON_LENGTH);
    }

    /** The cloud reference of the cloud failure alarm: name, else code, else id. */
    private static String cloudLabel(ZoneDto zone) {
        // Example: a blank name with code "z1" gives "z1"; blank name and code fall back to the
        // id, so a null id gives "null".
        if (zone == null) {
            return "";
        }
        if (StringUtils.isNotBlank(zone.getName())) {
            return zone.getName();
        }
        if (StringUtils.isNotBlank(zone.getCode())) {
            return zone.getCode();
        }
        return String.valueOf(zone.getId());
    }

    /**
     * Runs only from the rollback path. The type is reverted only when the exclusive lock is
     * granted and the transporter is still an unattached universal one, so one adopted meanwhile
     * is left alone. Failures are ignored.
     */
    private void restoreType(TransporterHost transporterHost, TransporterHost.TYPE originalType) {
        LockResult lock = null;
        try {
            // The transporter is locked exclusively while its type is converted back.
            lock = lockService.lock(LockRequest.exclusive(transporterHost,
                    LockOwner.create(Lang.get("vme.services.transporter.deployment.lock.owner")),
                    true, true, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER));
            if (lock != null && lock.granted()) {
                if (vmeTransporterHostService.isUnattachedAndOfType(transporterHost, TransporterHost.TYPE.UNIVERSAL)) {
                    transporterHostService.changeType(transporterHost, originalType);
                }
            }
        } catch (Throwable e) { /* ignore */ }
        finally {
            unlockQuietly(lock);
        }
    }

    /**
     * Unlocks only a granted lock and ignores failures, so rollback cleanup never throws.
     */
    private void unlockQuietly(LockResult lock) {
        try {
            if (lock != null && lock.granted()) {
                lockService.unlock(lock);
            }
        } catch (Throwable e) { /* ignore */ }
    }

    /**
     * A transporter is considered busy while it is locked.
     **/
    private boolean isTransporterBusy(TransporterHost transporterHost) {
        // Null counts as not busy.
        return transporterHost != null && lockService.isLocked(transporterHost);
    }

    /**
     * Decides what to do with a transporter already registered on the address: a busy one is
     * skipped, an unattached, non-local, non-proxy universal one is adopted, anything else is a
     * conflict.
     */
    static RegisteredTransporterAction classifyRegistered(boolean locked, TransporterHost.TYPE type,
                                                          boolean local, boolean proxy, boolean attached) {
        // Example: unlocked, universal, not local, not proxy, unattached gives RECONCILE; the same
        // transporter attached to a hypervisor gives CONFLICT; a locked one is SKIP_BUSY whatever
        // its other flags.
        if (locked) {
            return RegisteredTransporterAction.SKIP_BUSY;
        } else if (local || proxy || attached || !TransporterHost.TYPE.UNIVERSAL.equals(type)) {
            return RegisteredTransporterAction.CONFLICT;
        }
        return RegisteredTransporterAction.RECONCILE;
    }

    /** Outcomes of {@link #classifyRegistered}. */
    enum RegisteredTransporterAction { SKIP_BUSY, RECONCILE, CONFLICT }

    /**
     * Detects the transporter key on the host, injecting one when none is found.
     *
     * @return the key
     */
    private String detectOrInjectKeyOnHost(VmeService service, long serverId, String address, ProgressListener pl) throws Exception {
        // Unlike the detect-only call in configureTransporter, this may install a key on the host.
        return transporterDeploymentService.detectOrInjectKey(new DetectOrInjectVmeTransporterKeyRequest()
                .setVmeService(service)
                .setServerId(serverId)
                .setHost(address)
                .setDetectOnly(false)
                .setProgressListener(pl)).getKey();
    }

    /**
     * A new transporter is named after the host and filled with the shared defaults.
     */
    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(VmeHost host, String address) {
        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();
        request.setVmeHost(host);
        request.setHost(address)
                .setName(host.getName());
        fillDefaultData(request);
        return request;
    }

    private void fillDefaultData(AddTransporterRequest request) {
        // Fixed defaults for transporters created during discovery: load factor 2, control port
        // 9446 and data ports 9448 to 10000, modification prevented, not firewalled and not local.
        request.setDescription(transporterDescription())
                .setLoadFactor(2)
                .setAdditionalLoadFactor(0)
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(9446)
                .setDataPortRangeStart(9448)
                .setDataPortRangeEnd(10000);
    }

    private static String transporterDescription() {
        return Lang.get("universal.services.discovery.transporter.injected.description",
                BrandingResolver.getApplicationName());
    }

    /**
     * Keeps the existing name, description, load factors, logging level and ports, but always
     * forces modification prevention on and firewalled and local off, and switches the address to
     * the resolved one.
     */
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest(TransporterHost transporterHost,
                                                                                      String address,
                                                                                      VmeHost host) {
        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();
        request.setVmeHost(host);
        request.setId(transporterHost.getId());
        request.setHost(address)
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
                .setProxyTransporter(Boolean.TRUE.equals(transporterHost.getIsProxyTransporter()));
        preserveDebugLoggingExpiry(request, transporterHost);
        return request;
    }

    /**
     * Keeps the debug logging expiry of the transporter: the stored date and start time are combined
     * into the request's expiry date.
     */
    private static void preserveDebugLoggingExpiry(AddTransporterRequest request, TransporterHost transporterHost) {
        // Example: stored date with start time 13:45:10 gives that date at 13:45:10.000 in the
        // date's own zone; without a start time the stored date is used unchanged. The timezone is
        // copied only when a date exists.
        DateTime expiry = transporterHost.getDisableDebugLoggingDate();
        if (expiry == null) {
            return;
        }
        Time startTime = transporterHost.getDisableDebugLoggingDateStartTime();
        LocalTime start = startTime == null ? null : startTime.toLocalTime();
        request.setDisableDebugLoggingDate(start == null ? expiry
                        : expiry.withTime(start.getHour(), start.getMinute(), start.getSecond(), 0))
                .setDisableDebugLoggingDateTimezone(transporterHost.getDisableDebugLoggingDateTimezone());
    }

    /**
     * Used when the host's address changed: the update is followed by a discovery without upgrade.
     */
    private void updateTransporterAddress(TransporterHost existing, String newAddress, VmeHost host) throws Exception {
        UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(existing, newAddress, host);
        EditTransporterResponse response = universalTransporterService.update(request);
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                .setTransporterHost(response.getTransporterHost())
                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
        transporterService.discover(discoverRequest);
    }

    /**
     * Only the destroy flag differs between a deployed and a merely registered transporter; a
     * removal failure is ignored so the original error reaches the caller.
     */
    private void rollback(TransporterHost transporterHost, boolean destroy) {
        try {
            transporterService.remove(new RemoveTransporterRequest()
                    .setInstance(transporterHost)
                    .setDestroy(destroy)
                    .setDestroyDeployIsPending(false));
        } catch (Throwable e) { /* ignore */ }
    }

    private String resolveAddress(ServerDto server, VmeHost host) {
        if (StringUtils.isNotEmpty(host.getHostname())) {
            return host.getHostname();
        }
        if (server != null && StringUtils.isNotEmpty(server.getSshHost())) {
            return server.getSshHost();
        }
        return server == null ? null : server.getName();
    }

    /**
     * The transporter lock key: the resolved host address, trimmed and lower-cased.
     */
    private String transporterLockKey(ServerDto server, VmeHost host) {
        // Example: "Node1 " gives "node1", so the same address written with different case or
        // spacing shares one lock.
        String address = resolveAddress(server, host);
        return address == null ? null : address.trim().toLowerCase(Locale.ROOT);
    }

    // === Endpoint wrappers ===

    private List<DataStoreDto> listDataStores(VmeService service, Long zoneId) throws Exception {
        // A null zone id returns an empty list without a call; a null list in the response also
        // yields an empty, mutable list.
        if (zoneId == null) {
            return new ArrayList<>();
        }
        ListDataStoresResponse response = service.listDataStores(zoneId);
        return response.getDatastores() != null ? response.getDatastores() : new ArrayList<>();
    }

    private List<NetworkDto> listNetworks(VmeService service, Long zoneId) throws Exception {
        // Unlike listDataStores there is no zone id check; only a null list in the response
        // becomes empty.
        ListNetworksResponse response = service.listNetworks(zoneId);
        return response.getNetworks() != null ? response.getNetworks() : new ArrayList<>();
    }

    // === Discovery filters ===

    /**
     * Hypervisor hosts are identified by the compute server type code prefix.
     */
    private boolean isHypervisorHost(ServerDto server) {
        // Servers without a type or code are never hosts.
        if (server.getComputeServerType() != null && server.getComputeServerType().getCode() != null) {
            return server.getComputeServerType().getCode().toLowerCase(Locale.ROOT)
                    .startsWith(HYPERVISOR_HOST_TYPE_PREFIX);
        }
        return false;
    }

    /**
     * Guests have an id and a compute server type code with the guest prefix.
     */
    private boolean isGuestVm(ServerDto server) {
        // An id is required because guests are deduplicated and stamped by server id.
        if (server.getId() == null || server.getComputeServerType() == null
                || server.getComputeServerType().getCode() == null) {
            return false;
        }
        return server.getComputeServerType().getCode().toLowerCase(Locale.ROOT)
                .startsWith(GUEST_VM_TYPE_PREFIX);
    }

    /**
     * The cluster of the host's {@code serverGroup.id}; falls back to the zone's single cluster when
     * that cluster is not known.
     */
    private VmeCluster clusterForHost(ServerDto server, Map<Long, VmeCluster> clustersByMorpheusId, List<VmeCluster> clusters) {
        // Example: with two clusters, a host naming an unknown cluster gets null and counts an
        // error; with one cluster it is placed there whatever id it names.
        Long clusterId = server.getServerGroup() != null ? server.getServerGroup().getId() : null;
        if (clusterId != null) {
            VmeCluster cluster = clustersByMorpheusId.get(clusterId);
            if (cluster != null) {
                return cluster;
            }
        }
        return clusters.size() == 1 ? clusters.get(0) : null;
    }

    /**
     * The parent server is tried first. The fallback applies only when exactly one cluster has a
     * host; with more the guest stays unresolved and is recorded as skipped.
     */
    private VmeHost resolveHost(ServerDto guest, Map<Long, VmeHost> hostsByMorpheusId, Map<Long, VmeHost> hostByClusterId) {
        if (guest.getParentServer() != null && guest.getParentServer().getId() != null) {
            VmeHost host = hostsByMorpheusId.get(guest.getParentServer().getId());
            if (host != null) {
                return host;
            }
        }
        if (hostByClusterId.size() == 1) {
            return hostByClusterId.values().iterator().next();
        }
        return null;
    }
}
