/*
 * Refreshes one Office 365 discovery item and brings its stored inventory in line with what
 * Microsoft Graph reports for the tenant. run takes an exclusive lock and reports failures that
 * escape doRefresh. doRefresh sets the item's status, waits for auto-granted permissions when
 * needed, and drives discovery, marking, a post-discovery job pass and removal through one
 * ExchangeGraphService. runExchangeDiscovery checks uniqueness and permissions, registers type
 * groups, then discovers mailboxes, OneDrives, Teams and SharePoint sites in that order, splitting
 * the progress span between steps. The parallel steps use a virtual-thread executor with a
 * semaphore sized by the thread-count setting, and rethrow a recorded failure once every task has
 * ended.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.emulation.plugin.office365.discovery.Office365DiscoveryEmulator;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.events.EventError312;
import com.company.product.hypervisors.office365.discovery.core.events.EventError356;
import com.company.product.hypervisors.office365.discovery.core.events.EventError358;
import com.company.product.hypervisors.office365.discovery.core.events.EventError392;
import com.company.product.hypervisors.office365.discovery.core.events.Office365AccessDeniedAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotConnectAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotEditParametersAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365HasNoLicenseAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365InvalidLoginAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365MicrosoftPersonalAccountAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365ThrottlingAlarm;
import com.company.product.hypervisors.office365.discovery.core.exception.DifferentOffice365AccountException;
import com.company.product.hypervisors.office365.discovery.core.exception.DuplicateOffice365AccountException;
import com.company.product.hypervisors.office365.discovery.core.exception.InsufficientPermissionsException;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.MAILBOX_TYPE;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.USER_TYPE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.parse.Office365UniquenessDetector;
import com.company.product.hypervisors.office365.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365GroupService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamChannelRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTypeGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetOneDrivesResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetTeamsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;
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
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Entity;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Identity;
import com.microsoft.graph.models.IdentitySet;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE.GROUP;
import static com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.MAILBOX_TYPE.SHARED;
import static com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.MAILBOX_TYPE.USER;
import static com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.USER_TYPE.MEMBER;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.GROUP_DRIVE;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.GROUP_MAILBOX;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.SHARE_POINT_GROUP;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.TEAM;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.USER_DRIVE;
import static com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup.TYPE.USER_MAILBOX;
import static com.company.product.libs.office365.services.Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS;
import static com.company.product.libs.office365.services.Office365LibraryConstants.ONE_DRIVE_PERMISSIONS;
import static com.company.product.libs.office365.services.Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS;
import static com.company.product.libs.office365.services.Office365LibraryConstants.SHARE_POINT_PERMISSIONS;
import static com.company.product.libs.office365.services.Office365LibraryConstants.TEAM_PERMISSIONS;
import static com.company.product.libs.office365.services.Office365LibraryConstants.USER_MAILBOX_PERMISSIONS;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor;

/**
 * Spring bean registered under an explicit name, so other beans must ask for it by that name. It
 * holds only injected collaborators and constants. Each refresh keeps its state in locals and in
 * objects passed from method to method, so concurrent refreshes of different items share no
 * mutable fields here.
 */
@Component(value = "Office365RefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Used once per successful discovery, in doRefresh, to run the synchronous job pass for the
     * Office 365 hypervisor type. A failure there is logged and does not fail the refresh.
     */
    @Autowired
    private IctService ictService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * Persists user and group mailboxes. A null result from its discover call is logged as a
     * warning and is not treated as an error.
     */
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private Office365GroupService office365GroupService;
    @Autowired
    private OneDriveService oneDriveService;
    @Autowired
    private SharePointService sharePointService;
    @Autowired
    private TeamService teamService;
    @Autowired
    private TeamChannelService teamChannelService;
    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;
    @Autowired
    private Office365UniquenessDetector office365UniquenessDetector;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;
    /**
     * Runs after all discovery steps, using the same Graph service and start timestamp. It returns
     * the map of items planned for removal, which removeInaccessibleItems then filters and acts
     * on.
     */
    @Autowired
    @Qualifier("Office365MarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    @Autowired
    @Qualifier("Office365FilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    @Qualifier("Office365RemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
    /**
     * Used only by handleFailure to clear the contents of an item whose first refresh, the one
     * that would create it, has failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    /**
     * Second logger, used for bulky diagnostic output: per-user license SKU lines, drive dumps in
     * debug mode, and the dump logger handed to the Graph service through LoggerInfo.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;
    /**
     * Source of the thread-count, skip-throttled-items, optimize-discovery-time and
     * allow-duplicates settings read during a refresh. Every boolean read here defaults to false.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    /**
     * Runs each parallel task on its virtual thread under the account captured on the calling
     * thread before the loop starts, so the worker threads act as the account that started the
     * refresh.
     */
    @Autowired
    private RunAsService runAsService;
    /**
     * Stands in for the whole refresh when the product is not in production mode; doRefresh then
     * returns right after calling it.
     */
    @Autowired
    private Office365DiscoveryEmulator office365DiscoveryEmulator;


    /**
     * Upper bound on the total sleep spent polling for permissions. With WAIT_RATE at 5000 ms the
     * loop makes at most 300000 / 5000 = 60 failed checks before giving up. The time each check
     * takes is not counted.
     */
    private static final long MAX_WAIT_TIME = 300000L;  // 5 minutes
    /**
     * Pause between two failed permission checks, added to the waited total after each sleep.
     */
    private static final long WAIT_RATE = 5000L;        // 5 seconds
    /**
     * Extra pause taken once after the permissions first appear, before discovery starts. It is
     * not added to the waited total.
     */
    private static final long WAIT_DELAY = 30000L;      // 30 seconds


    /**
     * Entry point for one refresh request. hasChanges and isNew are read from the request's item
     * before locking, so the alert title reflects the item as submitted. lock stays null when
     * lockExclusively throws, and the catch block uses that to tell a lock failure from a failure
     * during the refresh.
     */
    public void run(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        Office365DiscoveryItem di = request.getDiscoveryItem();
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // Exclusive lock with the REFRESH reason, owned by a localized lock-owner label. It is
            // held for the whole refresh, including the permission wait, which can last minutes.
            lock = lockExclusively(di, LockOwner.create(Lang.get("office365.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            // Reattach only after the lock is held, so the refresh works on the stored item as it
            // is under the lock, not on the copy carried by the request.
            di = gr.reattach(di);
            // doRefresh catches failures inside its own main try, reports them and marks the item
            // INACCESSIBLE, then returns normally. So this catch mostly sees errors from locking,
            // reattaching, the emulator and the event setup done before that try.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock failure is swallowed silently, with no alert and no exception, only when the
            // lock was never taken, the error is a LockServiceException and the request asked to
            // skip on lock failure. Every other failure is reported and rethrown wrapped.
            if (!(lock == null && t instanceof LockServiceException && request.isSkipOnLockFail())) {
                AbstractEvent alarm;
                try {
                    // Generic error event carrying the item type name and the failure description.
                    // It is raised as an alarm, or its description is reused for an alert on the
                    // item.
                    alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
                    // The request decides where the error goes: a discovery alarm, or an alert
                    // attached to the item.
                    if (request.getPreferredErrorTarget().isAlarm()) {
                        alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                    } else {
                        // Title choice: a pending create gives the add title, else pending changes
                        // give the edit title, else the refresh title. For example, isNew false
                        // and hasChanges true picks the cannot-edit title.
                        String title = Lang.get(isNew ? "office365.event.di.cannot.add.title" : hasChanges ? "office365.event.di.cannot.edit.title" : "office365.event.di.cannot.refresh.title");
                        hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                    }
                } catch (Exception e) {
                    // A failure while reporting is only logged, so the original error still
                    // reaches the rethrow below.
                    alerter.error(e);
                }
                // The state is set to INACCESSIBLE only when this call took the lock. A lock
                // failure leaves the item's state alone.
                if (lock != null) {
                    try {
                        office365DiscoveryItemService.setState(di, STATE.INACCESSIBLE, false);
                    } catch (Office365DiscoveryServiceException e) {
                        alerter.error(e);
                    }
                }
                // Rethrows the original throwable wrapped, so callers see an
                // Office365DiscoveryServiceException whatever failed.
                throw new Office365DiscoveryServiceException(t);
            }
        } finally {
            // Runs on every path, including a swallowed lock failure where lock is still null.
            lockService.unlock(lock);
        }
    }

    /**
     * Localized key for the item type name, used in the started, updated and failed events and in
     * the generic and duplicate alarms.
     */
    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.office365.di");
    }

    /**
     * Performs the refresh and owns its status, events and progress. It never rethrows failures
     * from its main try. Instead it logs them, reports progress 0, raises a failed event, runs
     * handleFailure and sets INACCESSIBLE, each guarded so that one failing step does not skip the
     * next.
     */
    private void doRefresh(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Outside production mode the emulator handles the whole refresh and none of the status,
        // event or progress steps below run.
        if (!VersionService.isProductionMode()) {
            office365DiscoveryEmulator.emulateRefresh(di);
            return;
        }
        // startDate is used as the timestamp for every discover request and for
        // markInventoryItemsOperation, and also to measure the refresh duration in seconds.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Read again from the reattached item, which may differ from the value run captured from
        // the request.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(getDiTypeName())
                .setName(di.getName())
                .setTitle(Lang.toKey("name.office365"));
        alerter.l7info(prefixedBy(di), "office365.services.discovery.starting", di.getTenantId(), di.getId());
        // The returned event is passed to getProgressListener, so progress reports are tied to
        // this started event.
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
        ProgressListener pl = getProgressListener(event, di);
        try {
            // The status is set to UPDATING first. The matching state change is OK on success or
            // INACCESSIBLE in the catch below.
            office365DiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            // Certificate details are loaded only for certificate authentication. Otherwise null
            // is passed and the host info carries the client secret.
            CertificateInfo certificateInfo = di.getAuthType().isCertificate() ? Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid()) : null;
            ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(di.getTenantId(), di.getClientId(), di.getClientSecret(), certificateInfo);
            LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
            List<DISCOVERY_SERVICE> discoveryServices = di.getDiscoveryServices();
            // When permissions were granted automatically, Graph may not show them yet. The
            // refresh polls until they appear or the wait runs out, then reattaches the item,
            // since the wait can be long, and clears the flag so later refreshes skip the wait.
            if (di.isPermissionsAutoGranted()) {
                List<String> requiredPermissions = getRequiredMsGraphPermissions(discoveryServices);
                // Returns silently on timeout or interrupt. Discovery then goes on and fails at
                // the permission checks in runExchangeDiscovery if permissions are still missing.
                waitForPermissionsAvailable(exchangeGraphHostInfo, loggerInfo, requiredPermissions);
                di = gr.reattach(di);
                di.setPermissionsAutoGranted(false);
                gr.save(di);
            }
            // Passed into the Graph service for the whole discovery; false when the setting is
            // absent.
            boolean skipThrottledItems = settingsService.getBooleanValue("system.inventory.o365.skip.throttled.items", false);
            Map<HasTypeId, Set<Long>> plannedForRemoval;
            // One Graph service instance is shared by discovery and marking, and
            // try-with-resources closes it before the job pass and removal run.
            try (ExchangeGraphService exchangeService = new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo, skipThrottledItems)) {
                // Discovery gets the first 90% of the overall progress; removal and completion
                // fill the last 10%.
                runExchangeDiscovery(di, discoveryServices, exchangeService, exchangeGraphHostInfo, isNew, startDate, pl.withSpan(0, 90));
                // Runs only if discovery succeeded, so a failed discovery never plans removals.
                plannedForRemoval = markInventoryItemsOperation.run(di, exchangeService, discoveryServices, startDate);
            } catch (Throwable t) {
                throw new Office365DiscoveryServiceException(t);
            }
            try {
                // Runs synchronously after discovery. Its failure is only logged, so removal and
                // the OK state still follow.
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.OFFICE365));
            } catch (Throwable t) {
                alerter.error(t);
            }
            // removeInaccessibleItems swallows its own errors, so a failed removal does not turn a
            // successful refresh into a failure.
            removeInaccessibleItems(di, plannedForRemoval);
            pl.report(100);
            // Keeps the item returned by setState, so the updated event describes the item as
            // saved with state OK.
            di = office365DiscoveryItemService.setState(di, STATE.OK, false);
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // Duration in whole seconds between start and finish, computed with Joda-Time's
            // Seconds.secondsBetween.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));
        } catch (Throwable t) {
            alerter.error(t);
            pl.report(0);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                office365DiscoveryItemService.setState(di, STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Builds the union of Graph permissions the selected services need. The set removes
     * duplicates: for example, EXCHANGE_ONLINE together with EXCHANGE_ONLINE_GROUP adds
     * OPTIONAL_MAILBOX_PERMISSIONS only once. The order of the returned list follows the HashSet
     * and is not fixed. An empty service list gives an empty list.
     */
    private static List<String> getRequiredMsGraphPermissions(List<DISCOVERY_SERVICE> discoveryServices) {
        Set<String> requiredPermissions = new HashSet<>();

        for (DISCOVERY_SERVICE discoveryService : discoveryServices) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                    requiredPermissions.addAll(USER_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                case EXCHANGE_ONLINE_GROUP:
                    requiredPermissions.addAll(GROUP_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                case ONE_DRIVE:
                    requiredPermissions.addAll(ONE_DRIVE_PERMISSIONS);
                    break;
                case SHARE_POINT:
                    requiredPermissions.addAll(SHARE_POINT_PERMISSIONS);
                    break;
                case TEAM:
                    requiredPermissions.addAll(TEAM_PERMISSIONS);
                    break;
                default:
                    // A service with no case here aborts the refresh with
                    // FeatureNotSupportedException before any waiting starts.
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }

        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Polls Graph until the current permission list contains every required permission. For
     * example, if the permissions appear on the third check, the loop sleeps 5 s twice (waited =
     * 10000), then 30 s, then exits. After 60 failed checks waited reaches 300000 and the loop
     * ends without signalling a timeout.
     */
    private void waitForPermissionsAvailable(ExchangeGraphHostInfo exchangeGraphHostInfo,
                                             LoggerInfo loggerInfo,
                                             List<String> permissions) {
        long waited = 0;
        while (waited < MAX_WAIT_TIME) {
            if (!arePermissionsAvailable(exchangeGraphHostInfo, loggerInfo, permissions)) {
                try {
                    Thread.sleep(WAIT_RATE);
                } catch (InterruptedException ex) {
                    alerter.error(ex);
                    Thread.currentThread().interrupt();
                    return;
                }
                waited += WAIT_RATE;
            } else {
                try {
                    Thread.sleep(WAIT_DELAY);
                } catch (InterruptedException ex) {
                    alerter.error(ex);
                    Thread.currentThread().interrupt();
                }
                break;
            }
        }
    }

    /**
     * Opens a short-lived Graph service for each check and closes it afterward. That service gets
     * no skip-throttled flag, unlike the one used for discovery. Any error is logged and counted
     * as "not yet available", so polling continues. An empty required list always passes, because
     * containsAll of an empty list is true.
     */
    private boolean arePermissionsAvailable(ExchangeGraphHostInfo exchangeGraphHostInfo,
                                            LoggerInfo loggerInfo,
                                            List<String> permissions) {
        try (ExchangeGraphService exchangeService = new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo)) {
            List<String> curPermissions = exchangeService.getPermissionList();
            return curPermissions.containsAll(permissions);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }

    /**
     * Runs the discovery steps in a fixed order and wraps any throwable in
     * Office365DiscoveryServiceException. pl covers only the span doRefresh gave it, and each step
     * gets a slice of it through withSpan. Later steps read collections that earlier steps filled,
     * such as the users, the mailbox type map and the group ids.
     */
    private void runExchangeDiscovery(final Office365DiscoveryItem di, final List<DISCOVERY_SERVICE> discoveryServices, final ExchangeGraphService exchangeGraphService, final ExchangeGraphHostInfo exchangeGraphHostInfo,
                                      final boolean isNew, final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        try {
            // This one value sizes every semaphore and every parallel Graph call in the steps
            // below.
            Integer workThreadCount = settingsService.getIntegerValue("system.ms365.discovery.thread.count");

            Instant start = Instant.now();

            // Runs before any Graph call, so a duplicate or mismatched account fails fast.
            // handleFailure maps these exceptions to their own alarms.
            checkUniqueness(di, isNew);

            // An empty permission list means the app has no Graph permissions at all. The check at
            // the capability flags below covers a list that is not empty but grants no service.
            if (CollectionUtils.isEmpty(exchangeGraphService.getPermissionList())) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.all.services"));
            }

            // The explicit username and password token check runs only when both are set and at
            // least one selected service is in the set that needs it. Under certificate
            // authentication the key and certificate go along; otherwise both are null.
            if (!StringUtils.isEmpty(di.getUsername()) && !StringUtils.isEmpty(di.getPassword())
                    && CollectionUtils.containsAny(discoveryServices, DISCOVERY_SERVICE.getExplicitUsernamePasswordCheckServices())) {
                PrivateKey privateKey = null;
                X509Certificate certificate = null;
                if (di.getAuthType().isCertificate()) {
                    CertificateInfo certificateInfo = Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid());
                    Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(), certificateInfo.getPassword());
                    privateKey = certificatePair.getOne();
                    certificate = certificatePair.getTwo();
                }
                exchangeGraphService.checkOAuth2ClientCredentialToken(di.getUsername(), di.getPassword(), di.getTenantId(), di.getClientId(), di.getClientSecret(), privateKey, certificate);
            }

            // Logs the detected permissions as one comma-joined string for diagnosis.
            alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.permissions", String.join(",", exchangeGraphService.getPermissionList()));

            boolean hasUserMailboxPermissions = exchangeGraphService.hasUserMailboxPermissions();
            boolean hasGroupMailboxPermissions = exchangeGraphService.hasGroupMailboxPermissions();
            boolean hasOneDrivePermissions = exchangeGraphService.hasOneDrivePermissions();
            boolean hasSharePointPermissions = exchangeGraphService.hasSharePointPermissions();
            boolean hasTeamPermissions = exchangeGraphService.hasTeamPermissions();

            // These flags record what the item asks to discover, while the has* flags above record
            // what the app may do. Every step below is gated by the allow* flags.
            boolean allowDiscoverUserMailbox = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE);
            boolean allowDiscoverGroupMailbox = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE_GROUP);
            boolean allowDiscoverOneDrive = discoveryServices.contains(DISCOVERY_SERVICE.ONE_DRIVE);
            boolean allowDiscoverSharePoint = discoveryServices.contains(DISCOVERY_SERVICE.SHARE_POINT);
            boolean allowDiscoverTeam = discoveryServices.contains(DISCOVERY_SERVICE.TEAM);

            if (!(hasUserMailboxPermissions || hasOneDrivePermissions || hasSharePointPermissions || hasGroupMailboxPermissions || hasTeamPermissions)) {
                // no permission for all services: throw
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.all.services"));
            }

            // A single selected service that lacks its permissions aborts the whole refresh, even
            // when the other selected services could run.
            if (allowDiscoverUserMailbox && !hasUserMailboxPermissions) {
                // no permission for user mailbox: throw
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.user.mailbox"));
            }

            if (allowDiscoverGroupMailbox && !hasGroupMailboxPermissions) {
                // no permission for group mailbox: throw
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.group.mailbox"));
            }

            if (allowDiscoverOneDrive && !hasOneDrivePermissions) {
                // no permission for onedrive: throw
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.onedrive"));
            }

            if (allowDiscoverSharePoint && !hasSharePointPermissions) {
                // no permission for sharepoint: throw
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.sharepoint"));
            }

            if (allowDiscoverTeam && !hasTeamPermissions) {
                // no permission for teams: throw
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.teams"));
            }

            //List of supported type groups in order of type group discovery.
            List<Office365TypeGroup> office365TypeGroups = new ArrayList<>();

            // Parent group for both mailbox kinds, shared as the parent of the user, other and
            // group mailbox type groups.
            Office365TypeGroup mailBoxTypeGroup;

            // Each parent is added to the list before its children, and discoverTypeGroups
            // processes the list in order.
            if (allowDiscoverUserMailbox || allowDiscoverGroupMailbox) {
                mailBoxTypeGroup = Office365Utils.getMailboxTypeGroup();
                office365TypeGroups.add(mailBoxTypeGroup);
                // User mailbox discovery needs two child groups: discoverUserMailboxes puts SHARED
                // mailboxes into the other-mailbox group and everything else into the user-mailbox
                // group.
                if (allowDiscoverUserMailbox) {
                    Office365TypeGroup userMailBoxTypeGroup = Office365Utils.getUserMailboxTypeGroup().setParentTypeGroup(mailBoxTypeGroup);
                    office365TypeGroups.add(userMailBoxTypeGroup);

                    Office365TypeGroup otherMailBoxTypeGroup = Office365Utils.getOtherMailboxTypeGroup().setParentTypeGroup(mailBoxTypeGroup);
                    office365TypeGroups.add(otherMailBoxTypeGroup);
                }
                if (allowDiscoverGroupMailbox) {
                    Office365TypeGroup groupMailBoxTypeGroup = Office365Utils.getGroupMailboxTypeGroup().setParentTypeGroup(mailBoxTypeGroup);
                    office365TypeGroups.add(groupMailBoxTypeGroup);
                }
            }

            // The child is linked to its parent before either is added, but the parent still goes
            // into the list first.
            if (allowDiscoverOneDrive) {
                Office365TypeGroup oneDriveTypeGroup = Office365Utils.getOneDriveTypeGroup();
                Office365TypeGroup userDriveTypeGroup = Office365Utils.getUserOneDriveTypeGroup().setParentTypeGroup(oneDriveTypeGroup);
                office365TypeGroups.add(oneDriveTypeGroup);
                office365TypeGroups.add(userDriveTypeGroup);
            }

            // Four groups are created: the site parent, then the non-personal, personal and
            // group-site children, added in that order.
            if (allowDiscoverSharePoint) {
                Office365TypeGroup sharePointSiteTypeGroup = Office365Utils.getSharePointSiteTypeGroup();
                Office365TypeGroup sharePointPersonalTypeGroup = Office365Utils.getSharePointPersonalTypeGroup().setParentTypeGroup(sharePointSiteTypeGroup);
                Office365TypeGroup sharePointNonPersonalTypeGroup = Office365Utils.getSharePointNonPersonalTypeGroup().setParentTypeGroup(sharePointSiteTypeGroup);
                Office365TypeGroup sharePointGroupTypeGroup = Office365Utils.getSharePointSiteGroupTypeGroup().setParentTypeGroup(sharePointSiteTypeGroup);
                office365TypeGroups.add(sharePointSiteTypeGroup);
                office365TypeGroups.add(sharePointNonPersonalTypeGroup);
                office365TypeGroups.add(sharePointPersonalTypeGroup);
                office365TypeGroups.add(sharePointGroupTypeGroup);
            }

            // Teams use a single type group with no parent.
            if (allowDiscoverTeam) {
                Office365TypeGroup teamTypeGroup = Office365Utils.getTeamTypeGroup();
                office365TypeGroups.add(teamTypeGroup);
            }

            // This must go first to set up type groups that will be used by items
            discoverTypeGroups(di, office365TypeGroups, timestamp);

            // currentProgress is a percentage of this method's span. Short steps add 5 and long
            // steps add 30, capped at 100. With all five services: 5 after type groups, then user
            // mailboxes 5→35, group mailboxes 35→65, OneDrive 65→95, Teams 95→100, and SharePoint
            // gets empty spans at 100.
            int currentProgress = 0;
            pl.report(currentProgress = increaseProgressShort(currentProgress));

            // Defaults are empty so that later steps see empty collections when the step that
            // would fill them did not run. userCache stays an immutable empty map unless users are
            // fetched.
            List<User> users = new ArrayList<>();
            Map<String, User> userCache = Collections.emptyMap();
            List<User> usersWithMail = new ArrayList<>();
            List<String> licensedUserIds = new ArrayList<>();
            Map<String, String> mailboxTypeMap = new ConcurrentHashMap<>();
            List<String> ignoreLicenceCountingUsers = new ArrayList<>();
            List<Group> groups = new ArrayList<>();
            List<String> groupIds = new ArrayList<>();

            // Users are fetched only for the services that need them. Teams alone leave users and
            // userCache empty, so discoverTeams then gets an empty user cache.
            if (allowDiscoverUserMailbox || allowDiscoverOneDrive || allowDiscoverSharePoint) {
                users = exchangeGraphService.getUsers().getUsers();
                // Users without an id are left out of the cache; Teams discovery uses it to look
                // up members by id.
                userCache =
                        users
                                .stream()
                                .filter(u -> u.getId() != null)
                                .collect(Collectors.toMap(Entity::getId, u -> u, (a, b) -> a)); // keep first user on duplicate ids
                // Only users with a mail address feed the mailbox type lookup, user mailbox
                // discovery and the licensed-user list.
                usersWithMail = users.stream().filter(u -> u.getMail() != null).collect(Collectors.toList());

                alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.users", users.size());

                // A failed mailbox type lookup is only a warning. The map stays empty, so
                // licensedUserIds below ends up empty and every user mailbox is discovered with a
                // type read from a missing entry.
                try {
                    mailboxTypeMap.putAll(getMailboxTypeMap(usersWithMail, exchangeGraphService, workThreadCount));
                } catch (Exception ex) {
                    alerter.l7warn(prefixedBy(di), "office365.services.discovery.cannot.get.user.type");
                    alerter.error(ex);
                }

                // The ignore list is computed only when OneDrive or SharePoint will use it.
                if (allowDiscoverOneDrive || allowDiscoverSharePoint) {
                    // users excluded from license counting for OneDrive and SharePoint
                    ignoreLicenceCountingUsers = getIgnoreLicenseCountingUsers(users);
                    alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.users.ignore.license.counting", String.join(",", ignoreLicenceCountingUsers));
                }

                Map<String, String> finalMailboxTypeMap = mailboxTypeMap;
                // A user counts as licensed here only if all four hold: user type MEMBER, a
                // license, an entry in the mailbox type map, and mailbox type USER. For example, a
                // licensed member whose mailbox type is SHARED is left out.
                licensedUserIds = usersWithMail
                        .stream()
                        .filter(user -> MEMBER.equals(USER_TYPE.fromValue(user.getUserType()))
                                && Office365Utils.hasLicense(user)
                                && finalMailboxTypeMap.containsKey(user.getId())
                                && USER.equals(MAILBOX_TYPE.fromValue(finalMailboxTypeMap.get(user.getId()))))
                        .map(user -> user.getId())
                        .collect(Collectors.toList());
            }

            // Mailbox and OneDrive steps run one after another in this block, each taking the next
            // 30-point slice of progress.
            if (allowDiscoverUserMailbox || allowDiscoverGroupMailbox || allowDiscoverOneDrive) {
                if (allowDiscoverUserMailbox) {
                    // Java evaluates the arguments left to right, so withSpan gets the old value
                    // first and then the new one, which is assigned. With currentProgress at 5,
                    // the span is (5, 35) and currentProgress becomes 35.
                    discoverUserMailboxes(di, usersWithMail, mailboxTypeMap, timestamp, pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)), workThreadCount);
                } else {
                    // The same skip message is logged for skipped user mailboxes and for skipped
                    // group mailboxes.
                    alerter.l7info(prefixedBy(di), "office365.services.discovery.exchange.skip");
                }

                if (allowDiscoverGroupMailbox) {
                    // Groups fetched here are reused by SharePoint discovery, which fetches them
                    // again only when both lists are empty.
                    groups = exchangeGraphService.getGroups().getGroups();
                    alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.groups", groups.size());
                    groupIds = groups
                            .stream()
                            .filter(group -> !StringUtils.isEmpty(group.getId()))
                            .map(group -> group.getId())
                            .collect(Collectors.toList());
                    discoverGroupMailboxes(di, groups, timestamp, pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)), workThreadCount);
                } else {
                    alerter.l7info(prefixedBy(di), "office365.services.discovery.exchange.skip");
                }

                if (allowDiscoverOneDrive) {

                    // OneDrive uses every fetched user, not only those with mail. It keeps members
                    // with a license and does not need a mailbox type entry, so it can include
                    // users that licensedUserIds leaves out.
                    List<String> licensedUserIdsForOneDrive = users
                            .stream()
                            .filter(user -> MEMBER.equals(USER_TYPE.fromValue(user.getUserType()))
                                    && Office365Utils.hasLicense(user))
                            .map(user -> user.getId())
                            .collect(Collectors.toList());

                    // Throws if any per-user drive fetch failed, after all fetches have finished.
                    // Drives found invalid are dropped without an error.
                    GetOneDrivesResponse getUserOneDrivesResponse = getOneDrives(di, exchangeGraphService, licensedUserIdsForOneDrive, workThreadCount);
                    List<Drive> userOneDrives = getUserOneDrivesResponse.getDrives();

                    alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.onedrives", userOneDrives.size());
                    discoverUserOneDrives(exchangeGraphService, di, userOneDrives, ignoreLicenceCountingUsers, timestamp, pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
                } else {
                    alerter.l7info(prefixedBy(di), "office365.services.discovery.onedrive.skip");
                }

            }

            // Teams are timed apart from the rest, and the duration is logged as whole minutes and
            // milliseconds.
            if (allowDiscoverTeam) {
                Instant localStartTime = Instant.now();
                GetTeamsResponse teamResponse = exchangeGraphService.getTeams(workThreadCount);
                alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.teams", teamResponse.getTotal(), workThreadCount);
                // With zero teams the discovery call is skipped and currentProgress is not
                // advanced, so SharePoint gets that progress room instead.
                if (teamResponse.getTotal() != 0) {
                    discoverTeams(di, exchangeGraphService, teamResponse, mailboxTypeMap, userCache, timestamp, pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)), workThreadCount);
                }
                Instant localEndTime = Instant.now();
                Duration interval = Duration.between(localStartTime, localEndTime);
                // Formatted as minutes/millis with minutes truncated; for example, 150000 ms is
                // logged as "2/150000".
                alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.duration", "Teams", interval.toMinutes() + "/" + interval.toMillis());
            } else {
                alerter.l7info(prefixedBy(di), "office365.services.discovery.teams.skip");
            }

            if (allowDiscoverSharePoint) {
                Instant localStartTime = Instant.now();
                // Site listing takes the item's username and password, the mailbox-based
                // licensedUserIds and the host info. A short progress step follows once the sites
                // are fetched.
                GetSharePointsResponse getSharePointsResponse = exchangeGraphService.getSharePointSites(di.getUsername(), di.getPassword(), licensedUserIds, exchangeGraphHostInfo, workThreadCount);
                pl.report(currentProgress = increaseProgressShort(currentProgress));
                alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.sites", getSharePointsResponse.getSites().size(), workThreadCount);
                // Groups are fetched here only if the group mailbox step did not already fill
                // either list. A tenant with no groups also leaves both lists empty, so the fetch
                // repeats.
                if (groups.isEmpty() && groupIds.isEmpty()) {
                    groups = exchangeGraphService.getGroups().getGroups();
                    alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.groups", groups.size());
                    groupIds = groups
                            .stream()
                            .filter(group -> !StringUtils.isEmpty(group.getId()))
                            .map(group -> group.getId())
                            .collect(Collectors.toList());
                }
                // A copy, so licensedUserIds itself stays unchanged. For example, licensed [a, b,
                // c] minus ignored [b] passes [a, c] to site discovery.
                List<String> allLicenceCountingUsers = new ArrayList<>(licensedUserIds);
                allLicenceCountingUsers.removeAll(ignoreLicenceCountingUsers); // removing users excluded from license counting
                discoverSharePoints(di, getSharePointsResponse, exchangeGraphService, timestamp, pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)), allLicenceCountingUsers, mailboxTypeMap, groupIds, workThreadCount);

                Instant localEndTime = Instant.now();
                Duration interval = Duration.between(localStartTime, localEndTime);
                alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.duration", "SharePoint", interval.toMinutes() + "/" + interval.toMillis());
            } else {
                alerter.l7info(prefixedBy(di), "office365.services.discovery.sharepoint.skip");
            }
            // Reports the end of this method's span, which doRefresh mapped to 90% of the whole
            // refresh.
            pl.report(100);
            Instant end = Instant.now();
            Duration interval = Duration.between(start, end);
            alerter.l7info(prefixedBy(di), "office365.services.discovery.detected.duration", "Inventory", interval.toMinutes() + "/" + interval.toMillis());
        } catch (Throwable t) {
            // Every failure, including a denied permission, reaches doRefresh as one wrapped
            // exception, and handleFailure there unwraps the root cause again.
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Fetches one drives for the given user ids via getOneDrive, also filtering out incorrect drives.
     */
    private GetOneDrivesResponse getOneDrives(
            final Office365DiscoveryItem di,
            final ExchangeGraphService exchangeGraphService,
            List<String> userIds, int parallelism) throws ExchangeGraphServiceException {
        // Returns right away for an empty list, so no executor is created.
        if (userIds.isEmpty()) {
            return new GetOneDrivesResponse(new ArrayList<>());
        }

        // Many virtual threads add to this list at the same time, so it must be synchronized; it
        // is copied into a plain list on return.
        List<Drive> drives = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the lambdas record a failure. Only the root cause of the first
        // failure is kept, under a lock on the array.
        Throwable[] firstFoundException = new Throwable[]{null};

        // The loop takes a permit before each submit, so at most parallelism fetches run at once
        // and the loop blocks while all permits are held.
        Semaphore gate = new Semaphore(parallelism);
        // Closing the executor at the end of the try waits for every submitted task to finish, so
        // the result checks below see the final state.
        try (ExecutorService exec = newVirtualThreadPerTaskExecutor()) {
            // Captured once on the calling thread and passed to runAs, so every task runs as that
            // same account.
            BasicAccountInfo account = BasicAccountInfo.create();

            for (String userId : userIds) {
                gate.acquire();

                exec.submit(() -> {
                    try {
                        runAsService.runAs(() -> {
                                    var drive = exchangeGraphService.getOneDrive(userId);
                                    if (drive != null && isDriveValid(di, drive, userId)) {
                                        drives.add(drive);
                                    }
                                },
                                account);
                    } catch (Exception ex) {
                        alerter.error(ex);
                        synchronized (firstFoundException) {
                            if (firstFoundException[0] == null) {
                                firstFoundException[0] = Utils.getRootCause(ex);
                            }
                        }
                    } finally {
                        // Releasing in finally returns the permit even when a fetch fails;
                        // otherwise the loop would block for good once every permit was lost.
                        gate.release();
                    }
                });
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExchangeGraphServiceException(e);
        }

        if (firstFoundException[0] != null) {
            throw new ExchangeGraphServiceException(firstFoundException[0]);
        }

        // Copies into a plain list, so the response holds no synchronized wrapper.
        return new GetOneDrivesResponse(new ArrayList<>(drives));
    }

    /**
     * Rejects drives whose owner has no user id.
     */
    private boolean isDriveValid(final Office365DiscoveryItem di, Drive drive, String userId) {
        // A missing owner or owner user is replaced with an empty object, so a drive without them
        // falls into the missing-id branch instead of throwing.
        IdentitySet owner = Objects.requireNonNullElseGet(drive.getOwner(), IdentitySet::new);
        Identity user = Objects.requireNonNullElseGet(owner.getUser(), Identity::new);

        if (user.getId() == null) {
            alerter.l7warn(prefixedBy(di), "office365.services.discovery.onedrive.incorrect", userId);
            // The full drive is dumped to the dump logger only in debug mode.
            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(drive), ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance()));
            }
            return false;
        }

        return true;
    }

    /**
     * Short progress step of 5 points, capped at 100; for example, 97 gives 100.
     */
    private static int increaseProgressShort(int currentProgress) {
        return Math.min(currentProgress + 5, 100);
    }

    /**
     * Long progress step of 30 points, capped at 100; for example, 95 gives 100.
     */
    private static int increaseProgressLong(int currentProgress) {
        return Math.min(currentProgress + 30, 100);
    }

    /**
     * Registers each type group in list order, one at a time. The first failure stops the
     * remaining groups and is wrapped.
     */
    private void discoverTypeGroups(final Office365DiscoveryItem di, final List<Office365TypeGroup> office365TypeGroups, final DateTime timestamp)
            throws Office365DiscoveryServiceException {
        try {
            for (Office365TypeGroup typeGroup : office365TypeGroups) {
                DiscoverTypeGroupRequest typeGroupRequest = new DiscoverTypeGroupRequest(typeGroup, di, timestamp);
                office365TypeGroupService.discover(typeGroupRequest);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Discovers each user mailbox in its own task, bounded by the semaphore. Progress is 100 ×
     * finished count / total, so with 4 mailboxes the reports are 25, 50, 75 and 100, possibly out
     * of order because tasks run concurrently. An empty list submits nothing, so the division
     * never runs.
     */
    private void discoverUserMailboxes(final Office365DiscoveryItem di, final List<User> mailboxes, final Map<String, String> mailboxTypeMap, final DateTime timestamp, final ProgressListener pl, final int parallelism) throws Office365DiscoveryServiceException {
        try {
            int total = mailboxes.size();
            AtomicInteger counter = new AtomicInteger(0);
            // Both type groups are fetched once before the loop and shared by all tasks.
            Office365TypeGroup typeGroupUser = office365TypeGroupService.getByDiscoveryItemAndType(di, USER_MAILBOX);
            Office365TypeGroup typeGroupOther = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.OTHER_MAILBOX);

            Semaphore gate = new Semaphore(parallelism);
            Throwable[] firstException = new Throwable[]{null};

            try (ExecutorService exec = newVirtualThreadPerTaskExecutor()) {
                BasicAccountInfo account = BasicAccountInfo.create();

                for (User physicalMailbox : mailboxes) {
                    gate.acquire();
                    exec.submit(() -> {
                        try {
                            runAsService.runAs(() -> {
                                int p = 100 * counter.incrementAndGet() / total;
                                pl.report(p);
                                String mailboxTypeString = mailboxTypeMap.get(physicalMailbox.getId());
                                // SHARED mailboxes go to the other-mailbox group; every other
                                // type, including one read from a missing map entry, goes to the
                                // user-mailbox group.
                                MAILBOX_TYPE mailboxType = MAILBOX_TYPE.fromValue(mailboxTypeString);
                                DiscoverMailboxRequest mailboxDiscoverRequest = new DiscoverMailboxRequest(physicalMailbox, mailboxType,
                                        mailboxType == SHARED ? typeGroupOther : typeGroupUser, di, timestamp);
                                ExchangeMailbox mailbox = exchangeMailboxService.discover(mailboxDiscoverRequest);
                                // A null result means no mailbox was stored. It is logged as a
                                // warning with the USER owner type and does not fail the step.
                                if (mailbox == null) {
                                    alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.mailbox", physicalMailbox.getDisplayName(), OWNER_TYPE.USER.getValue());
                                }
                            }, account);
                        } catch (Throwable inner) {
                            // Unlike getOneDrives, failures are not logged here. The first
                            // throwable itself is kept as is and rethrown after the executor has
                            // closed.
                            synchronized (firstException) {
                                if (firstException[0] == null) {
                                    firstException[0] = inner;
                                }
                            }
                        } finally {
                            gate.release();
                        }
                    });
                }
            }

            if (firstException[0] != null) {
                throw firstException[0];
            }
        } catch (Throwable t) {
            // The throwable caught here may be an InterruptedException from acquire or from a
            // task, so the interrupt flag is restored before wrapping.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new Office365DiscoveryServiceException(t);
        }

        // pl is this step's sub-span, so 100 means 100% of that span, not of the whole refresh.
        pl.report(100);
    }

    /**
     * Same pattern as discoverUserMailboxes, for group mailboxes with a single GROUP_MAILBOX type
     * group. A null result is warned with the GROUP owner type, and the first task failure is
     * rethrown after all tasks end.
     */
    private void discoverGroupMailboxes(final Office365DiscoveryItem di, final List<Group> mailboxes, final DateTime timestamp, final ProgressListener pl, final int parallelism) throws Office365DiscoveryServiceException {
        try {
            int total = mailboxes.size();
            AtomicInteger counter = new AtomicInteger(0);
            Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, GROUP_MAILBOX);
            Semaphore gate = new Semaphore(parallelism);
            Throwable[] firstException = new Throwable[]{null};

            try (ExecutorService exec = newVirtualThreadPerTaskExecutor()) {
                BasicAccountInfo account = BasicAccountInfo.create();

                for (Group physicalMailbox : mailboxes) {
                    gate.acquire();
                    exec.submit(() -> {
                        try {
                            runAsService.runAs(() -> {
                                int p = 100 * counter.incrementAndGet() / total;
                                pl.report(p);
                                DiscoverGroupMailboxRequest groupMailboxDiscoverRequest = new DiscoverGroupMailboxRequest(physicalMailbox, typeGroup, di, timestamp);
                                ExchangeMailbox mailbox = exchangeMailboxService.discover(groupMailboxDiscoverRequest);
                                if (mailbox == null) {
                                    alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.mailbox", physicalMailbox.getDisplayName(), OWNER_TYPE.GROUP.getValue());
                                }
                            }, account);
                        } catch (Throwable inner) {
                            synchronized (firstException) {
                                if (firstException[0] == null) {
                                    firstException[0] = inner;
                                }
                            }
                        } finally {
                            gate.release();
                        }
                    });
                }
            }

            if (firstException[0] != null) {
                throw firstException[0];
            }
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new Office365DiscoveryServiceException(t);
        }

        pl.report(100);
    }

    private void discoverGroups(final Office365DiscoveryItem di, final List<Group> groups, final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        try {
            int total = groups.size();
            AtomicInteger counter = new AtomicInteger(0);
            for (Group group : groups) {
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                DiscoverGroupRequest discoverGroupRequest = new DiscoverGroupRequest(group, di, timestamp);
                office365GroupService.discover(discoverGroupRequest);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(100);
    }

    /**
     * Discovers the drives one at a time on the calling thread, passing the shared Graph service
     * and the ignore list for license counting. The first failure stops the remaining drives.
     */
    private void discoverUserOneDrives(final ExchangeGraphService exchangeGraphService, final Office365DiscoveryItem di, final List<Drive> oneDrives, final List<String> ignoreLicenceCountingUsers, final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        try {
            int total = oneDrives.size();
            AtomicInteger counter = new AtomicInteger(0);
            Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, USER_DRIVE);
            for (Drive oneDrive : oneDrives) {
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                DiscoverOneDriveRequest discoverOneDriveRequest = new DiscoverOneDriveRequest(oneDrive, typeGroup, di, timestamp, ignoreLicenceCountingUsers);
                oneDriveService.discoverUserOneDrive(exchangeGraphService, discoverOneDriveRequest);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(100);
    }

    private void discoverGroupOneDrives(final Office365DiscoveryItem di, final List<Drive> oneDrives, final List<String> ignoreLicenceCountingUsers, final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        try {
            int total = oneDrives.size();
            AtomicInteger counter = new AtomicInteger(0);
            Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, GROUP_DRIVE);
            for (Drive oneDrive : oneDrives) {
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                DiscoverOneDriveRequest discoverOneDriveRequest = new DiscoverOneDriveRequest(oneDrive, typeGroup, di, timestamp, ignoreLicenceCountingUsers);
                oneDriveService.discoverGroupOneDrive(discoverOneDriveRequest);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(100);
    }

    /**
     * Discovers each root site in its own task, bounded by the semaphore. Group site ids are
     * fetched once up front. A site in that set uses the group type group with owner GROUP; any
     * other site uses the personal or non-personal group with owner USER, decided by
     * SharePointUtils.
     */
    private void discoverSharePoints(final Office365DiscoveryItem di, final GetSharePointsResponse getSharePointsResponse, final ExchangeGraphService exchangeGraphService, final DateTime timestamp, final ProgressListener pl, final List<String> allLicenceCountingUsers, final Map<String, String> mailboxTypeMap, final List<String> groupIds, int siteThreadCount) throws Office365DiscoveryServiceException {
        try {
            boolean optimizeDiscoveryTime = settingsService.getBooleanValue("system.inventory.optimize.discovery.time", false);
            List<Site> rootSites = getSharePointsResponse.getSites();
            List<String> groupSiteIds = exchangeGraphService.getGroupSharePointSiteIds(groupIds, siteThreadCount);
            int total = rootSites.size();
            AtomicInteger counter = new AtomicInteger(0);
            Office365TypeGroup personalTypeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, SHARE_POINT_PERSONAL);
            Office365TypeGroup nonPersonalTypeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, SHARE_POINT_NON_PERSONAL);
            Office365TypeGroup groupTypeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, SHARE_POINT_GROUP);
            AtomicInteger[] failed = new AtomicInteger[]{new AtomicInteger(0)};
            Throwable[] firstFoundException = new Throwable[]{null};

            Semaphore siteDiscoverySemaphore = new Semaphore(siteThreadCount);
            try (ExecutorService siteExecutor = newVirtualThreadPerTaskExecutor()) {
                BasicAccountInfo account = BasicAccountInfo.create();

                for (Site rootSite : rootSites) {
                    siteDiscoverySemaphore.acquire();
                    // The task label is only logged. It uses the web URL when the site has neither
                    // a display name nor a name.
                    String taskName = rootSite.getDisplayName() == null && rootSite.getName() == null ? rootSite.getWebUrl() : rootSite.getName() + " site discovery";
                    alerter.info(taskName);
                    siteExecutor.submit(() -> {
                        try {
                            runAsService.runAs(() -> {
                                int progress = 100 * counter.incrementAndGet() / total;
                                pl.report(progress);
                                DiscoverRootSharePointRequest request;

                                if (groupSiteIds.contains(rootSite.getId())) {
                                    request = new DiscoverRootSharePointRequest(di, groupTypeGroup, rootSite, getSharePointsResponse, exchangeGraphService, timestamp, optimizeDiscoveryTime, allLicenceCountingUsers, GROUP, mailboxTypeMap, null);
                                } else {
                                    request = new DiscoverRootSharePointRequest(di, SharePointUtils.isPersonalSite(rootSite) ? personalTypeGroup : nonPersonalTypeGroup, rootSite, getSharePointsResponse, exchangeGraphService, timestamp, optimizeDiscoveryTime, allLicenceCountingUsers, Office365Constants.OWNER_TYPE.USER, mailboxTypeMap, null);
                                }
                                sharePointService.discoverRootSite(request);
                            }, account);
                        } catch (Throwable t1) {
                            alerter.error(t1);
                            Throwable rootCause = Utils.getRootCause(t1);
                            failed[0].incrementAndGet();
                            synchronized (firstFoundException) {
                                firstFoundException[0] = rootCause;
                            }
                        } finally {
                            siteDiscoverySemaphore.release();
                        }
                    });
                }
            }

            if (firstFoundException[0] != null) {
                throw firstFoundException[0];
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(100);
    }

    /**
     * Discovers each team in its own task, bounded by the semaphore. Null teams are skipped before
     * a permit is taken and do not advance the counter, so per-team progress stays below 100 until
     * the final report. A failure is logged, and the last recorded root cause is rethrown after
     * the executor closes.
     */
    private void discoverTeams(final Office365DiscoveryItem di, final ExchangeGraphService exchangeGraphService, final GetTeamsResponse teamResponse, final Map<String, String> mailboxTypeMap, final Map<String, User> userCache, final DateTime timestamp, final ProgressListener pl, int threads) throws Office365DiscoveryServiceException {
        try {
            List<Team> teams = teamResponse.getTeams();
            int totalItems = teams.size();
            AtomicInteger counter = new AtomicInteger(0);
            Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, TEAM);
            AtomicInteger[] failed = new AtomicInteger[]{new AtomicInteger(0)};
            Throwable[] firstFoundException = new Throwable[]{null};
            Semaphore maxParallelTasksSemaphore = new Semaphore(threads);

            try (ExecutorService teamExecutor = newVirtualThreadPerTaskExecutor()) {
                BasicAccountInfo account = BasicAccountInfo.create();

                for (Team team : teams) {
                    if (team == null) {
                        continue;
                    }

                    maxParallelTasksSemaphore.acquire();
                    // Member lookups get a fifth of the thread count: for example, 12 threads give
                    // 2 lookups per team, while 4 threads give max(1, 0) = 1.
                    teamExecutor.submit(() -> {
                        try {
                            // member lookups of each team get a fifth of the thread count, at least one
                            int memberLookupParallelism = Math.max(1, threads / 5);
                            // The permit taken before submit is released in discoverTeam's finally, not
                            // in this task. Keep that release when changing discoverTeam, or the
                            // loop above will stall once every permit is held.
                            runAsService.runAs(() -> discoverTeam(pl, team, maxParallelTasksSemaphore, totalItems, counter,
                                    exchangeGraphService, mailboxTypeMap, userCache, typeGroup, di, timestamp, memberLookupParallelism), account);
                        } catch (Exception ex) {
                            // The root cause overwrites the recorded one under the array lock, so
                            // the last failure to be recorded wins.
                            alerter.error(ex);
                            Throwable rootCause = Utils.getRootCause(ex);
                            failed[0].incrementAndGet();
                            synchronized (firstFoundException) {
                                firstFoundException[0] = rootCause;
                            }
                        }
                    });
                }
            }

            if (firstFoundException[0] != null) {
                throw firstFoundException[0];
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(100);
    }

    /**
     * Discovers one team, then its channels, one at a time. A null stored team or a team without
     * channels is logged as a warning, and the method returns without error. The first failing
     * channel stops that team's remaining channels and propagates to discoverTeams.
     */
    private void discoverTeam(ProgressListener pl, Team team, Semaphore maxParallelTasksSemaphore, int total,
                              AtomicInteger counter, ExchangeGraphService exchangeGraphService,
                              Map<String, String> mailboxTypeMap, Map<String, User> userCache,
                              Office365TypeGroup typeGroup, Office365DiscoveryItem di, DateTime timestamp, int memberLookupParallelism) throws Exception {
        try {
            int progress = 100 * counter.incrementAndGet() / total;
            pl.report(progress);

            DiscoverTeamRequest discoverTeamRequest =
                    new DiscoverTeamRequest(team, mailboxTypeMap, userCache, typeGroup, di, exchangeGraphService, timestamp, memberLookupParallelism);

            com.company.product.hypervisors.office365.discovery.core.model.Team localTeam =
                    teamService.discover(discoverTeamRequest);

            if (localTeam == null) {
                alerter.l7warn(prefixedBy(di), "office365.services.discovery.no.team", team.getDisplayName());
                return;
            }

            // Channels are fetched by the stored team's guid, not by the Graph team passed in.
            List<Channel> channels = exchangeGraphService.getChannelsOfTeam(localTeam.getGuid());
            if (channels == null || channels.isEmpty()) {
                alerter.l7warn(prefixedBy(di), "office365.services.discovery.team.has.no.channel", localTeam.getName());
                return;
            }

            for (Channel channel : channels) {
                DiscoverTeamChannelRequest discoverTeamChannelRequest = new DiscoverTeamChannelRequest(channel, localTeam, di, exchangeGraphService, timestamp);
                teamChannelService.discover(discoverTeamChannelRequest);
            }
        } finally {
            // Releases the permit that discoverTeams took before submitting this team, on every
            // path, including the early returns.
            maxParallelTasksSemaphore.release();
        }
    }

    /**
     * Classifies the failure in two stages. First the root cause is matched against a chain of
     * checks, and the first match sets one flag. Then an alarm is picked in a separate priority
     * order, with connection errors checked between duplicates and missing licenses. For example,
     * a DuplicateOffice365AccountException sets isDuplicate and gives EventError64 naming the
     * existing item.
     */
    private void handleFailure(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isKeyExpired = false;
        boolean isCertificateExpired = false;
        boolean isCertificateInvalid = false;
        boolean isAccessDenied = false;
        boolean isNotLicensed = false;
        boolean isInvalidLogin = false;
        boolean isEnabledMfa = false;
        boolean isThrottling = false;
        boolean isMicrosoftPersonalAccount = false;
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        Office365DiscoveryItem existingDi = null;
        AbstractEvent alarm;
        Throwable rootCause = Utils.getRootCause(originalException);
        if (Office365Utils.isKeyExpiredException(rootCause)) {
            isKeyExpired = true;
        } else if (Office365Utils.isCertificateExpiredException(rootCause)) {
            isCertificateExpired = true;
        } else if (Office365Utils.isCertificateInvalidException(rootCause)) {
            isCertificateInvalid = true;
        } else if (Office365Utils.isAccessDeniedException(rootCause)
                || Office365Utils.isAccessDeniedSharePointException(rootCause)
                || Office365Utils.isNotConsentedClienIdException(rootCause)) {
            isAccessDenied = true;
        } else if (Office365Utils.isNotLicensedException(rootCause)) {
            isNotLicensed = true;
        } else if (Office365Utils.isEnabledMfaException(rootCause)) {
            isEnabledMfa = true;
        } else if (Office365Utils.isNotAuthorizedException(rootCause)
                || Office365Utils.isNotAuthorizedSharePointException(rootCause)
                || Office365Utils.isInvalidClientSecret(rootCause)) {
            isInvalidLogin = true;
        } else if (rootCause instanceof DuplicateOffice365AccountException) {
            isDuplicate = true;
            existingDi = ((DuplicateOffice365AccountException) rootCause).getExistingDi();
        } else if (rootCause instanceof ExchangeGraphThrottlingException) {
            isThrottling = true;
        } else if (Office365Utils.isMicrosoftPersonalAccountException(rootCause)) {
            isMicrosoftPersonalAccount = true;
        }
        // isDifferent is checked outside the chain and only for items that already exist. For a
        // new item this exception falls through to the generic alarm.
        if (!isNew && rootCause instanceof DifferentOffice365AccountException) {
            isDifferent = true;
        }
        if (isEnabledMfa) {
            alarm = new EventError392(di);
        } else if (isInvalidLogin) {
            alarm = new Office365InvalidLoginAlarm(di);
        } else if (isAccessDenied) {
            alarm = new Office365AccessDeniedAlarm(di);
        } else if (isDifferent) {
            alarm = new Office365CannotEditParametersAlarm(di);
        } else if (isKeyExpired) {
            alarm = new EventError312(di);
        } else if (isCertificateExpired) {
            alarm = new EventError356(di);
        } else if (isCertificateInvalid) {
            alarm = new EventError358(di);
        } else if (isDuplicate) {
            alarm = new EventError64(di, getDiTypeName(), existingDi);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new Office365CannotConnectAlarm(di);
        } else if (isNotLicensed) {
            alarm = new Office365HasNoLicenseAlarm(di);
        } else if (isThrottling) {
            alarm = new Office365ThrottlingAlarm(di);
        } else if (isMicrosoftPersonalAccount) {
            alarm = new Office365MicrosoftPersonalAccountAlarm(di);
        } else {
            alarm = new com.company.product.services.core.event.EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        try {
            // A key-expired failure raises no alarm and attaches no alert, but a new item's
            // contents are still removed.
            if (!isKeyExpired) {
                if (preferredErrorTarget.isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    String title = Lang.get(isNew ? "office365.event.di.cannot.add.title" : hasChanges ? "office365.event.di.cannot.edit.title" : "office365.event.di.cannot.refresh.title");
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            }
            // A new item whose first refresh failed has its contents cleared.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            // Reporting and cleanup errors are only logged, so doRefresh still goes on to set the
            // INACCESSIBLE state.
            alerter.error(e);
        }
    }

    /**
     * Maps the uniqueness result to an outcome. A match passes. Nothing found passes only for a
     * new item and is a DifferentOffice365AccountException otherwise. A duplicate passes only when
     * the allow-duplicated setting is true, else it throws with the existing item. Any other
     * result throws FeatureNotSupportedException.
     */
    private void checkUniqueness(Office365DiscoveryItem di, boolean isNew) throws DifferentOffice365AccountException,
            DuplicateOffice365AccountException, Office365DiscoveryServiceException {
        UniquenessAssessmentResult result = office365UniquenessDetector.isAccountUnique(di);
        switch (result.getResult()) {
            case MATCH_FOUND:
                break;
            case NOTHING_FOUND:
                if (!isNew) {
                    throw new DifferentOffice365AccountException();
                }
                break;
            case DUPLICATE_FOUND:
                boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated", false);
                if (allowDuplicated) {
                    break;
                }
                throw new DuplicateOffice365AccountException(result.getExistingDi());
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Logs the removal map before and after filterRemoveListOperation runs on it, then passes the
     * same map instance to removeNotFoundItemsOperation. Any failure is logged and swallowed, so
     * removal problems never fail the refresh.
     */
    private void removeInaccessibleItems(Office365DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(prefixedBy(di), "office365.services.discovery.removal.dump1", new SerializationUtils.PrettyPrintingMap<>(plannedForRemoval).toString());
            }
            filterRemoveListOperation.run(plannedForRemoval);
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(prefixedBy(di), "office365.services.discovery.removal.dump2", new SerializationUtils.PrettyPrintingMap<>(plannedForRemoval).toString());
            }
            removeNotFoundItemsOperation.run(di, plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Empty input returns a new mutable map and makes no Graph call. Otherwise every user id,
     * unfiltered, is sent to Graph with the given parallelism.
     */
    private Map<String, String> getMailboxTypeMap(List<User> users, final ExchangeGraphService exchangeGraphService, int parallelism) throws ExchangeGraphServiceException, IOException {
        if (users.isEmpty()) {
            return new ConcurrentHashMap<>();
        }
        List<String> userIds = users.stream().map(user -> user.getId()).collect(Collectors.toList());
        return exchangeGraphService.getMailboxTypeMap(userIds, parallelism);
    }

    /**
     * Users without an id are never added to the ignore list but are still logged. Empty input
     * returns an immutable empty list, which callers here only read or pass to removeAll.
     */
    private List<String> getIgnoreLicenseCountingUsers(List<User> users) {
        if (users.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> ignoreLicenceCountingUsers = new ArrayList<>();
        for (User user : users) {
            if (user.getId() != null) {
                if (ExchangeUtils.shouldIgnoreLicenseCounting(user)) {
                    ignoreLicenceCountingUsers.add(user.getId());
                }
            }
            logUserLicenseInfo(user);
        }
        return ignoreLicenceCountingUsers;
    }

    /**
     * Writes one dump-log line for each user, with id, display name, principal name and assigned
     * SKU ids as strings. A null license list is logged as an empty list.
     */
    private void logUserLicenseInfo(User user) {
        List<String> skuIds =
                user.getAssignedLicenses() == null
                ? Collections.emptyList()
                : user.getAssignedLicenses().stream().map(l -> String.valueOf(l.getSkuId())).collect(Collectors.toList());


        alerterDump.l7info(
                "office365.user.license.info",
                user.getId(),
                user.getDisplayName(),
                user.getUserPrincipalName(),
                skuIds
        );
    }
}
