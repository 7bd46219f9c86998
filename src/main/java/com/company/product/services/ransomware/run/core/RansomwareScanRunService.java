/*
 * Runs antivirus scans over backup savepoints and reports how each run ends. runInternal checks
 * the licence and builds an execution config from the request and the stored configuration. It
 * then finds the savepoints to scan, picks and registers a scan server, and hands the list to
 * executeDiskScanProcess. For each savepoint, that method reloads and locks it, gets an agent
 * session, mounts its disks and submits a scan. The scan's completion callback raises alarms,
 * stores the log, closes the mount and releases the lock. A StopCleanupContext is shared between
 * the scan thread and the operation's stop callback, so a stop can end pending scans and close
 * mounts early. The final pass unregisters the scan server once.
 */
package com.company.product.services.ransomware.run.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.services.ransomware.run.RansomwareScanRunException;
import com.company.product.api.services.ransomware.run.RansomwareScanTimeoutException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.integration.ransomwarescan.model.ActivityRansomwareScan;
import com.company.product.services.activity.core.integration.ransomwarescan.service.ActivityRansomwareScanService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.CompletionHandler;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.configuration.core.RansomwareScanConfigurationService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.ransomware.run.RansomwareScanConstants;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.ransomware.run.core.dto.ExtendedSavepointInfo;
import com.company.product.services.ransomware.run.core.dto.RansomwareScanOperation;
import com.company.product.services.ransomware.run.core.dto.ReloadSavepointResponse;
import com.company.product.services.ransomware.run.core.dto.ShortBackupObjectInfo;
import com.company.product.services.ransomware.run.core.events.RansomwareScanCleanPointNotFoundEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanExceedWorkloadEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanFailedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanFinishedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanRunDriveLetterNotFoundEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanRunFailedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanRunInfectedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanRunJobInfectedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanRunWarningEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanRunningEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanSkippedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanStartedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanStoppedEvent;
import com.company.product.services.ransomware.run.core.events.RansomwareScanTaskRejectedEvent;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.ransomware.scanserver.core.NoScanServerAvailableException;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.CreateSavepointRansomwareInfoRequest;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanRequest;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanResponse;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.UnRegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by every concurrent run. Per-run state lives only in StopCleanupContext,
 * RansomwareScanExecutionContext and SavepointScanContext instances. The static monitors below are
 * the only state that separate runs share inside this class.
 */
@Service
@SuppressWarnings("PMD")
public class RansomwareScanRunService {

    /**
     * Single sink for the logs, informational events and alarms raised at every step. Runs reach
     * their users only through this bean, so removing a call here removes that notice entirely.
     */
    @Autowired
    @Qualifier("AlerterRansomwareDetection")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private RansomwareScanConfigurationService ransomwareScanConfigurationService;

    @Autowired
    private ScanServerService scanServerService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private OperationService operationService;

    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;

    @Autowired
    private BackupDiscoveryService backupDiscoveryService;

    @Autowired
    private ActivityRansomwareScanService activityRansomwareScanService;

    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;

    /**
     * Static, so it serialises savepoint discovery across all runs in the JVM. Discovery reads
     * getSavepointIdsInScanningQueue to drop savepoints already queued. Holding this monitor keeps
     * two runs from doing that read and filter at the same time.
     */
    private static final Object GET_SAVEPOINT_TO_SCAN_LIST_LOCK = new Object();
    /**
     * Serialises detectBestScanServer across runs, so only one detection runs at a time. Runs
     * whose server is already known never take this monitor.
     */
    private static final Object DETECT_BEST_SCAN_SERVER_LOCK = new Object();
    /**
     * Guards the plain ArrayList RansomwareScanExecutionContext.locks. Scan callbacks, the
     * re-check path and cleanupLockedSavepoints all add or remove lock containers under this one
     * static monitor.
     */
    private static final Object LOCK = new Object();
    /**
     * Substring searched for in a failed mount log. mountDisks retries an attempt only when this
     * text appears and auto-retry is configured; every other mount failure ends after the first
     * attempt.
     */
    private static final String CAN_NOT_DETECT_DRIVE_LETTER_LOG = "Cannot detect a new unused drive letter";
    /**
     * Created once at class load and recorded as the owner on every savepoint lock that
     * lockSavepoint takes.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create(
            Lang.get("services.ransomware.scan"));

    /**
     * Shared between the run thread and the progress-listener callback added in createOperation,
     * and always accessed under its own monitor in cleanupScanServerResources. The run thread
     * fills it step by step: server id, registration, then response and scan lists. Until the
     * registration is set, cleanup does nothing.
     */
    static class StopCleanupContext {
        /**
         * Holds the same ExecuteDiskScanResponse object as the execution context. Agent and mount
         * session uuids added during the scan therefore become visible to cleanup at once.
         */
        final AtomicReference<ExecuteDiskScanResponse> responseRef = new AtomicReference<>();
        final AtomicReference<ScanServerRegistrationResult> regRef = new AtomicReference<>();
        final AtomicReference<Long> scanServerIdRef = new AtomicReference<>();
        /**
         * Becomes true only at the start of the final pass. Any later call to
         * cleanupScanServerResources then returns at once, so unregistering and closing the agent
         * session happen at most once.
         */
        final AtomicReference<Boolean> cleanupDone = new AtomicReference<>(Boolean.FALSE);
        /**
         * Mount sessions already closed by an earlier pass. openMounts filters them out, so a stop
         * pass followed by the final pass does not close the same session twice.
         */
        final Set<String> closedMountUuids = new HashSet<>();
        final AtomicReference<String> requestUuidRef = new AtomicReference<>();
        final AtomicReference<List<ScanDiskRequest>> scanRequestsRef = new AtomicReference<>();
        final AtomicReference<List<ScanDiskResponse>> scanResponsesRef = new AtomicReference<>();
        String scanSessionUuid;
    }

    /**
     * Resolved settings for one run, filled by prepareScanConfiguration. Which fields are set
     * depends on the trigger type. Scheduled and after-backup runs fill scanMode and the date or
     * status filter. On-demand runs fill scanServerId, and each backup entry carries its own mode.
     */
    static class RansomwareScanExecutionConfig {
        RansomwareScanConfiguration.SCAN_METHOD scanMethod;
        CommonConstants.RANSOMWARE_SCAN_STATUS scanStatus;
        CommonConstants.SCAN_MODE scanMode;
        ScanServer scanServer;
        Long scanServerId;
        DateTime startDate;
        DateTime endDate;
        Integer timeout;
        Integer autoRetryFailedSavepoints;
        Integer retryInterval;
        String scanAfterBackupJobName;
        List<ShortBackupObjectInfo> shortBackupObjectInfoList;
    }

    /**
     * Checked at the start of every runInternal. When it returns false, the run only logs a
     * warning: no operation, event or alarm is produced.
     */
    public boolean isMalwareDetectionLicensed() {
        return licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
    }

    /**
     * True only for a list of two or more entries where at least one non-null entry is in
     * FIND_LAST_NO_THREATS_DETECTED mode. For example, [FIND_LAST] gives false, [FIND_LAST,
     * SCAN_ALL_UNSCANNED] gives true, and null gives false.
     */
    public static boolean isFindLastWithOtherBackups(List<ShortBackupObjectInfo> backupObjects) {
        return backupObjects != null
                && backupObjects.size() > 1
                && backupObjects.stream().anyMatch(info -> info != null
                && CommonConstants.SCAN_MODE.FIND_LAST_NO_THREATS_DETECTED == info.getScanMode());
    }

    /**
     * Throws IllegalArgumentException with a localized message when a find-last entry is mixed
     * with other backups. isFindLastRun later requires every savepoint to be find-last before it
     * takes the synchronous search path.
     */
    public static void assertFindLastScansOneBackup(List<ShortBackupObjectInfo> backupObjects) {
        if (isFindLastWithOtherBackups(backupObjects)) {
            throw new IllegalArgumentException(
                    Lang.get("services.ransomware.scan.run.find.last.single.backup"));
        }
    }

    /**
     * True when any non-null find-last entry has a start or end date. Null lists and null entries
     * are treated as having no period.
     */
    public static boolean isFindLastWithTimePeriod(List<ShortBackupObjectInfo> backupObjects) {
        return backupObjects != null
                && backupObjects.stream().anyMatch(info -> info != null
                && CommonConstants.SCAN_MODE.FIND_LAST_NO_THREATS_DETECTED == info.getScanMode()
                && (info.getStartDate() != null || info.getEndDate() != null));
    }

    /**
     * Rejects find-last entries that carry a date range. getSavepointToScanOnDemandList ignores
     * dates in that mode, so such a range would never take effect.
     */
    public static void assertFindLastHasNoTimePeriod(List<ShortBackupObjectInfo> backupObjects) {
        if (isFindLastWithTimePeriod(backupObjects)) {
            throw new IllegalArgumentException(
                    Lang.get("services.ransomware.scan.run.find.last.time.period.not.supported"));
        }
    }

    /**
     * The list must not be null. A null vid, or a vid that resolves to nothing, passes. Only a vid
     * that resolves to an inventory item that is not a BackupObject throws
     * IllegalArgumentException.
     */
    public void assertScanSourcesAreBackups(List<ShortBackupObjectInfo> backupObjects) {
        for (ShortBackupObjectInfo backupObjectInfo : backupObjects) {
            String vid = backupObjectInfo.getSourceVid();
            Object item = vid == null ? null : InventoryUtils.get(gr, vid);
            if (item != null && !(item instanceof BackupObject)) {
                throw new IllegalArgumentException(
                        Lang.get("services.ransomware.scan.run.source.not.backup", vid));
            }
        }
    }

    /**
     * Returns null both when the vid is null and when it resolves to something that is not a
     * BackupObject. Callers treat either case as "skip this entry".
     */
    private BackupObject backupObjectOrNull(String vid) {
        Object item = vid == null ? null : InventoryUtils.get(gr, vid);
        return item instanceof BackupObject ? (BackupObject) item : null;
    }

    /**
     * Async requests are queued on the task executor under the current account's identity.
     * Otherwise the scan runs on the caller's thread and returns when finished. In both cases
     * runInternal catches every throwable, so the caller never sees scan failures as exceptions.
     */
    public void run(RunRansomwareScanRequest request) {
        if (request.isAsync()) {
            taskExecutorService.queue(
                    Lang.get("services.ransomware.scan.task"),
                    BasicAccountInfo.createCurrent(),
                    factory -> runInternal(request));
        } else {
            runInternal(request);
        }
    }

    /**
     * Drives one whole run. It validates and licenses the run, resolves the config, registers an
     * operation, discovers savepoints, and resolves and registers the scan server. It then
     * executes the scan and turns the result into a state and failed reason. The locals are
     * declared before the try so the finally block can raise the completion event, run the final
     * cleanup pass and unregister the operation on every path after the licence check.
     */
    private void runInternal(RunRansomwareScanRequest request) {
        if (!isMalwareDetectionLicensed()) {
            // Just skip the scan without raising any alarm
            alerter.l7warn("services.ransomware.scan.not.started.not.licensed",
                    request.getScanType());
            return;
        }

        RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType = request.getScanType();
        String requestUuid = request.getUuid();
        // A fresh uuid per run. It names this run's session on the scan server for registration,
        // for per-savepoint start and complete signals, and for the final unregister.
        String scanSessionUuid = UUID.randomUUID().toString();

        // Context to allow external stop listeners to clean up transporter/live mount early
        StopCleanupContext stopCtx = new StopCleanupContext();
        stopCtx.scanSessionUuid = scanSessionUuid;

        RansomwareScanOperation operation = null;
        ExecuteDiskScanResponse response = null;
        ScanServerRegistrationResult scanServerRegistrationResult = null;
        RansomwareScanOperation.STATE state = null;
        Integer scannedSavepointCount = null;
        RansomwareScanLog scanLog = null;
        String backupName = null;
        String repositoryVid = null;
        ExecuteDiskScanResponse.FAILED_REASON failedReason = null;
        Long scanServerId = null;
        // Collects why savepoints were left out: unsupported type or inaccessible from discovery,
        // plus INACCESSIBLE when execution reports SKIPPED. Only the SKIPPED completion event
        // reads it.
        Set<ExtendedSavepointInfo.UnsupportedReason> skipReasons =
                EnumSet.noneOf(ExtendedSavepointInfo.UnsupportedReason.class);

        try {
            alerter.l7info("services.ransomware.scan.run.request.info", requestUuid, request.toString());
            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            // The stored configuration may be null. prepareScanConfiguration rejects that only for
            // scheduled and after-backup triggers; on-demand runs just lose the retry settings.
            RansomwareScanConfiguration config = ransomwareScanConfigurationService.get();
            RansomwareScanExecutionConfig exec = prepareScanConfiguration(request, config, scanType);
            scanServerId = exec.scanServerId;
            // Set this early so that, if registration succeeds later, the final cleanup pass knows
            // which server to unregister from. For scheduled runs the id is still null here and is
            // filled after detection.
            stopCtx.scanServerIdRef.set(scanServerId);

            // createOperation registers the operation and attaches the stop-cleanup callback. If
            // it throws DuplicateOperationException, operation stays null and notifyOnComplete
            // returns without an event.
            operation = createOperation(scanType, exec.scanMode, exec.scanAfterBackupJobName,
                    startTime, exec.shortBackupObjectInfoList, stopCtx);
            String operationUuid = operation.getUuid();
            String activityName = operation.getName();
            // The operation's progress listener also serves as the stop listener for registration,
            // server detection and every scan request built below.
            ProgressListener progressListener = operation.getProgressListener();

            alerter.eventInfo(EventConstants.SOURCE.RANSOMWARE_SCAN,
                    new RansomwareScanStartedEvent(activityName, scanSessionUuid, operationUuid, request));

            // Get list of savepoints to scan
            Pair<List<ExtendedSavepointInfo>, List<ExtendedSavepointInfo>> result =
                    discoverSavepointsToScan(requestUuid, scanType, exec.scanStatus,
                            exec.startDate, exec.endDate, exec.shortBackupObjectInfoList,
                            request.getSavepointIdsCreatedFromJobRun());
            // Left holds the savepoints to scan, newest first within each backup. Right holds skip
            // entries that carry only an unsupported reason and no savepoint.
            List<ExtendedSavepointInfo> savepointToScanList = result.getLeft();
            List<ExtendedSavepointInfo> skipList = result.getRight();
            skipList.forEach(skipped -> skipReasons.add(skipped.getUnsupportedReason()));
            List<Savepoint> savepointList = savepointToScanList.stream()
                    .map(ExtendedSavepointInfo::getSavepoint)
                    .collect(Collectors.toList());
            String scanServerName = getScanServerName(exec.scanServer);
            // The activity is updated before any scanning, so a user can see what will be scanned
            // even if the run fails later. When no server is chosen yet, a localized placeholder
            // name is shown.
            updateRansomwareScanActivity(operationUuid, generateContent(savepointList), scanServerName);

            // Nothing to scan. The run is COMPLETED if nothing was skipped and SKIPPED otherwise.
            // The return still passes through finally, so the completion event fires and the
            // operation is unregistered. Cleanup is a no-op because no registration exists.
            if (savepointToScanList.isEmpty()) {
                state = skipList.isEmpty()
                        ? RansomwareScanOperation.STATE.COMPLETED
                        : RansomwareScanOperation.STATE.SKIPPED;
                scannedSavepointCount = 0;
                alerter.l7info("services.ransomware.scan.savepoint.to.scan.not.found", requestUuid);
                return;
            }

            // These ids are needed only when the best scan server has to be detected from the
            // savepoints themselves.
            List<Long> savepointIds = savepointList.stream()
                    .map(Savepoint::getId)
                    .collect(Collectors.toList());

            // Detect scan server if needed
            if (scanServerId == null) {
                // A scheduled or after-backup run with a server set in the configuration gets that
                // server back without detection. Only when no server is configured does detection
                // run under DETECT_BEST_SCAN_SERVER_LOCK.
                ScanServer scanServer = resolveScanServer(exec.scanServer, savepointIds,
                        progressListener, operationUuid);
                scanServerId = scanServer.getId();
                stopCtx.scanServerIdRef.set(scanServerId);
                scanServerName = getScanServerName(scanServer);
            }

            // If a stop arrives during registration, registerScanServer has already undone a
            // successful registration and rethrows. Otherwise a failed registration comes back as
            // a result with isRegistered false and is handled below.
            scanServerRegistrationResult = registerScanServer(scanServerId, scanSessionUuid,
                    savepointList, progressListener);
            // Stored even when registration failed. cleanupScanServerResources checks isRegistered
            // and does nothing for an unregistered result.
            stopCtx.regRef.set(scanServerRegistrationResult);
            if (!scanServerRegistrationResult.isRegistered) {
                // Only EXCEED_WORKLOAD is recorded here. The thrown exception reaches
                // handleScanException with this reason kept, so the dedicated workload alarm
                // fires. Any other refusal falls back to INTERNAL_ERROR.
                if (scanServerRegistrationResult.responseReason != null
                        && RegisterScanServerResponse.REASON.EXCEED_WORKLOAD == scanServerRegistrationResult.responseReason) {
                    failedReason = ExecuteDiskScanResponse.FAILED_REASON.EXCEED_WORKLOAD;
                }
                throw new RansomwareScanRunException();
            }

            // The scan session uuid passed on is the one returned by registration, not the locally
            // generated scanSessionUuid. The final unregister still uses the local uuid through
            // stopCtx.
            ExecuteDiskScanRequest executeDiskScanRequest = buildExecuteDiskScanRequest(
                    requestUuid, scanServerId, exec.timeout, exec.scanMethod, scanType,
                    scanServerRegistrationResult.sessionUuid, savepointToScanList,
                    activityName, request.getJobId(), operation, exec.autoRetryFailedSavepoints,
                    exec.retryInterval, progressListener);

            // Handles its own per-savepoint and wait failures and returns a response carrying
            // state and failed reason. Exceptions from here to the catch come from steps outside
            // it.
            response = executeDiskScanProcess(executeDiskScanRequest, stopCtx);
            state = response.getState();
            // Map a skipped run (inaccessible savepoints) to INACCESSIBLE
            if (state == RansomwareScanOperation.STATE.SKIPPED) {
                skipReasons.add(ExtendedSavepointInfo.UnsupportedReason.INACCESSIBLE);
            }
            failedReason = response.getFailedReason();
            // Positional array of scanned count, scan log, backup name and repository vid. The
            // indexes read below must match the order built in processScanResponse.
            Object[] scanResults = processScanResponse(response, scanServerName);
            scannedSavepointCount = (Integer) scanResults[0];
            scanLog = (RansomwareScanLog) scanResults[1];
            backupName = (String) scanResults[2];
            repositoryVid = (String) scanResults[3];
        } catch (Throwable t) {
            Pair<RansomwareScanOperation.STATE, ExecuteDiskScanResponse.FAILED_REASON> errorResult =
                    handleScanException(t, failedReason);
            state = errorResult.getLeft();
            failedReason = errorResult.getRight();
        } finally {
            // Every throwable in the try sets state in the catch, so after the licence check this
            // runs on every path. The event comes first, then the final cleanup (unregister, close
            // agent session), then operation removal. A throwable inside notifyOnComplete is
            // logged there, so cleanup still runs.
            if (state != null) {
                notifyOnComplete(operation, state, scannedSavepointCount, scanLog, backupName, repositoryVid, failedReason, skipReasons);
            }
            // The final pass closes any mounts still open, unregisters the server and closes the
            // first agent session, once per run.
            cleanupScanServerResources(stopCtx, true);
            if (operation != null) {
                operationService.unregister(operation);
            }
        }
    }

    /**
     * Failures are only logged, so cleanup continues past a broken unregister. agentSessionUuid
     * may be null: registerScanServer passes null when it undoes a registration after a stop.
     */
    private void unregisterScanServer(Long scanServerId, String agentSessionUuid, String scanSessionUuid) {
        try {
            UnRegisterScanServerRequest unRegisterRequest = new UnRegisterScanServerRequest()
                    .setScanServerId(scanServerId)
                    .setAgentSessionUuid(agentSessionUuid)
                    .setRegister(true)
                    .setSessionUuid(scanSessionUuid)
                    .setKeepAgentSession(true);
            scanServerService.unregisterScanServer(unRegisterRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Only mounts that closed without error are added to closedMounts. A mount whose close failed
     * stays open in the bookkeeping and is tried again by the next cleanup pass.
     */
    private void closeDiskMountSessions(List<String> diskMountSessionUuids, Set<String> closedMounts) {
        if (diskMountSessionUuids != null) {
            for (String diskMountSessionUuid : diskMountSessionUuids) {
                if (closeDiskMountSession(diskMountSessionUuid)) {
                    closedMounts.add(diskMountSessionUuid);
                }
            }
        }
    }

    /**
     * Logs and swallows failures, so an agent session that cannot be closed does not abort the
     * rest of cleanup.
     */
    private void closeAgentSession(String agentSessionUuid, Long scanServerId) {
        try {
            scanServerService.closeAgentSession(agentSessionUuid, true, false, scanServerId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Two modes under the context's monitor. A non-final pass (stop callback) stops pending scans
     * and closes open mounts, and may run many times. The final pass closes the remaining mounts,
     * marks cleanup done, unregisters and closes the first agent session. For example, a stop pass
     * closes mounts A and B; the final pass then finds none open and only unregisters.
     */
    private void cleanupScanServerResources(StopCleanupContext ctx, boolean finalPass) {
        try {
            if (ctx == null) return;
            synchronized (ctx) {
                if (Boolean.TRUE.equals(ctx.cleanupDone.get())) {
                    return;
                }
                ScanServerRegistrationResult reg = ctx.regRef.get();
                // Nothing on the server belongs to this run until registration succeeds. A stop
                // before that point therefore has nothing to release.
                if (reg == null || !reg.isRegistered) {
                    return;
                }

                ExecuteDiskScanResponse resp = ctx.responseRef.get();
                String agentSessionUuid = null;
                List<String> diskMountSessionUuids = null;
                if (resp != null) {
                    if (resp.getAgentSessionUuids() != null && !resp.getAgentSessionUuids().isEmpty()) {
                        // Only the first recorded agent session is passed to unregister and
                        // closed. Sessions added later to the list are not closed by this method.
                        agentSessionUuid = resp.getAgentSessionUuids().get(0);
                    }
                    diskMountSessionUuids = openMounts(resp.getDiskMountSessionUuids(), ctx.closedMountUuids);
                }

                // Pending scans are stopped only on a stop pass, and only while mounts are still
                // open. A scan that finished normally has already closed its mount, so there is
                // nothing left to cut short.
                if (!finalPass && diskMountSessionUuids != null) {
                    endPendingScanners(ctx);
                }

                closeDiskMountSessions(diskMountSessionUuids, ctx.closedMountUuids);
                if (!finalPass) {
                    return;
                }

                // Set before unregistering so that a second final call, or a stop callback
                // arriving afterwards, returns at the top without closing or unregistering again.
                ctx.cleanupDone.set(true);

                Long scanServerId = ctx.scanServerIdRef.get();
                if (scanServerId != null) {
                    unregisterScanServer(scanServerId, agentSessionUuid, ctx.scanSessionUuid);
                }
                if (agentSessionUuid != null && scanServerId != null) {
                    closeAgentSession(agentSessionUuid, scanServerId);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Both lists are published by executeDiskScanProcess. Before that they are null, so a stop
     * arriving earlier skips this step. Errors from the scan server are logged and not rethrown.
     */
    private void endPendingScanners(StopCleanupContext ctx) {
        List<ScanDiskRequest> requests = ctx.scanRequestsRef.get();
        List<ScanDiskResponse> responses = ctx.scanResponsesRef.get();
        if (requests == null || responses == null) {
            return;
        }
        try {
            scanServerService.stopPendingScans(
                    ctx.requestUuidRef.get(), requests, responses);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Synchronises on the mount list itself, the same monitor mountDisksForScan and
     * cleanupAfterScan use when they add or remove entries. An empty result becomes null, so
     * callers treat "nothing open" exactly like "no response yet".
     */
    private List<String> openMounts(List<String> mounts, Set<String> closedMounts) {
        if (mounts == null) return null;

        List<String> open = new ArrayList<>();
        synchronized (mounts) {
            for (String m : mounts) {
                if (m != null && !closedMounts.contains(m)) {
                    open.add(m);
                }
            }
        }
        return open.isEmpty() ? null : open;
    }

    /**
     * Schedule and after-backup runs need a stored configuration. Their mode maps
     * SCAN_ALL_UNSCANNED to a NOT_SCANNED status filter and SCAN_IN_RANGE to the configured dates;
     * any other mode throws FeatureNotSupportedException. On-demand runs take server, method and
     * timeout from the request, and their per-backup modes are applied later during discovery.
     */
    private RansomwareScanExecutionConfig prepareScanConfiguration(
            RunRansomwareScanRequest request,
            RansomwareScanConfiguration config,
            RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType) throws Exception {

        RansomwareScanExecutionConfig exec = new RansomwareScanExecutionConfig();

        switch (scanType) {
            case SCAN_ON_SCHEDULE:
            case SCAN_AFTER_BACKUP:
                if (config == null) {
                    throw new RansomwareScanRunException(
                            "No ransomware scan configuration found for scan type " + scanType);
                }

                exec.scanMode = DtoHelperService.convertTo(
                        CommonConstants.SCAN_MODE.class, config.getScanMode());

                Long jobId = request.getJobId();
                if (jobId != null) {
                    // The job is loaded only to put its name into the activity name. The job id
                    // itself goes into the scan request separately.
                    Job jobInstance = gr.get(Job.class, jobId);
                    exec.scanAfterBackupJobName = jobInstance.getName();
                }

                switch (exec.scanMode) {
                    case SCAN_ALL_UNSCANNED:
                        exec.scanStatus = CommonConstants.RANSOMWARE_SCAN_STATUS.NOT_SCANNED;
                        break;
                    case SCAN_IN_RANGE:
                        exec.startDate = config.getStartDate();
                        exec.endDate = DatetimeUtils.toEndOfDay(config.getEndDate());
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }

                // Math.toIntExact throws ArithmeticException when the stored timeout does not fit
                // in an int. The run then fails in runInternal's catch with INTERNAL_ERROR.
                exec.timeout = Math.toIntExact(config.getScanTimeOut());
                exec.scanMethod = config.getScanMethod();
                // The scan server is read from the stored configuration here. It is null when none
                // is configured, which later sends resolveScanServer into detection.
                exec.scanServer = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        RansomwareScanConfiguration innerConfig = gr.reattach(config);
                        return (T) gr.reattach(innerConfig.getScanServer());
                    }
                });
                exec.shortBackupObjectInfoList = request.getShortBackupObjectList();
                break;
            case SCAN_ON_DEMAND:
                exec.scanServerId = request.getScanServerId();
                if (exec.scanServerId != null) {
                    exec.scanServer = scanServerService.getScanServer(exec.scanServerId);
                }
                exec.scanMethod = request.getScanMethod();
                exec.timeout = request.getTimeout();
                exec.shortBackupObjectInfoList = request.getShortBackupObjectList();
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        // Retry settings come from the stored configuration for every trigger type, on-demand
        // included. With no configuration both stay null, and mountDisks then makes a single
        // attempt.
        if (config != null) {
            exec.autoRetryFailedSavepoints = config.getAutoRetryFailedSavepoints();
            exec.retryInterval = config.getRetryInterval();
        }

        return exec;
    }

    private Pair<List<ExtendedSavepointInfo>, List<ExtendedSavepointInfo>> discoverSavepointsToScan(
            String requestUuid,
            RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType,
            CommonConstants.RANSOMWARE_SCAN_STATUS scanStatus,
            DateTime startDate,
            DateTime endDate,
            List<ShortBackupObjectInfo> shortBackupObjectInfoList,
            List<Long> savepointIdsCreatedFromJobRun) throws RansomwareScanRunException {

        // The queue filtering inside getSavepointToScanList happens entirely under this monitor. A
        // concurrent run's discovery therefore waits until this one returns its list.
        synchronized (GET_SAVEPOINT_TO_SCAN_LIST_LOCK) {
            Pair<List<ExtendedSavepointInfo>, List<ExtendedSavepointInfo>> savepoints =
                    getSavepointToScanList(scanType, scanStatus, startDate, endDate,
                            shortBackupObjectInfoList, savepointIdsCreatedFromJobRun);

            alerter.l7info("services.ransomware.scan.savepoint.to.scan",
                    requestUuid,
                    savepoints.getLeft().size(),
                    savepoints.getLeft());

            return savepoints;
        }
    }

    /**
     * A server already known is returned without locking or detection. Otherwise detection runs
     * under the static lock, and the activity is updated with the detected name; null content is
     * passed because the content was already set.
     */
    private ScanServer resolveScanServer(ScanServer configuredScanServer, List<Long> savepointIds,
                                         ProgressListener progressListener, String operationUuid)
            throws Exception {
        if (configuredScanServer != null) {
            return configuredScanServer;
        }
        synchronized (DETECT_BEST_SCAN_SERVER_LOCK) {
            ScanServer scanServer = scanServerService.detectBestScanServer(
                    savepointIds, progressListener);
            String scanServerName = scanServer.getName();
            updateRansomwareScanActivity(operationUuid, null, scanServerName);
            return scanServer;
        }
    }

    private ScanServerRegistrationResult registerScanServer(Long scanServerId, String scanSessionUuid,
                                                            List<Savepoint> savepointList, ProgressListener progressListener)
            throws ExecutionStoppedException, ScanServerServiceException {
        // Stop is checked before registering, so a stopped run never reserves scan-server
        // capacity.
        RansomwareUtils.assertNotStopped(progressListener);

        RegisterScanServerResponse registerScanServerResponse =
                scanServerService.registerScanServerWithRetries(
                        scanServerId, scanSessionUuid, savepointList, progressListener);
        try {
            // The registration is not yet stored in stopCtx, so cleanupScanServerResources would
            // treat it as never made. If a stop arrived during registration, a successful one is
            // therefore undone here before the stop is rethrown.
            RansomwareUtils.assertNotStopped(progressListener);
        } catch (ExecutionStoppedException e) {
            if (registerScanServerResponse.isSuccess()) {
                unregisterScanServer(scanServerId, null, registerScanServerResponse.getSessionUuid());
            }
            throw e;
        }
        // A refused registration is returned rather than thrown, so runInternal can read the
        // reason, for example EXCEED_WORKLOAD.
        if (!registerScanServerResponse.isSuccess()) {
            return new ScanServerRegistrationResult(
                    false,
                    registerScanServerResponse.getSessionUuid(),
                    scanServerId,
                    registerScanServerResponse.getReason());
        }
        return new ScanServerRegistrationResult(
                true,
                registerScanServerResponse.getSessionUuid(),
                scanServerId,
                null);
    }

    /**
     * Packs the run settings into one request for executeDiskScanProcess. The antivirus scan type
     * is always DEEP, and the operation's progress listener becomes the request's stop listener.
     */
    private ExecuteDiskScanRequest buildExecuteDiskScanRequest(String requestUuid, Long scanServerId,
                                                               Integer scanTimeout, RansomwareScanConfiguration.SCAN_METHOD scanMethod,
                                                               RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanTriggerType, String scanSessionUuid,
                                                               List<ExtendedSavepointInfo> savepointToScanList, String activityName, Long jobId,
                                                               RansomwareScanOperation operation, Integer autoRetryFailedSavepoints,
                                                               Integer retryInterval, ProgressListener progressListener) {
        return new ExecuteDiskScanRequest()
                .setUuid(requestUuid)
                .setScanServerId(scanServerId)
                .setScanTimeout(scanTimeout)
                .setScanType(CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP)
                .setScanMethod(scanMethod)
                .setScanTriggerType(scanTriggerType)
                .setScanSessionUuid(scanSessionUuid)
                .setSavepointToScanList(savepointToScanList)
                .setActivityName(activityName)
                .setJobId(jobId)
                .setOperation(operation)
                .setAutoRetryFailedSavepoints(autoRetryFailedSavepoints)
                .setRetryInterval(retryInterval)
                .setStopListener(progressListener);
    }

    /**
     * Scanned count and scan log are filled only for COMPLETED. Backup name and repository vid are
     * always copied, because the clean-point-not-found alarm needs them even when the run failed.
     */
    private Object[] processScanResponse(ExecuteDiskScanResponse response, String scanServerName) {
        Integer scannedSavepointCount = null;
        RansomwareScanLog scanLog = null;
        String backupName = response.getBackupName();
        String repositoryVid = response.getRepositoryVid();
        if (RansomwareScanOperation.STATE.COMPLETED.equals(response.getState())) {
            scannedSavepointCount = response.getScannedSavepointCount();
            scanLog = new RansomwareScanLog()
                    .setScanServerName(scanServerName)
                    .setAntivirusName(response.getAntivirusName());
        }
        return new Object[]{scannedSavepointCount, scanLog, backupName, repositoryVid};
    }

    /**
     * A stop gives STOPPED and anything else gives FAILED. A timeout overrides the reason with
     * TIMEOUT, and a missing scan server with SCAN_SERVER_UNAVAILABLE. Otherwise the reason
     * already gathered is kept, or INTERNAL_ERROR when there is none. For example, a run refused
     * with EXCEED_WORKLOAD keeps that reason.
     */
    private Pair<RansomwareScanOperation.STATE, ExecuteDiskScanResponse.FAILED_REASON> handleScanException(
            Throwable t, ExecuteDiskScanResponse.FAILED_REASON currentFailedReason) {
        boolean isUserStop = t instanceof ExecutionStoppedException;
        if (isUserStop) {
            alerter.l7info("services.ransomware.scan.stopped");
        } else {
            alerter.error(t);
        }
        RansomwareScanOperation.STATE state = isUserStop
                ? RansomwareScanOperation.STATE.STOPPED
                : RansomwareScanOperation.STATE.FAILED;

        ExecuteDiskScanResponse.FAILED_REASON failedReason = currentFailedReason;
        if (t instanceof RansomwareScanTimeoutException) {
            failedReason = ExecuteDiskScanResponse.FAILED_REASON.TIMEOUT;
        }
        if (t instanceof NoScanServerAvailableException) {
            failedReason = ExecuteDiskScanResponse.FAILED_REASON.SCAN_SERVER_UNAVAILABLE;
        }
        if (failedReason == null) {
            failedReason = ExecuteDiskScanResponse.FAILED_REASON.INTERNAL_ERROR;
        }
        return Pair.of(state, failedReason);
    }

    /**
     * Builds the per-run context and publishes its lists to stopCtx so stop cleanup can reach
     * pending scans. It then processes savepoints in order or through the find-last search. It
     * waits for the async scans and derives the final state. Every exit releases the locks still
     * held and returns a response carrying state and failed reason.
     */
    ExecuteDiskScanResponse executeDiskScanProcess(ExecuteDiskScanRequest request, StopCleanupContext stopCtx) {
        Long activityId = getActivityIdByOperationUuid(request.getOperation().getUuid());
        RansomwareScanExecutionContext ctx = new RansomwareScanExecutionContext(request, activityId);

        // Populate cleanup context
        if (stopCtx != null) {
            stopCtx.requestUuidRef.set(request.getUuid());
            stopCtx.scanRequestsRef.set(ctx.scanRequests);
            stopCtx.scanResponsesRef.set(ctx.scanDiskResponses);
        }

        alerter.eventInfo(EventConstants.SOURCE.RANSOMWARE_SCAN, new RansomwareScanRunningEvent(ctx.activityName));

        RansomwareScanOperation.STATE state;
        try {
            stopCtx.responseRef.set(ctx.response); // Declare early so it can be cleaned up externally

            // Normal mode walks the list in discovery order, newest savepoint first within each
            // backup. The first false from processSingleSavepoint, meaning a stop, timeout or
            // unavailable server, ends the loop.
            if (!isFindLastRun(ctx.savepointToScanList)) {
                for (ExtendedSavepointInfo savepointInfo : ctx.savepointToScanList) {
                    if (!processSingleSavepoint(ctx, savepointInfo, stopCtx)) {
                        break;
                    }
                }
            } else {
                scanFindLast(ctx, stopCtx);
            }

            // In normal mode scans are async, so this blocks until their callbacks have recorded
            // responses or the session deadline passes. It then turns a stop or timeout into an
            // exception.
            waitForAllScansToComplete(ctx);
            // Must run before determineResponseState, which reads the failedReason set here.
            determineFinalState(ctx);
            state = determineResponseState(ctx);
        } catch (Throwable t) {
            state = handleScanExecutionException(ctx, t);
        } finally {
            // Releases locks whose callbacks never ran, for example when waiting timed out while
            // scans were still active. Locks already released by callbacks are no longer in the
            // list.
            cleanupLockedSavepoints(ctx);
        }

        return buildFinalResponse(ctx, state);
    }

    /**
     * True only when the list is non-empty and every entry is in find-last mode. A mixed list
     * takes the normal loop; assertFindLastScansOneBackup exists to keep lists from mixing.
     */
    private static boolean isFindLastRun(List<ExtendedSavepointInfo> savepointToScanList) {
        return !savepointToScanList.isEmpty() && savepointToScanList.stream().allMatch(
                ExtendedSavepointInfo::isFindLastNoThreatsMode);
    }

    /**
     * Asks the search for the next candidate, scans it synchronously and reports CLEAN, EXCLUDED
     * or NOT_CLEAN back to the search. The outcome is preset to NOT_CLEAN, so mount failures and
     * errors count as not clean. Only executeScanForSavepoint sets CLEAN, and only the
     * inaccessible paths set EXCLUDED.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void scanFindLast(RansomwareScanExecutionContext ctx, StopCleanupContext stopCtx)
            throws ExecutionStoppedException, RansomwareScanTimeoutException {
        FindLastIntervalSearch<ExtendedSavepointInfo> search =
                new FindLastIntervalSearch<>(ctx.savepointToScanList);

        boolean first = true;
        while (search.hasNext()) {
            // The first step is not checked here because runInternal and the workload wait already
            // check for a stop. Every later step checks before its scan begins.
            if (!first) {
                // Already asserted at runInternal level,
                // and inside processSingleSavepoint the workload check does it as well.
                assertNotStopped(ctx.operationStopListener, ctx.scanSessionTimeoutListener);
            }
            first = false;

            // Read before next(), so the log shows how many candidates remained before this step.
            int remaining = search.getRemainingCount();
            ExtendedSavepointInfo savepointInfo = search.next();
            // Reset before each step, so a CLEAN outcome from the previous savepoint cannot be
            // reported for this one.
            ctx.findLastOutcome = FindLastOutcome.NOT_CLEAN;
            alerter.l7info("services.ransomware.scan.run.find.last.step",
                    ctx.request.getUuid(),
                    savepointInfo.toString(),
                    remaining);

            // False means a stop, timeout or unavailable server, and the search is abandoned. The
            // result is still logged below.
            if (!processSingleSavepoint(ctx, savepointInfo, stopCtx)) break;

            switch (ctx.findLastOutcome) {
                case CLEAN:
                    search.onClean();
                    break;
                case EXCLUDED:
                    // Excluded cannot be called the greatest clean
                    search.exclude();
                    break;
                default:
                    // NOT_CLEAN, infected, failed and etc
                    search.onNotClean();
                    break;
            }
        }

        alerter.l7info("services.ransomware.scan.run.find.last.result",
                ctx.request.getUuid(),
                search.getResult().map(ExtendedSavepointInfo::toString).orElse("-"),
                search.getScannedCount(),
                search.getCandidateCount());
    }

    /**
     * Returns false instead of throwing, so callers keep a mount whose close failed on their open
     * list for a later retry.
     */
    private boolean closeDiskMountSession(String diskMountSessionUuid) {
        try {
            scanServerService.closeDiskMountSession(diskMountSessionUuid, true, false);
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * The operation stop is checked first. When the user stopped the run and the deadline has also
     * passed, ExecutionStoppedException wins, and the run ends STOPPED rather than failing with
     * TIMEOUT.
     */
    private void assertNotStopped(StopListener operationStopListener,
                                  StopListener scanSessionTimeoutListener)
            throws ExecutionStoppedException, RansomwareScanTimeoutException {
        RansomwareUtils.assertNotStopped(operationStopListener);
        if (scanSessionTimeoutListener != null && scanSessionTimeoutListener.isStopped()) {
            throw new RansomwareScanTimeoutException();
        }
    }

    /**
     * Maps the final state to one event or alarm. Completed states are informational, a failed
     * state raises an error alarm chosen by failedReason, and SKIPPED raises a warning. Any
     * throwable is logged so runInternal's finally still reaches cleanup. A null operation, which
     * happens when createOperation failed, produces nothing.
     */
    private void notifyOnComplete(RansomwareScanOperation operation, RansomwareScanOperation.STATE state,
                                  Integer scannedSavepointCount, RansomwareScanLog scanLog, String backupName,
        String repositoryVid, ExecuteDiskScanResponse.FAILED_REASON failedReason,
                                  Set<ExtendedSavepointInfo.UnsupportedReason> skipReasons) {
        try {
            if (operation == null) {
                return;
            }
            String operationUuid = operation.getUuid();
            String activityName = operation.getName();
            DateTime startTime = operation.getStartTime();
            switch (state) {
                case COMPLETED:
                    alerter.eventInfo(EventConstants.SOURCE.RANSOMWARE_SCAN,
                            new RansomwareScanFinishedEvent(operationUuid, activityName,
                                    calculateSpentTime(startTime),
                                    Activity.STATUS.COMPLETED,
                                    scannedSavepointCount == null ? 0 : scannedSavepointCount,
                                    scanLog));
                    break;
                case COMPLETED_WITH_ERROR:
                    alerter.eventInfo(EventConstants.SOURCE.RANSOMWARE_SCAN,
                            new RansomwareScanFinishedEvent(operationUuid, activityName,
                                    calculateSpentTime(startTime),
                                    Activity.STATUS.FAILED,
                                    scannedSavepointCount,
                                    scanLog));
                    break;
                case FAILED:
                    // Looked up again at completion time. It is null when no activity row exists
                    // for the operation uuid.
                    Long activityId = getActivityIdByOperationUuid(operation.getUuid());
                    int timeSpent = calculateSpentTime(startTime);
                    Activity.STATUS status = Activity.STATUS.FAILED;
                    AbstractEvent event = null;

                    // Reasons not listed in this switch leave event null, and no alarm is raised
                    // for them.
                    switch (failedReason) {
                        case CLEAN_POINT_NOT_FOUND:
                            // Uses the backup name and repository vid that processScanResponse
                            // copied from the response. determineFinalState sets them for this
                            // reason.
                            event = new RansomwareScanCleanPointNotFoundEvent(operationUuid, backupName, repositoryVid,
                                    activityId, status, timeSpent);
                            break;
                        case TIMEOUT:
                        case EXCEED_WORKLOAD:
                        case SCAN_SERVER_UNAVAILABLE:
                        case NONE_SAVEPOINT_SCANNED:
                        case INTERNAL_ERROR:
                        case SAVEPOINT_SCAN_FAILED:
                            // Workload refusals get a dedicated event without time spent. Every
                            // other listed reason uses the generic failed event carrying the
                            // reason and elapsed seconds.
                            event =
                                    failedReason == ExecuteDiskScanResponse.FAILED_REASON.EXCEED_WORKLOAD
                                            ? new RansomwareScanExceedWorkloadEvent(operationUuid, activityId, activityName, status)
                                            : new RansomwareScanFailedEvent(operationUuid, activityId,
                                            activityName, status, failedReason, timeSpent);
                            break;
                    }
                    if (event != null) {
                        alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN, event);
                    }
                    break;
                case STOPPED:
                    alerter.eventInfo(EventConstants.SOURCE.RANSOMWARE_SCAN,
                            new RansomwareScanStoppedEvent(operationUuid, activityName, Activity.STATUS.STOPPED));
                    break;
                case SKIPPED:
                    // A warning alarm rather than an error. skipReasons tells the user why no
                    // savepoint was scanned.
                    alerter.alarmWarning(EventConstants.SOURCE.RANSOMWARE_SCAN,
                            new RansomwareScanSkippedEvent(operationUuid, activityName, Activity.STATUS.SKIPPED, skipReasons));
                    break;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Whole seconds from startTime to now. For example, a start at 10:00:00 and a call at 10:02:05
     * give 125.
     */
    private int calculateSpentTime(DateTime startTime) {
        return Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
    }

    /**
     * The progress listener runs from 0 to 100. Its callback runs a non-final cleanup pass, so a
     * stop can close mounts and end pending scans while the run thread is still blocked. The
     * callback is attached before registration; if registration throws
     * DuplicateOperationException, the operation is discarded.
     */
    private RansomwareScanOperation createOperation(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType,
                                                    CommonConstants.SCAN_MODE scanMode, String jobName,
                                                    DateTime startTime, List<ShortBackupObjectInfo> shortBackupObjectInfoList,
                                                    StopCleanupContext stopCtx)
            throws DuplicateOperationException {

        RansomwareScanOperation operation = new RansomwareScanOperation(
                generateActivityName(scanType, scanMode, jobName, shortBackupObjectInfoList),
                startTime, ProgressListener.create(0, 100, null));

        ProgressListener progressListener = operation.getProgressListener();
        progressListener.addCallback(reasons -> {
            try {
                cleanupScanServerResources(stopCtx, false);
            } catch (Throwable t) {
                alerter.error(t);
            }
        });

        operationService.register(operation);
        return operation;
    }

    /**
     * On-demand runs get a detailed name only when exactly one entry resolves to a BackupObject.
     * Two or more entries, or one that does not resolve, get the generic multiple-backup name.
     */
    private String generateActivityName(
            RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType,
            CommonConstants.SCAN_MODE scanMode,
            String jobName,
            List<ShortBackupObjectInfo> shortBackupObjectInfoList) {
        String name = "";
        // A trigger type not listed here leaves the name at its initial value.
        switch (scanType) {
            case SCAN_ON_SCHEDULE:
                name = Lang.get("services.ransomware.scan.on.schedule.activity.name",
                        getScanModeString(scanMode));
                break;
            case SCAN_AFTER_BACKUP:
                name = Lang.get("services.ransomware.scan.after.backup.activity.name",
                        getScanModeString(scanMode),
                        jobName);
                break;
            case SCAN_ON_DEMAND:
                BackupObject singleBackupObject =
                        shortBackupObjectInfoList.size() == 1 ? backupObjectOrNull(shortBackupObjectInfoList.get(0).getSourceVid()) : null;
                if (singleBackupObject != null) {
                    ShortBackupObjectInfo shortBackupObjectInfo = shortBackupObjectInfoList.get(0);
                    String scanModeStr = getScanModeString(shortBackupObjectInfo.getScanMode());
                    BackupObject backupObject = singleBackupObject;
                    // The source type label comes from the event-rendering descriptor for the
                    // backup object's hypervisor type.
                    String sourceType =
                            eventRenderingService.describe(EventConstants.ACTIVITY.NONE, backupObject.getHvType()).getSourceObject(false).toString();
                    name = Lang.get("services.ransomware.scan.on.demand.single.backup.activity.name",
                            scanModeStr,
                            backupObject.getName(),
                            sourceType);
                } else {
                    name = Lang.get("services.ransomware.scan.on.demand.multiple.backup.activity.name");
                }
                break;
        }
        return name;
    }

    /**
     * Turns a scan mode into its localized label for activity names. All four modes handled here
     * have a key.
     */
    private String getScanModeString(CommonConstants.SCAN_MODE scanMode) {
        String key = "";
        switch (scanMode) {
            case SCAN_ALL_UNSCANNED:
                key = "services.ransomware.scan.mode.scan.all.unscanned";
                break;
            case SCAN_IN_RANGE:
                key = "services.ransomware.scan.mode.scan.in.range";
                break;
            case SCAN_SELECTED:
                key = "services.ransomware.scan.mode.scan.selected";
                break;
            case FIND_LAST_NO_THREATS_DETECTED:
                key = "services.ransomware.scan.mode.find.last.no.threats";
                break;
        }
        return Lang.get(key);
    }

    /**
     * Resolves the activity through the ransomware-scan link row that holds the operation uuid. It
     * returns null when that row does not exist, and events then carry a null activity id.
     */
    private Long getActivityIdByOperationUuid(String operationUuid) {
        ActivityRansomwareScan activityRansomwareScan =
                gr.getSingleByAttribute(ActivityRansomwareScan.class, null, "operationUuid", operationUuid);
        if (activityRansomwareScan != null) {
            Activity activity = gr.get(Activity.class, activityRansomwareScan.getActivity().getId());
            return activity.getId();
        }
        return null;
    }

    /**
     * Scheduled and after-backup runs take either every accessible backup object in attached
     * repositories or the listed ones. Unsupported types are skipped with a reason, excluded
     * objects silently. Each object's savepoints are filtered by dates, status and job-run ids,
     * minus those already queued; inaccessible or source-VM-excluded ones are dropped silently.
     * Any failure is wrapped in RansomwareScanRunException.
     */
    protected Pair<List<ExtendedSavepointInfo>, List<ExtendedSavepointInfo>> getSavepointToScanList(
            RansomwareScanConfiguration.SCAN_TRIGGER_TYPE scanType,
            CommonConstants.RANSOMWARE_SCAN_STATUS scanStatus,
            DateTime startDate,
            DateTime endDate,
            List<ShortBackupObjectInfo> shortBackupObjectList,
            List<Long> savepointIdsFromJobRun) throws RansomwareScanRunException {
        List<ExtendedSavepointInfo> result = new ArrayList<>();
        List<ExtendedSavepointInfo> skipList = new ArrayList<>();
        try {
            switch (scanType) {
                case SCAN_ON_SCHEDULE:
                case SCAN_AFTER_BACKUP:
                    List<BackupObject> backupObjects = new ArrayList<>();
                    if (shortBackupObjectList == null) {
                        backupObjects = new ArrayList<>();
                        List<BackupRepository> backupRepositories = backupRepositoryService.getAvailableAttachedRepositories();
                        for (BackupRepository br : backupRepositories) {
                            List<BackupObject> list = backupObjectService.getAccessibleBackupObjectsByRepositoryAndHvTypes(
                                    br, RansomwareScanConstants.HV_TYPE_RANSOMWARE_SUPPORTED, true);
                            backupObjects.addAll(list);
                        }
                    } else {
                        for (ShortBackupObjectInfo shortBackupObjectInfo : shortBackupObjectList) {
                            BackupObject backupObject = backupObjectOrNull(shortBackupObjectInfo.getSourceVid());
                            if (backupObject != null) {
                                backupObjects.add(backupObject);
                            }
                        }
                    }
                    List<String> excludedVidList = getExcludedVidList();
                    // sort backup objects from newest to oldest
                    backupObjects.sort(Comparator.comparing(BackupObject::getUpdated).reversed());
                    for (BackupObject bo : backupObjects) {
                        // An object that no longer reattaches is skipped without a skip entry.
                        bo = gr.reattach(bo);
                        if (bo == null) {
                            continue;
                        }
                        CommonConstants.HvType hvType = bo.getHvType();
                        // If source type not supported, mark related savepoints as skipped
                        if (!RansomwareUtils.isRansomwareScanSupported(hvType, bo.getSourceType())) {
                            ExtendedSavepointInfo savepointInfo = new ExtendedSavepointInfo()
                                    .setUnsupportedReason(ExtendedSavepointInfo.UnsupportedReason.UNSUPPORTED_TYPE);
                            skipList.add(savepointInfo);
                            continue;
                        }
                        // Exclusion is checked twice: here by the backup object's own vid, and
                        // below by the vid of each savepoint's detected source VM.
                        if (excludedVidList.contains(InventoryTypeService.toVid(bo))) {
                            continue;
                        }
                        List<Savepoint> savepointList = backupObjectService.getSavepoints(
                                bo.getId(), startDate, endDate,
                                DtoHelperService.convertTo(
                                        SavepointRansomwareScan.SCAN_STATUS.class, scanStatus),
                                savepointIdsFromJobRun);
                        if (savepointList.isEmpty()) {
                            continue;
                        }
                        // Re-read for every backup object, so savepoints queued by other runs
                        // during this loop are also dropped.
                        List<Long> queue = scanServerService.getSavepointIdsInScanningQueue();
                        if (!queue.isEmpty()) {
                            savepointList.removeIf((savepoint) -> queue.contains(savepoint.getId()));
                        }
                        String sourceType =
                                eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType).getSourceObject(false).toString();
                        // sort savepoints by 'created' from newest to oldest
                        savepointList.sort(Comparator.comparing(Savepoint::getCreated).reversed());
                        BackupRepository repository = gr.reattach(bo.getRepository());
                        for (Savepoint savepoint : savepointList) {
                            // Inaccessible savepoints are dropped here without a skip entry. The
                            // on-demand path records INACCESSIBLE for the same case.
                            if (!isSavepointAccessible(bo, repository, savepoint)) {
                                continue;
                            }
                            VirtualMachine virtualMachine = scanServerService.detectSourceVm(savepoint.getId());
                            if (virtualMachine != null &&
                                    excludedVidList.contains(InventoryTypeService.toVid(virtualMachine))) { // check by source vid
                                continue;
                            }
                            ExtendedSavepointInfo savepointInfo = new ExtendedSavepointInfo()
                                    .setSavepoint(savepoint)
                                    .setSourceObjectName(bo.getName())
                                    .setSourceObjectType(sourceType)
                                    .setSourceRepositoryVid(InventoryTypeService.toVid(bo.getRepository()));
                            result.add(savepointInfo);
                        }
                    }
                    break;
                case SCAN_ON_DEMAND:
                    result = getSavepointToScanOnDemandList(shortBackupObjectList, skipList);
                    break;
            }
            return Pair.of(result, skipList);
        } catch (Throwable t) {
            throw new RansomwareScanRunException(t);
        }
    }

    /**
     * On-demand discovery. Each entry's own mode chooses the filter: NOT_SCANNED status, its date
     * range, the listed savepoint ids, or every savepoint for find-last. The scanning queue is
     * read once up front. Inaccessible savepoints become INACCESSIBLE skip entries, and the
     * exclusion list is not applied.
     */
    private List<ExtendedSavepointInfo> getSavepointToScanOnDemandList(
            List<ShortBackupObjectInfo> shortBackupObjectList, List<ExtendedSavepointInfo> skipList)
            throws BackupObjectServiceException {

        List<ExtendedSavepointInfo> result = new ArrayList<>();
        List<Long> queue = scanServerService.getSavepointIdsInScanningQueue();

        for (ShortBackupObjectInfo backupObjectInfo : shortBackupObjectList) {
            BackupObject backupObject = backupObjectOrNull(backupObjectInfo.getSourceVid());
            if (backupObject == null) {
                continue;
            }
            CommonConstants.HvType hvType = backupObject.getHvType();
            if (!RansomwareUtils.isRansomwareScanSupported(hvType, backupObject.getSourceType())) {
                skipList.add(new ExtendedSavepointInfo()
                        .setUnsupportedReason(ExtendedSavepointInfo.UnsupportedReason.UNSUPPORTED_TYPE));
                continue;
            }
            String sourceName = backupObject.getName();
            String sourceType =
                    eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType).getSourceObject(false).toString();
            SavepointRansomwareScan.SCAN_STATUS scanStatus = null;
            DateTime startDate = null;
            DateTime endDate = null;
            List<Savepoint> savepointList = null;
            boolean findLastNoThreatsMode = false;
            switch (backupObjectInfo.getScanMode()) {
                case SCAN_ALL_UNSCANNED:
                    scanStatus = SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED;
                    break;
                case SCAN_IN_RANGE:
                    startDate = backupObjectInfo.getStartDate();
                    endDate = backupObjectInfo.getEndDate();
                    break;
                case SCAN_SELECTED:
                    savepointList = new ArrayList<>();
                    // Ids that no longer load are skipped silently. A selection where none load
                    // leaves an empty list, and the entry is skipped below.
                    for (Long savepointId : backupObjectInfo.getSavepointIds()) {
                        Savepoint savepoint = gr.get(Savepoint.class, savepointId);
                        if (savepoint == null) {
                            continue;
                        }
                        savepointList.add(savepoint);
                    }
                    break;
                case FIND_LAST_NO_THREATS_DETECTED:
                    findLastNoThreatsMode = true;
                    break;
            }
            // Null means the entry did not select savepoints explicitly. Find-last entries reach
            // this query with every filter null, so all savepoints of the backup object are
            // considered.
            if (savepointList == null) {
                savepointList = backupObjectService.getSavepoints(backupObject.getId(), startDate, endDate, scanStatus, null);
            }
            if (savepointList.isEmpty()) {
                continue;
            }
            // Removal happens after the emptiness check, so a list emptied here adds nothing and
            // no skip entries.
            if (!queue.isEmpty()) {
                savepointList.removeIf((savepoint) -> queue.contains(savepoint.getId()));
            }
            // sort savepoints by 'created' from newest to oldest
            savepointList.sort(Comparator.comparing(Savepoint::getCreated).reversed());
            BackupRepository repository = gr.reattach(backupObject.getRepository());
            for (Savepoint savepoint : savepointList) {
                if (isSavepointAccessible(backupObject, repository, savepoint) &&
                        (!findLastNoThreatsMode || savepoint.isAccessible())) {
                    ExtendedSavepointInfo savepointInfo = new ExtendedSavepointInfo()
                            .setSavepoint(savepoint)
                            .setSourceObjectName(sourceName)
                            .setSourceObjectType(sourceType)
                            .setSourceRepositoryVid(InventoryTypeService.toVid(backupObject.getRepository()))
                            .setFindLastNoThreatsMode(findLastNoThreatsMode);
                    result.add(savepointInfo);
                } else {
                    skipList.add(new ExtendedSavepointInfo()
                            .setUnsupportedReason(ExtendedSavepointInfo.UnsupportedReason.INACCESSIBLE));
                }
            }
        }
        return result;
    }

    /**
     * False when the backup object's condition is not normal or its repository is inaccessible. On
     * a federated repository the actual member repository must be accessible and attached. On a
     * regular repository a savepoint without an actual repository id counts as accessible; with
     * one, that repository must load and be accessible.
     */
    private boolean isSavepointAccessible(BackupObject backupObject, BackupRepository repository, Savepoint savepoint) {
        if (!backupObject.getCondition().isNormal()) {
            return false;
        }

        if (repository != null && !repository.isAccessible()) {
            return false;
        }

        Long actualRepositoryId = savepoint.getActualRepositoryId();
        BackupRepository actualRepository = (actualRepositoryId == null) ?
                null : gr.get(BackupRepository.class, actualRepositoryId);

        if (repository != null && BackupRepository.TYPE.FEDERATED == repository.getType()) {
            // savepoint on federated repository is accessible only if its actual member
            // repository is accessible and attached
            return actualRepository != null && actualRepository.isAccessible() &&
                    Boolean.TRUE.equals(actualRepository.getStateInfo().getAttached());
        }

        // savepoint on regular repository is accessible only if
        // it's actualRepository is also accessible
        return actualRepositoryId == null ||
                (actualRepository != null && actualRepository.isAccessible());
    }

    /**
     * Reloads the savepoint before checking. If the savepoint or its backup object no longer
     * loads, this returns true, and the reload in reloadAndValidateSavepoint is what fails.
     */
    private boolean isSavepointAccessible(Savepoint savepoint, boolean findLastNoThreatsMode) throws BackupObjectServiceException {
        Savepoint latestSavepoint = gr.reattach(savepoint);
        BackupObject backupObject = latestSavepoint == null ? null : backupObjectService.getBackupObject(latestSavepoint);
        return backupObject == null
                || (isSavepointAccessible(backupObject, gr.reattach(backupObject.getRepository()), latestSavepoint)
                && (!findLastNoThreatsMode || latestSavepoint.isAccessible()));
    }

    /**
     * A failure to read exclusions is logged, and an empty list is returned, so the scan then runs
     * with no exclusions applied.
     */
    private List<String> getExcludedVidList() {
        List<String> excludedVidList = new ArrayList<>();
        try {
            List<RansomwareExclusionObject> exclusionObjects =
                    ransomwareExclusionItemService.getRansomwareExclusionObjects();
            for (RansomwareExclusionObject exclusionObject : exclusionObjects) {
                excludedVidList.add(exclusionObject.getSourceVid());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        alerter.l7info("services.ransomware.scan.excluded.vid.list", excludedVidList);
        return excludedVidList;
    }

    /**
     * Reloads the savepoint and its backup object. For a federated repository it reloads from the
     * actual member repository. Any failure, including a missing savepoint or backup object,
     * raises a SAVE_POINT_NOT_FOUND alarm and rethrows a generic RansomwareScanRunException.
     * processSingleSavepoint treats that as a per-savepoint error and continues.
     */
    private ReloadSavepointResponse reloadSavepoint(Savepoint savepoint, String sourceName,
                                                    String sourceType, String repositoryVid, Long activityId, DateTime processStartTime)
            throws RansomwareScanRunException {
        Savepoint latestSavepoint;
        BackupObject backupObject;
        try {
            latestSavepoint = gr.reattach(savepoint);
            if (latestSavepoint == null) {
                throw new RansomwareScanRunException(
                        Lang.get("services.ransomware.scan.run.savepoint.not.found"));
            }
            backupObject = backupObjectService.getBackupObject(latestSavepoint);
            if (backupObject == null) {
                throw new RansomwareScanRunException(
                        Lang.get("services.ransomware.scan.run.bo.not.found"));
            }
            BackupRepository repository = gr.reattach(backupObject.getRepository());
            if (repository.isFederatedRepository()) {
                repository = backupRepositoryService.getActualBackupRepository(backupObject, latestSavepoint);
            }
            backupDiscoveryService.reloadSavepoint(backupObject, latestSavepoint.getUuid(), repository);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                    new RansomwareScanRunFailedEvent(sourceName, sourceType, repositoryVid, null, activityId,
                            RansomwareScanRunFailedEvent.FAILED_REASON.SAVE_POINT_NOT_FOUND, null, null,
                            calculateSpentTime(processStartTime)));
            throw new RansomwareScanRunException(Lang.get("services.ransomware.scan.run.source.not.found"));
        }
        return new ReloadSavepointResponse(latestSavepoint, backupObject);
    }

    /**
     * Activity updates never fail the run; errors are only logged.
     */
    private void updateRansomwareScanActivity(String operationUuid, String activityContent, String scanServerName) {
        try {
            activityRansomwareScanService.updateRansomwareActivity(operationUuid, activityContent, scanServerName);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Before a server is chosen, a localized placeholder is shown in place of the name.
     */
    private String getScanServerName(ScanServer scanServer) {
        return scanServer != null && scanServer.getName() != null ? scanServer.getName() :
                Lang.get("activity.ransomware.find.scan.server");
    }

    /**
     * A single savepoint yields its backup name and creation time. Otherwise the count and a
     * pluralized label are used; an empty list therefore takes the count branch with 0. Any
     * failure yields null content rather than an exception.
     */
    private String generateContent(List<Savepoint> savepointList) {
        String content = null;
        try {
            String first;
            String second;
            if (savepointList.size() == 1) {
                Savepoint savepoint = savepointList.get(0);
                BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
                first = backupObject.getName();
                second = RenderingUtils.prettyDate(savepoint.getCreated(), LocaleUtils.getTimestampFormat9());
            } else {
                first = String.valueOf(savepointList.size());
                second = com.company.product.services.i18n.RenderingUtils.pluralFormat(
                        Lang.get("common.type.sp") + "{0}", savepointList.size());
            }
            content = Lang.get("activity.ransomware.scan.content", first, second).trim();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return content;
    }

    /**
     * Retries only when auto-retry is set and the log reports no free drive letter. For example,
     * autoRetry 2 and interval 5 allow up to 3 attempts, about 5 minutes apart. The previous mount
     * is closed and a drive-letter alarm raised before each retry. With auto-retry null, exactly
     * one attempt is made. After the last failure the failed response is returned.
     */
    private MountDiskResponse mountDisks(MountDiskRequest request, String sourceName,
                                         String sourceType, Long activityId, Integer autoRetryFailedSavepoints,
                                         Integer retryInterval, DateTime processStartTime) {
        MountDiskResponse mountDiskResponse = null;

        int maxRetryCount = autoRetryFailedSavepoints != null ? autoRetryFailedSavepoints : 0;
        int retryIntervalMinutes = retryInterval != null ? retryInterval : 0;

        int runCount = 0;
        long retryInMs = TimeUnit.MINUTES.toMillis(retryIntervalMinutes);

        StopListener stopListener = request.getStopListener();

        while (runCount <= maxRetryCount) {
            mountDiskResponse = scanServerService.processMountDisks(request);

            if (!mountDiskResponse.isFailed()) {
                return mountDiskResponse;
            }

            // A failed attempt after a stop is not retried. The failed response is returned as it
            // is.
            if (stopListener.isStopped()) {
                break;
            }

            boolean canRetry = false;
            String log = mountDiskResponse.getLog();
            if (autoRetryFailedSavepoints != null && log != null &&
                    log.contains(CAN_NOT_DETECT_DRIVE_LETTER_LOG)) {
                canRetry = true;
                alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                        new RansomwareScanRunDriveLetterNotFoundEvent(sourceName, sourceType, activityId,
                                calculateSpentTime(processStartTime)));
            }

            runCount++;

            // runCount has already counted this attempt. With a maximum of 2, the third failure
            // gives runCount 3 and ends the loop.
            if (!canRetry || runCount > maxRetryCount) {
                break;
            }

            // Closes the failed attempt's mount session so that a retry does not leave it open.
            String diskMountSessionUuid = mountDiskResponse.getDiskMountSessionUuid();
            if (diskMountSessionUuid != null) {
                closeDiskMountSession(diskMountSessionUuid);
            }
            alerter.l7info("services.ransomware.scan.mount.disk.retry.sleep",
                    retryInMs / 1000, runCount, maxRetryCount);

            // Sleeps in one-minute steps and checks the stop listener after each. An interval of 0
            // makes sleepTarget already reached, so the next attempt follows at once.
            long sleepTarget = System.currentTimeMillis() + retryInMs;
            while (System.currentTimeMillis() < sleepTarget) {
                try {
                    Thread.sleep(60_000L);
                } catch (InterruptedException ie) {
                    break;
                }
                if (stopListener.isStopped()) {
                    break;
                }
            }
        }

        return mountDiskResponse;
    }

    /**
     * Replaces the discovery-time savepoint with fresh data and fills the backup object and the
     * vids that later steps need. An unusable encrypted savepoint sets SAVEPOINT_SCAN_FAILED and
     * raises the missing-password alarm. It then returns false, which processSingleSavepoint turns
     * into a per-savepoint error.
     */
    private boolean reloadAndValidateSavepoint(RansomwareScanExecutionContext ctx,
                                               SavepointScanContext spContext)
            throws RansomwareScanRunException, ExecutionStoppedException, RansomwareScanTimeoutException {
        ReloadSavepointResponse reloadSavepointResponse = reloadSavepoint(
                spContext.savepoint, spContext.initialBackupName, spContext.sourceType,
                spContext.initialRepositoryVid, ctx.activityId, spContext.processStartTime);
        spContext.savepoint = reloadSavepointResponse.getSavepoint();
        spContext.backupObject = reloadSavepointResponse.getBackupObject();
        spContext.sourceVid = InventoryTypeService.toVid(spContext.backupObject);
        spContext.savepointVid = InventoryTypeService.toVid(spContext.savepoint);

        boolean canUseSavepoint;
        try {
            // Treated as unusable when the encryption check itself throws.
            canUseSavepoint = savepointEncryptionOptionsService.canUseSavepoint(spContext.savepoint);
        } catch (SavepointServiceException e) {
            alerter.error(e);
            canUseSavepoint = false;
        }
        if (!canUseSavepoint) {
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.SAVEPOINT_SCAN_FAILED;
            raiseEncryptionPasswordMissingAlarm(ctx, spContext);
            return false;
        }

        // Recorded on the run context for the clean-point-not-found response. The last savepoint
        // to pass validation wins.
        ctx.backupName = spContext.initialBackupName;
        ctx.repositoryVid = spContext.initialRepositoryVid;
        return true;
    }

    private void raiseEncryptionPasswordMissingAlarm(RansomwareScanExecutionContext ctx,
                                                     SavepointScanContext spContext) {
        alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                new RansomwareScanRunFailedEvent(spContext.initialBackupName, spContext.sourceType,
                        spContext.initialRepositoryVid, null, ctx.activityId,
                        RansomwareScanRunFailedEvent.FAILED_REASON.ENCRYPTED_SAVEPOINT_PASSWORD_MISSING,
                        null, null, calculateSpentTime(spContext.processStartTime)));
    }

    /**
     * Blocks until the scan server has capacity or the combined listener reports a stop or
     * timeout. The assert afterwards turns a stop or timeout during the wait into an exception, so
     * false means only "no capacity".
     */
    private boolean waitForAvailableWorkload(RansomwareScanExecutionContext ctx)
            throws ExecutionStoppedException, RansomwareScanTimeoutException {
        StopListener combinedStopListener = ctx.createCombinedStopListener();
        boolean workloadAvailable = scanServerService.waitForAvailableWorkload(
                ctx.scanServerId, ctx.scanSessionTimeout,
                combinedStopListener, ctx.request.getUuid());
        assertNotStopped(ctx.operationStopListener, ctx.scanSessionTimeoutListener);
        return workloadAvailable;
    }

    /**
     * Waits for the savepoint's transporter, or its federated member's transporter, to fall below
     * its load factor. It polls every 30 seconds until the session deadline. With no repository
     * vid, repository or transporter it proceeds. A null or non-positive factor means no limit.
     * False means stopped, timed out (TIMEOUT) or failed (SAVEPOINT_SCAN_FAILED).
     */
    @SuppressWarnings("PMD.NPathComplexity")
    protected boolean waitForAvailableTransporterLoad(RansomwareScanExecutionContext ctx,
                                                      SavepointScanContext spContext) {
        try {
            String requestUuid = ctx.request.getUuid();
            alerter.l7info("services.ransomware.scan.transporter.load.wait.start",
                    requestUuid, spContext.initialBackupName, spContext.initialRepositoryVid);

            // Resolve repository from the repository VID
            String repositoryVid = spContext.initialRepositoryVid;
            if (repositoryVid == null) {
                alerter.l7debug("services.ransomware.scan.transporter.load.skip.no.repository.vid",
                        requestUuid, spContext.initialBackupName);
                return true; // no repository context -> skip check
            }
            BackupRepository repository = InventoryUtils.get(gr, repositoryVid);
            if (repository == null) {
                alerter.l7debug("services.ransomware.scan.transporter.load.skip.repository.not.found",
                        requestUuid, repositoryVid);
                return true; // repository not found -> skip check
            }

            // Uses the member repository for this savepoint when it can be found, since that holds
            // the transporter doing the work.
            if (repository.isFederatedRepository()) {
                BackupRepository member = backupRepositoryService.getActualBackupRepository(
                        spContext.backupObject, spContext.savepointVid);
                if (member != null) {
                    repository = member;
                }
            }

            TransporterHost transporterHost = repository.getTransporterHost();
            if (transporterHost == null) {
                alerter.l7debug("services.ransomware.scan.transporter.load.skip.no.transporter",
                        requestUuid, repository.getName(), repositoryVid);
                return true;
            }

            StopListener stopListener = ctx.createCombinedStopListener();
            long sleepTime = 30_000;
            long startTime = System.currentTimeMillis();

            // Wait until under limit or session timeout
            while (System.currentTimeMillis() < ctx.scanSessionTimeout) {
                long currentTime = System.currentTimeMillis();
                long remainingTime = ctx.scanSessionTimeout - currentTime;

                if (stopListener != null && stopListener.isStopped()) {
                    alerter.l7info("services.ransomware.scan.transporter.load.wait.stopped",
                            requestUuid, transporterHost.getId(), currentTime - startTime);
                    return false; // stopped by user or operation
                }

                // Determine limit
                int maxLoad = transporterHost.getLoadFactor() == null
                        ? 0 : transporterHost.getLoadFactor();

                // Query current load
                int currentLoad = 0;
                TransporterLoadResponse loadStats =
                        transporterService.getTransporterLoadStats(transporterHost);
                // Invalid or missing stats count as load 0, which always lets the scan proceed.
                if (loadStats != null && loadStats.isValid()) {
                    currentLoad = loadStats.getCurrentLoad();
                }

                // For example, with a factor of 4, a load of 3 proceeds and a load of 4 waits
                // another 30 seconds.
                if (maxLoad <= 0 || currentLoad < maxLoad) {
                    alerter.l7info("services.ransomware.scan.transporter.load.wait.success",
                            requestUuid, transporterHost.getId(), currentLoad, maxLoad,
                            System.currentTimeMillis() - startTime);
                    return true;
                }

                alerter.l7debug("services.ransomware.scan.transporter.load.wait.busy",
                        requestUuid, transporterHost.getId(), currentLoad, maxLoad, remainingTime);

                try {
                    alerter.l7debug("services.ransomware.scan.transporter.load.wait.sleeping",
                            requestUuid, transporterHost.getId(), sleepTime, remainingTime);
                    Thread.sleep(sleepTime);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            alerter.l7info("services.ransomware.scan.transporter.load.wait.timeout",
                    requestUuid, transporterHost.getId(), System.currentTimeMillis() - startTime);
            // TIMEOUT makes processSingleSavepoint return false, so no further savepoints are
            // tried.
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.TIMEOUT;
            return false;
        } catch (Throwable t) {
            alerter.error(t);
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.SAVEPOINT_SCAN_FAILED;
            return false;
        }
    }

    /**
     * The lock is checked with LockUtils.assertLocked before it is recorded. Once recorded in
     * ctx.locks under LOCK, exactly one of the scan callback, the re-check path or
     * cleanupLockedSavepoints later removes and unlocks it.
     */
    private void lockSavepoint(RansomwareScanExecutionContext ctx,
                               SavepointScanContext spContext) throws BackupServiceException, LockServiceException {
        // Lock the savepoint while it is being scanned.
        LockContainer lockContainer = backupService.lockSavepointForProcessing(
                spContext.savepoint, spContext.backupObject,
                DEFAULT_LOCK_OWNER,
                false,
                false,
                LockingConstants.LOCK_REASON.RANSOMWARE_SCAN);
        LockUtils.assertLocked(lockContainer);
        spContext.lockContainer = lockContainer;
        synchronized (LOCK) {
            ctx.locks.add(lockContainer);
        }
    }

    /**
     * Gets an agent session on the scan server, reusing an existing one unless the supplier is
     * invoked. The session is recorded for cleanup. Antivirus info is fetched once per run. Any
     * failure sets SCAN_SERVER_UNAVAILABLE and throws, which stops the whole savepoint loop.
     */
    private void ensureAgentSession(RansomwareScanExecutionContext ctx,
                                    SavepointScanContext spContext, StopCleanupContext stopCtx)
            throws RansomwareScanRunException {
        String agentSessionUuid;
        final boolean[] created = new boolean[1];
        try {
            CreateAgentRequest createAgentRequest = scanServerService.createAgentRequest(
                    spContext.sourceVid, spContext.savepointVid, ctx.scanServerId, null);
            agentSessionUuid = scanServerService.acquireAgentSession(
                    ctx.scanServerId, createAgentRequest,
                    () -> {
                        // Set only when acquireAgentSession invokes the supplier. Its value
                        // afterwards tells a new session from a reused one.
                        created[0] = true;
                        return createNewAgentSession(ctx, createAgentRequest);
                    });
        } catch (RansomwareScanRunException e) {
            // already handled (failedReason set by createNewAgentSession)
            throw e;
        } catch (Throwable t) {
            alerter.error(t);
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.SCAN_SERVER_UNAVAILABLE;
            throw new RansomwareScanRunException();
        }

        if (!created[0]) {
            // Only ever set to true here, for the remainder of the run. handleMountFailure reads
            // it to mark the server's sessions for closing on release.
            ctx.agentSessionReused = true;
        }

        spContext.agentSessionUuid = agentSessionUuid;
        // Track the session so cleanup can close it; skip if it is already tracked.
        if (!stopCtx.responseRef.get().getAgentSessionUuids().contains(agentSessionUuid)) {
            stopCtx.responseRef.get().getAgentSessionUuids().add(agentSessionUuid);
        }

        // Null only until the first session of the run yields antivirus info. A new session fills
        // it in createNewAgentSession, so this branch is mostly for reused sessions.
        if (ctx.antivirusInfo == null) {
            try {
                ctx.antivirusInfo = scanServerService.getAntivirusInfo(agentSessionUuid);
                setDefaultUnrecognizedExitCodeMessage(ctx.antivirusInfo);
            } catch (Throwable t) {
                alerter.error(t);
                if (!created[0]) {
                    // reused session may be dirty, mark it for closing on release
                    scanServerService.markCloseOnRelease(ctx.scanServerId);
                }
                ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.SCAN_SERVER_UNAVAILABLE;
                throw new RansomwareScanRunException();
            }
        }
    }

    /**
     * The session is recorded for cleanup before the antivirus call. If that call fails, the
     * session is still closed at the end of the run.
     */
    private String createNewAgentSession(RansomwareScanExecutionContext ctx, CreateAgentRequest createAgentRequest)
            throws RansomwareScanRunException {
        try {
            CreateAgentResponse createAgentResponse = scanServerService.createAgentSession(createAgentRequest);
            String agentSessionUuid = createAgentResponse.getSessionUuid();
            // add to response immediately so session is closed on cleanup and not leaking
            ctx.response.getAgentSessionUuids().add(agentSessionUuid);

            ctx.antivirusInfo = scanServerService.getAntivirusInfo(agentSessionUuid);
            setDefaultUnrecognizedExitCodeMessage(ctx.antivirusInfo);

            return agentSessionUuid;
        } catch (Throwable t) {
            alerter.error(t);
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.SCAN_SERVER_UNAVAILABLE;
            throw new RansomwareScanRunException();
        }
    }

    /**
     * Gives the scan request a generic message for antivirus exit codes that have no message of
     * their own.
     */
    private void setDefaultUnrecognizedExitCodeMessage(AntivirusInfo antivirusInfo) {
        if (antivirusInfo.getUnrecognizedExitCodeMessage() == null) {
            // fall back to a generic message
            antivirusInfo.setUnrecognizedExitCodeMessage(
                    Lang.get("services.ransomware.scan.antivirus.unrecognized.exit.code"));
        }
    }

    /**
     * Mounts the savepoint's disks, with retries, and records the mount session in the shared list
     * under its monitor so stop cleanup can close it. It returns false after handleMountFailure
     * when no disks are found to scan. On that path the savepoint lock stays in ctx.locks until
     * cleanupLockedSavepoints.
     */
    private boolean mountDisksForScan(RansomwareScanExecutionContext ctx,
                                      SavepointScanContext spContext)
            throws ExecutionStoppedException, RansomwareScanTimeoutException,
            AgentServiceException, ScanServerServiceException {

        assertNotStopped(ctx.operationStopListener, ctx.scanSessionTimeoutListener);

        MountDiskRequest mountDiskRequest = new MountDiskRequest()
                .setUuid(ctx.request.getUuid())
                .setAgentSessionUuid(spContext.agentSessionUuid)
                .setBackupObject(spContext.backupObject)
                .setSavepointVid(spContext.savepointVid)
                .setSourceVid(spContext.sourceVid)
                .setStopListener(ctx.createCombinedStopListener());

        MountDiskResponse mountDiskResponse = mountDisks(mountDiskRequest,
                spContext.initialBackupName, spContext.sourceType, ctx.activityId,
                ctx.autoRetryFailedSavepoints, ctx.retryInterval, spContext.processStartTime);

        spContext.diskMountSessionUuid =
                mountDiskResponse != null ? mountDiskResponse.getDiskMountSessionUuid() : null;
        if (spContext.diskMountSessionUuid != null) {
            List<String> mounts = ctx.response.getDiskMountSessionUuids();
            synchronized (mounts) {
                mounts.add(spContext.diskMountSessionUuid);
            }
        }

        // A stop or deadline reached during mounting ends here, after the session was recorded, so
        // cleanup can still close it.
        assertNotStopped(ctx.operationStopListener, ctx.scanSessionTimeoutListener);

        spContext.disksToScan = scanServerService.getDisksToScan(
                spContext.agentSessionUuid, mountDiskResponse,
                CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP);
        if (spContext.disksToScan.isEmpty()) {
            handleMountFailure(ctx, spContext, mountDiskResponse);
            return false;
        }

        return true;
    }

    /**
     * Turns the mount failure reason string into alarm reasons, defaulting to a transporter
     * internal error. A Windows scan server used for a Linux savepoint overrides any mount reason.
     * The alarm is then raised, and a synthetic failed scan response is recorded, which makes
     * determineFinalState set SAVEPOINT_SCAN_FAILED.
     */
    protected void handleMountFailure(RansomwareScanExecutionContext ctx, SavepointScanContext spContext,
                                      MountDiskResponse mountDiskResponse) throws ScanServerServiceException {
        if (ctx.agentSessionReused) {
            scanServerService.markCloseOnRelease(ctx.scanServerId);
        }

        RansomwareScanRunFailedEvent.FAILED_REASON failedReason =
                RansomwareScanRunFailedEvent.FAILED_REASON.MOUNT_DISK_FAILED;

        RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON failedMountDiskReason =
                RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.TRANSPORTER_INTERNAL_ERROR;
        if (mountDiskResponse != null && mountDiskResponse.getReason() != null) {
            // A missing recovery point is reported as SAVE_POINT_NOT_FOUND with no mount reason.
            // That null also skips the Windows-for-Linux override below.
            if ("Recovery point not found".equals(mountDiskResponse.getReason())) {
                failedReason = RansomwareScanRunFailedEvent.FAILED_REASON.SAVE_POINT_NOT_FOUND;
                // Backup not found in repository
                failedMountDiskReason = null;
            } else if ("transporter load is exceeding the limit".equals(mountDiskResponse.getReason())) {
                failedMountDiskReason =
                        RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.TRANSPORTER_MAXIMUM_LOAD_EXCEEDED;
            } else if (Lang.get("services.rts.diskmount.no.free.drive.letter").equals(mountDiskResponse.getReason())) {
                failedMountDiskReason =
                        RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.NOT_ENOUGH_DRIVE_LETTERS;
            } else if (!scanServerService.isWindowsScanServer(ctx.scanServerId) &&
                    "Partition not mounted.".equals(mountDiskResponse.getReason())) {
                failedMountDiskReason = RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.PARTITION_MOUNT_FAILED;
            } else if ("Transporter internal error".equals(mountDiskResponse.getReason())) {
                // A transporter internal error becomes an unreachable private address when the
                // actual repository's transporter host is of the AWS type.
                failedMountDiskReason = isEc2TransporterRepository(spContext)
                        ? RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.EC2_PRIVATE_ADDRESS_UNREACHABLE
                        : RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.TRANSPORTER_INTERNAL_ERROR;
            }
        }
        // Override the mount disk reason when a Windows scan server is used for a Linux savepoint.
        if (failedMountDiskReason != null && isWindowsScanServerForLinuxSavepoint(spContext.savepoint.getId(), ctx.scanServerId)) {
            failedMountDiskReason = RansomwareScanRunFailedEvent.FAILED_MOUNT_DISK_REASON.USE_WINDOWS_SCAN_SERVER_FOR_LINUX_SAVEPOINT;
        }

        alerter.l7error("services.ransomware.scan.mount.disk.fail",
                ctx.request.getUuid(), spContext.savepointInfo.toString(),
                mountDiskResponse.getReason(),
                failedMountDiskReason != null ? failedMountDiskReason : failedReason);

        ScanServer scanServer = scanServerService.getScanServer(ctx.scanServerId);
        alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                new RansomwareScanRunFailedEvent(ctx.backupName, spContext.sourceType,
                        spContext.initialRepositoryVid, scanServer.getName(), ctx.activityId, failedReason,
                        failedMountDiskReason, null, calculateSpentTime(spContext.processStartTime)));

        // Uses the (empty) disk map and the backup name. This response goes to failedScanResponses
        // only, not to scanDiskResponses, so it is not counted as scanned.
        ScanDiskResponse mountDiskFailResponse = (ScanDiskResponse) new ScanDiskResponse()
                .setBackupName(spContext.initialBackupName)
                .setDisks(spContext.disksToScan)
                .setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
                .setFailed(true);
        ctx.failedScanResponses.add(mountDiskFailResponse);
    }

    /**
     * A failing Windows-server check is logged and returns false, so the mount reason is kept.
     */
    private boolean isWindowsScanServerForLinuxSavepoint(Long savepointId, Long scanServerId) {
        try {
            return isLinuxSavepoint(savepointId) && scanServerId != null &&
                    scanServerService.isWindowsScanServer(scanServerId);
        } catch (ScanServerServiceException e) {
            alerter.error("Failed to determine mount failure reason", e);
            return false;
        }
    }

    /**
     * Failing to resolve the repository yields false, so the reason stays a transporter internal
     * error.
     */
    private boolean isEc2TransporterRepository(SavepointScanContext spContext) {
        try {
            BackupRepository br = backupRepositoryService.getActualBackupRepository(
                    spContext.backupObject, spContext.savepointVid);
            return br != null
                    && br.getTransporterHost() != null
                    && br.getTransporterHost().getType() == TransporterHost.TYPE.AWS;
        } catch (BackupObjectServiceException e) {
            alerter.error("Failed to resolve repository transporter type for EC2 detection", e);
            return false;
        }
    }

    /**
     * A source VM that cannot be detected counts as not Linux.
     */
    private boolean isLinuxSavepoint(Long savepointId) {
        VirtualMachine vm = scanServerService.detectSourceVm(savepointId);
        return vm != null && !vm.isWindowsPlatform();
    }

    /**
     * The mode flag is set before the request is built because createScanDiskRequest reads it to
     * choose sync or async. The request is added to scanRequests before submission so the wait and
     * stop cleanup can see it. In find-last mode the synchronous result goes back to the request,
     * and a scan that did not fail makes the step CLEAN.
     */
    private void executeScanForSavepoint(RansomwareScanExecutionContext ctx,
                                         SavepointScanContext spContext) {
        ctx.isFindLastNoThreatsMode = spContext.savepointInfo.isFindLastNoThreatsMode();

        ScanDiskRequest scanDiskRequest = createScanDiskRequest(ctx, spContext);
        ctx.scanRequests.add(scanDiskRequest);

        scanServerService.onSessionStartScanning(ctx.scanServerId, ctx.scanSessionUuid, spContext.savepoint);

        boolean scanSubmitted = false;
        try {
            ScanDiskResponse scanDiskResponse;
            try {
                scanDiskResponse = scanServerService.scanDisk(scanDiskRequest);
            } catch (RuntimeException | Error e) {
                // Only synchronous find-last requests are told of the failure here. Normal
                // requests are async, and their outcome arrives through the callback.
                if (ctx.isFindLastNoThreatsMode) {
                    scanDiskRequest.failure(e);
                }
                throw e;
            }
            scanSubmitted = true;
            if (ctx.isFindLastNoThreatsMode) {
                scanDiskRequest.success(scanDiskResponse);
                if (!scanDiskResponse.isFailed()) {
                    ctx.hasLastNoThreats = true;
                    ctx.findLastOutcome = FindLastOutcome.CLEAN;
                }
            }
        } finally {
            // Scan was not submitted, so no callback will complete the session;
            // in findLast mode processSingleSavepoint completes it.
            if (!ctx.isFindLastNoThreatsMode && !scanSubmitted) {
                scanServerService.onSessionCompleteScanning(ctx.scanServerId, ctx.scanSessionUuid, spContext.savepoint);
            }
        }
    }

    /**
     * Built with the context's current mode flag. Find-last requests run synchronously, others
     * asynchronously with the callback below. The combined listener lets a stop or the session
     * deadline cut a scan short.
     */
    private ScanDiskRequest createScanDiskRequest(RansomwareScanExecutionContext ctx,
                                                  SavepointScanContext spContext) {
        ScanDiskRequest request = new ScanDiskRequest()
                .setUuid(ctx.request.getUuid())
                .setAgentSession(spContext.agentSessionUuid)
                .setScanTimeout(ctx.scanTimeout)
                .setDisks(spContext.disksToScan)
                .setBackupName(spContext.initialBackupName)
                .setAntivirusInfo(ctx.antivirusInfo)
                .setStopListener(ctx.createCombinedStopListener());

        // FIND_LAST mode runs synchronous scans set as async = false
        request.setAsync(!ctx.isFindLastNoThreatsMode);
        request.setCallback(createScanCallback(ctx, spContext));

        return request;
    }

    /**
     * Copies the per-savepoint values when the request is created, so the callback works with the
     * savepoint, mount and lock of this scan.
     */
    private CompletionHandler createScanCallback(RansomwareScanExecutionContext ctx,
                                                 SavepointScanContext spContext) {
        final Savepoint finalSavepoint = spContext.savepoint;
        final String finalBackupName = spContext.initialBackupName;
        final String finalRepositoryVid = spContext.initialRepositoryVid;
        final String savepointVid = spContext.savepointVid;
        final String sourceType = spContext.sourceType;
        final Map<String, String> disksToScan = spContext.disksToScan;
        final LockContainer lockContainer = spContext.lockContainer;
        final String diskMountSessionUuid = spContext.diskMountSessionUuid;
        final DateTime processStartTime = spContext.processStartTime;
        final boolean findLastAttempt = spContext.savepointInfo.isFindLastNoThreatsMode();

        return (success, throwable, result) -> handleScanCallback(ctx, finalSavepoint,
                finalBackupName, finalRepositoryVid, savepointVid, sourceType, disksToScan,
                lockContainer, diskMountSessionUuid, processStartTime, findLastAttempt, result);
    }

    /**
     * Runs when a scan finishes. A post-scan warning is always raised. If the run has stopped or
     * passed its deadline, results are not processed or saved, though finally still releases the
     * lock and records the response. Otherwise alarms are raised, the log is saved, and the mount
     * is closed with the session signalled complete.
     */
    private void handleScanCallback(RansomwareScanExecutionContext ctx, Savepoint finalSavepoint,
                                    String finalBackupName, String finalRepositoryVid, String savepointVid,
                                    String sourceType, Map<String, String> disksToScan, LockContainer lockContainer,
                                    String diskMountSessionUuid, DateTime processStartTime,
                                    boolean findLastAttempt, Object result) {
        ScanDiskResponse scanDiskResponse = null;
        try {
            scanDiskResponse = prepareScanResponse(finalBackupName, disksToScan, result);

            if (scanDiskResponse.getPostScanWarning() != null) {
                handleWarningResult(ctx, finalBackupName, finalRepositoryVid, sourceType,
                        scanDiskResponse.getPostScanWarning());
            }

            if (ctx.createCombinedStopListener().isStopped()) {
                return;
            }

            processScanResults(ctx, finalSavepoint, finalBackupName, finalRepositoryVid,
                    savepointVid, sourceType, scanDiskResponse, processStartTime);
            saveScanResultsToDatabase(ctx, finalSavepoint, savepointVid, scanDiskResponse, disksToScan);
            cleanupAfterScan(ctx, finalSavepoint, diskMountSessionUuid, findLastAttempt);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            finalizeCallback(ctx, scanDiskResponse, lockContainer);
        }
    }

    /**
     * A null result becomes a failed ERROR response for the scanned disks, so it still counts in
     * processing and in the response list.
     */
    private ScanDiskResponse prepareScanResponse(String backupName,
                                                 Map<String, String> disksToScan, Object result) {
        if (result == null) {
            return (ScanDiskResponse) new ScanDiskResponse()
                    .setBackupName(backupName)
                    .setDisks(disksToScan)
                    .setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
                    .setFailed(true);
        }
        return (ScanDiskResponse) result;
    }

    /**
     * Only INFECTED, ERROR and WARNING raise alarms; any other result type raises none here.
     */
    private void processScanResults(RansomwareScanExecutionContext ctx, Savepoint finalSavepoint,
                                    String finalBackupName, String finalRepositoryVid, String savepointVid,
                                    String sourceType, ScanDiskResponse scanDiskResponse,
                                    DateTime processStartTime) {
        ScanDiskResponse.SCAN_RESULT_TYPE scanResultType = scanDiskResponse.getType();
        String reason = scanDiskResponse.getReason();

        switch (scanResultType) {
            case INFECTED:
                handleInfectedResult(ctx, finalBackupName, finalRepositoryVid, savepointVid, sourceType);
                break;
            case ERROR:
                handleErrorResult(ctx, finalBackupName, finalRepositoryVid, sourceType,
                        scanDiskResponse, reason, processStartTime);
                break;
            case WARNING:
                handleWarningResult(ctx, finalBackupName, finalRepositoryVid, sourceType, reason);
                break;
        }
    }

    /**
     * After-backup runs raise the infection alarm against the job; other triggers raise it against
     * the ransomware scan source.
     */
    private void handleInfectedResult(RansomwareScanExecutionContext ctx, String finalBackupName,
                                      String finalRepositoryVid, String savepointVid, String sourceType) {
        if (RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_AFTER_BACKUP.equals(ctx.request.getScanTriggerType())) {
            raiseJobInfectedAlarm(ctx, finalBackupName, finalRepositoryVid, savepointVid, sourceType);
        } else {
            raiseInfectedAlarm(ctx, finalBackupName, finalRepositoryVid, savepointVid, sourceType);
        }
    }

    /**
     * The job is loaded by the request's job id. Its type, target storage type and hypervisor type
     * select the job descriptor shown in the alarm.
     */
    private void raiseJobInfectedAlarm(RansomwareScanExecutionContext ctx, String finalBackupName,
                                       String finalRepositoryVid, String savepointVid, String sourceType) {
        Job job = gr.get(Job.class, ctx.request.getJobId());
        JobTypeDescriptor descriptor = eventRenderingService.describe(
                JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
        alerter.alarmError(EventConstants.SOURCE.JOB,
                new RansomwareScanRunJobInfectedEvent(finalBackupName, sourceType, job, descriptor,
                        ctx.activityId, finalRepositoryVid, savepointVid));
    }

    private void raiseInfectedAlarm(RansomwareScanExecutionContext ctx, String finalBackupName,
                                    String finalRepositoryVid, String savepointVid, String sourceType) {
        alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                new RansomwareScanRunInfectedEvent(finalBackupName, sourceType, finalRepositoryVid,
                        ctx.activityId, savepointVid));
    }

    /**
     * A failed lookup of the server name only leaves the name null in the alarm. The response goes
     * to failedScanResponses, so determineFinalState later sets SAVEPOINT_SCAN_FAILED, and
     * hasErrors is set as well.
     */
    private void handleErrorResult(RansomwareScanExecutionContext ctx, String finalBackupName,
                                   String finalRepositoryVid, String sourceType, ScanDiskResponse scanDiskResponse,
                                   String reason, DateTime processStartTime) {
        String scanServerName = null;
        try {
            ScanServer scanServer = scanServerService.getScanServer(ctx.scanServerId);
            scanServerName = scanServer.getName();
        } catch (ScanServerServiceException e) {
            alerter.error(e);
        }
        alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                new RansomwareScanRunFailedEvent(finalBackupName, sourceType, finalRepositoryVid,
                        scanServerName, ctx.activityId,
                        RansomwareScanRunFailedEvent.FAILED_REASON.SCAN_DISK_FAILED,
                        null, reason, calculateSpentTime(processStartTime)));
        ctx.failedScanResponses.add(scanDiskResponse);
        ctx.hasErrors.set(true);
    }

    /**
     * Used both for WARNING results and for post-scan warnings that arrive with other result
     * types.
     */
    private void handleWarningResult(RansomwareScanExecutionContext ctx, String finalBackupName,
                                     String finalRepositoryVid, String sourceType, String reason) {
        alerter.alarmWarning(EventConstants.SOURCE.RANSOMWARE_SCAN,
                new RansomwareScanRunWarningEvent(finalBackupName, sourceType, finalRepositoryVid,
                        reason, ctx.activityId));
    }

    /**
     * Builds the full scan log and saves it to log storage when the backup object and its actual
     * repository resolve. The returned log id is then linked to the response and the savepoint
     * record. The savepoint ransomware info is created even without storage. All failures are
     * logged and swallowed, so the callback continues to close the mount.
     */
    private void saveScanResultsToDatabase(RansomwareScanExecutionContext ctx, Savepoint finalSavepoint,
                                           String savepointVid, ScanDiskResponse scanDiskResponse,
                                           Map<String, String> disksToScan) {
        CreateSavepointRansomwareInfoRequest request = new CreateSavepointRansomwareInfoRequest()
                .setSavepoint(finalSavepoint)
                .setScanMethod(ctx.request.getScanMethod())
                .setScanServerId(ctx.scanServerId)
                .setAntivirusName(ctx.antivirusInfo.getName())
                .setScanResultType(scanDiskResponse.getType())
                .setDisksToScan(disksToScan);
        try {
            RansomwareScanLog fullScanLog =
                    scanServerService.createScanLog(ctx.scanServerId, scanDiskResponse, false);

            fullScanLog.setCreatedTime(DatetimeUtils.getCurrentDatetime());
            fullScanLog.setScanMethod(ctx.request.getScanMethod() != null ? ctx.request.getScanMethod().name() : null);
            fullScanLog.setSavepointRansomwareScanStatus(toSavepointRansomwareScanStatus(
                    scanDiskResponse.getType(), fullScanLog.getInfectedFiles()));

            BackupObject backupObject = backupObjectService.getBackupObject(finalSavepoint);
            BackupRepository actualBackupRepository = backupRepositoryService.getActualBackupRepository(backupObject, savepointVid);

            if (backupObject != null && actualBackupRepository != null) {
                RansomwareScanLogStorageService.ScanContext scanContext = new RansomwareScanLogStorageService.ScanContext()
                        .setTenantId(MultitenancyInfoService.getTenantIdentifier())
                        .setRepositoryUuid(actualBackupRepository.getUuid())
                        .setBackupObjectId(backupObject.getId())
                        .setSavepointId(finalSavepoint.getId());
                String scanLogId = ransomwareScanLogStorageService.saveLog(scanContext, fullScanLog);
                scanDiskResponse.setScanLogId(scanLogId);
                request.setScanLogId(scanLogId)
                        .setInfectedFileCount(fullScanLog.getInfectedFiles() != null
                                ? fullScanLog.getInfectedFiles().size() : 0);
            }

            scanServerService.createSavepointRansomwareInfo(request);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Maps a result type to a stored status name. INFECTED maps to INFECTED, SUCCESS to
     * NO_THREAT_DETECTED, and WARNING depends on whether infected files were listed. For example,
     * WARNING with one infected file gives INFECTED. Other types, and null, give null.
     */
    private static String toSavepointRansomwareScanStatus(
            ScanDiskResponse.SCAN_RESULT_TYPE type, List<String> infectedFiles) {
        if (type == null) return null;
        switch (type) {
            case INFECTED:
                return SavepointRansomwareScan.SCAN_STATUS.INFECTED.name();
            case WARNING:
                return (infectedFiles != null && !infectedFiles.isEmpty())
                        ? SavepointRansomwareScan.SCAN_STATUS.INFECTED.name()
                        : SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.name();
            case SUCCESS:
                return SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.name();
            default:
                return null;
        }
    }

    /**
     * The mount is removed from the shared list only when its close succeeded. A failed close
     * stays listed for the final cleanup pass. In find-last mode processSingleSavepoint signals
     * completion, so this skips it there.
     */
    private void cleanupAfterScan(RansomwareScanExecutionContext ctx, Savepoint finalSavepoint,
                                  String diskMountSessionUuid, boolean findLastAttempt) {
        if (closeDiskMountSession(diskMountSessionUuid)) {
            List<String> mounts = ctx.response.getDiskMountSessionUuids();
            synchronized (mounts) {
                mounts.remove(diskMountSessionUuid);
            }
        }
        if (!findLastAttempt) {
            scanServerService.onSessionCompleteScanning(ctx.scanServerId, ctx.scanSessionUuid, finalSavepoint);
        }
    }

    /**
     * Removing the lock under LOCK is the claim: only the caller that removes it unlocks it. If
     * unlocking fails, the lock goes back into the list so cleanupLockedSavepoints tries again. A
     * recorded response is signalled so that waitingAllScanTaskDone can count it.
     */
    private void finalizeCallback(RansomwareScanExecutionContext ctx, ScanDiskResponse scanDiskResponse, LockContainer lockContainer) {
        if (lockContainer != null) {
            boolean claimed;
            synchronized (LOCK) {
                claimed = ctx.locks.remove(lockContainer);
            }
            if (claimed) {
                try {
                    lockService.unlock(lockContainer);
                } catch (Throwable t) {
                    alerter.error("Failed to unlock savepoint", t);
                    synchronized (LOCK) {
                        ctx.locks.add(lockContainer);
                    }
                }
            }
        }

        if (scanDiskResponse != null) {
            ctx.scanDiskResponses.add(scanDiskResponse);
            scanServerService.signalScanResponseAdded(ctx.request.getUuid());
        }
    }

    /**
     * Returns true to go on to the next savepoint and false to stop the loop. Inaccessible
     * savepoints are skipped as EXCLUDED, and mount failures return true. A stop, timeout, no
     * workload, busy transporter or unavailable scan server returns false. Phases run in order:
     * access check, reload, workload, transporter, lock, access re-check, agent session, mount,
     * scan.
     */
    protected boolean processSingleSavepoint(RansomwareScanExecutionContext ctx,
                                             ExtendedSavepointInfo savepointInfo, StopCleanupContext stopCtx) {

        alerter.l7info("services.ransomware.scan.run.savepoint.to.process",
                ctx.request.getUuid(), savepointInfo.toString());

        SavepointScanContext spContext = new SavepointScanContext(savepointInfo);

        try {
            // Each savepoint reloads fresh data from DB, so accessibility can be changed by external processes
            if (!isSavepointAccessible(spContext.savepoint, savepointInfo.isFindLastNoThreatsMode())) {
                ctx.inaccessibleSkipCount++;
                ctx.findLastOutcome = FindLastOutcome.EXCLUDED;
                alerter.l7info("services.ransomware.scan.run.savepoint.inaccessible",
                        ctx.request.getUuid(), savepointInfo.toString());
                return true;
            }

            if (!reloadAndValidateSavepoint(ctx, spContext)) {
                // The reason and alarm were already set by reloadAndValidateSavepoint. This
                // exception routes the savepoint to the error handling below, which continues with
                // the next savepoint.
                throw new RansomwareScanRunException();
            }

            if (!waitForAvailableWorkload(ctx)) {
                ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.TIMEOUT;
                return false;
            }

            if (!waitForAvailableTransporterLoad(ctx, spContext)) {
                return false;
            }

            lockSavepoint(ctx, spContext);

            // Re-check accessibility after the savepoint has been locked
            if (!isSavepointAccessible(spContext.savepoint, savepointInfo.isFindLastNoThreatsMode())) {
                finalizeCallback(ctx, null, spContext.lockContainer);
                ctx.inaccessibleSkipCount++;
                ctx.findLastOutcome = FindLastOutcome.EXCLUDED;
                alerter.l7info("services.ransomware.scan.run.savepoint.inaccessible",
                        ctx.request.getUuid(), savepointInfo.toString());
                return true;
            }

            // Ensure agent + AV info
            ensureAgentSession(ctx, spContext, stopCtx);

            if (!mountDisksForScan(ctx, spContext)) {
                // A mount failure has already been reported and recorded, so the run goes on to
                // the next savepoint.
                return true;
            }

            executeScanForSavepoint(ctx, spContext);

            return true;
        } catch (ExecutionStoppedException | RansomwareScanTimeoutException e) {
            // The loop stops without any alarm. waitForAllScansToComplete then rethrows the stop
            // or timeout, and handleScanExecutionException maps it to STOPPED or TIMEOUT.
            return false;
        } catch (RansomwareScanRunException e) {
            handleSavepointProcessingException(ctx, spContext, e);
            return shouldContinueAfterError(ctx);
        } catch (Throwable t) {
            alerter.error(t);
            handleSavepointProcessingException(ctx, spContext, t);
            return shouldContinueAfterError(ctx);
        } finally {
            // In findLast mode the scan session is completed here,
            // in other modes the async callback does it.
            if (spContext.savepointInfo.isFindLastNoThreatsMode()) {
                // Runs on every exit in find-last mode, including skips and errors. The scan
                // server always sees a matching completion for a savepoint this run considered.
                scanServerService.onSessionCompleteScanning(ctx.scanServerId, ctx.scanSessionUuid, spContext.savepoint);
            }
        }
    }

    /**
     * Only RejectedExecutionException raises the rejected-task alarm. Other errors have already
     * been reported by the step that failed.
     */
    private void handleSavepointProcessingException(RansomwareScanExecutionContext ctx,
                                                    SavepointScanContext spContext, Throwable t) {
        if (t instanceof RejectedExecutionException) {
            alerter.alarmError(EventConstants.SOURCE.RANSOMWARE_SCAN,
                    new RansomwareScanTaskRejectedEvent(ctx.activityId, ctx.activityName));
        }
    }

    /**
     * The loop stops only when the scan server was unavailable. failedReason is not cleared
     * between savepoints, so once that reason is set, every later error also stops the loop.
     */
    private boolean shouldContinueAfterError(RansomwareScanExecutionContext ctx) {
        return ctx.failedReason == null ||
                !ctx.failedReason.equals(ExecuteDiskScanResponse.FAILED_REASON.SCAN_SERVER_UNAVAILABLE);
    }

    /**
     * Waits on every submitted request until responses arrive or the session deadline passes, then
     * turns a stop or timeout into an exception.
     */
    private void waitForAllScansToComplete(RansomwareScanExecutionContext ctx)
            throws ExecutionStoppedException, RansomwareScanTimeoutException {
        scanServerService.waitingAllScanTaskDone(
                ctx.request.getUuid(), ctx.scanRequests, ctx.scanDiskResponses,
                ctx.scanSessionTimeout, ctx.operationStopListener);
        assertNotStopped(ctx.operationStopListener, ctx.scanSessionTimeoutListener);
    }

    /**
     * Precedence, in order: no scan requests gives NONE_SAVEPOINT_SCANNED, unless a reason is
     * already set or every savepoint was skipped as inaccessible. A find-last run with no clean
     * savepoint gives CLEAN_POINT_NOT_FOUND and copies the last backup name and repository vid.
     * Any failed scan or mount response gives SAVEPOINT_SCAN_FAILED.
     */
    private void determineFinalState(RansomwareScanExecutionContext ctx) {
        if (ctx.scanRequests.isEmpty()) {
            // No scan requests at all
            if (ctx.failedReason == null && !ctx.allSkippedAsInaccessible()) {
                ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.NONE_SAVEPOINT_SCANNED;
            }
        } else if (ctx.isFindLastNoThreatsMode && !ctx.hasLastNoThreats) {
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.CLEAN_POINT_NOT_FOUND;
            ctx.response.setBackupName(ctx.backupName).setRepositoryVid(ctx.repositoryVid);
        } else if (!ctx.failedScanResponses.isEmpty()) {
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.SAVEPOINT_SCAN_FAILED;
        }
    }

    /**
     * A timeout gives FAILED with TIMEOUT, a stop gives STOPPED, and anything else gives FAILED,
     * keeping an existing reason or using INTERNAL_ERROR.
     */
    private RansomwareScanOperation.STATE handleScanExecutionException(
            RansomwareScanExecutionContext ctx, Throwable t) {
        alerter.error(t);
        if (t instanceof RansomwareScanTimeoutException) {
            ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.TIMEOUT;
            return RansomwareScanOperation.STATE.FAILED;
        } else if (t instanceof ExecutionStoppedException) {
            return RansomwareScanOperation.STATE.STOPPED;
        } else {
            if (ctx.failedReason == null) {
                ctx.failedReason = ExecuteDiskScanResponse.FAILED_REASON.INTERNAL_ERROR;
            }
            return RansomwareScanOperation.STATE.FAILED;
        }
    }

    /**
     * Takes a snapshot and clears the list under LOCK, so callbacks finishing at the same time
     * find nothing left to claim. Unlocking happens outside the monitor, and failures are only
     * logged.
     */
    private void cleanupLockedSavepoints(RansomwareScanExecutionContext ctx) {
        List<LockContainer> locksToRelease;
        synchronized (LOCK) {
            locksToRelease = new ArrayList<>(ctx.locks);
            ctx.locks.clear();
        }
        for (LockContainer lock : locksToRelease) {
            try {
                lockService.unlock(lock);
            } catch (Throwable t) {
                alerter.error("Failed to unlock savepoint", t);
            }
        }
    }

    /**
     * The scanned count is the number of recorded callback responses, failed scans included.
     * Synthetic mount-failure responses are not counted. The antivirus name is set when any
     * session returned antivirus info.
     */
    private ExecuteDiskScanResponse buildFinalResponse(
            RansomwareScanExecutionContext ctx, RansomwareScanOperation.STATE state) {
        if (RansomwareScanOperation.STATE.COMPLETED.equals(state)
                || RansomwareScanOperation.STATE.COMPLETED_WITH_ERROR.equals(state)) {
            ctx.response.setScannedSavepointCount(ctx.scanDiskResponses.size());
        }
        if (ctx.antivirusInfo != null) {
            ctx.response.setAntivirusName(ctx.antivirusInfo.getName());
        }
        return ctx.response.setState(state).setFailedReason(ctx.failedReason);
    }

    /**
     * A failed reason always wins. With no scan requests and every savepoint skipped as
     * inaccessible, on-demand runs are SKIPPED and others COMPLETED. For example, an on-demand
     * list of 3 all found inaccessible gives SKIPPED.
     */
    private RansomwareScanOperation.STATE determineResponseState(
            RansomwareScanExecutionContext ctx) {
        if (ctx.failedReason != null) {
            // failure states win regardless of how many savepoints were skipped
            return RansomwareScanOperation.STATE.FAILED;
        } else if (ctx.scanRequests.isEmpty() && ctx.allSkippedAsInaccessible()) {
            // No scans started & 100% savepoints were skipped as inaccessible:
            return RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_ON_DEMAND == ctx.request.getScanTriggerType()
                    ? RansomwareScanOperation.STATE.SKIPPED
                    : RansomwareScanOperation.STATE.COMPLETED;
        } else if (Boolean.TRUE.equals(ctx.hasErrors.get())) {
            return RansomwareScanOperation.STATE.COMPLETED_WITH_ERROR;
        }
        return RansomwareScanOperation.STATE.COMPLETED;
    }

    /**
     * Immutable outcome of registerScanServer. sessionUuid is the server-issued scan session for
     * successful registrations, and responseReason is null on success.
     */
    static class ScanServerRegistrationResult {
        final boolean isRegistered;
        final String sessionUuid;
        final Long scanServerId;
        final RegisterScanServerResponse.REASON responseReason;

        ScanServerRegistrationResult(boolean isRegistered, String sessionUuid,
                                     Long scanServerId, RegisterScanServerResponse.REASON responseReason) {
            this.isRegistered = isRegistered;
            this.sessionUuid = sessionUuid;
            this.scanServerId = scanServerId;
            this.responseReason = responseReason;
        }
    }

    /**
     * Per-run state shared between the run thread and the async scan callbacks. Request, response
     * and failure lists are synchronized lists. locks is a plain list guarded by the static LOCK.
     * The mutable fields below are written by whichever step runs last.
     */
    static class RansomwareScanExecutionContext {
        final ExecuteDiskScanRequest request;
        final int scanTimeout;
        final String scanSessionUuid;
        final StopListener operationStopListener;
        final Long scanServerId;
        final RansomwareScanOperation operation;
        final String activityName;
        final List<ExtendedSavepointInfo> savepointToScanList;
        final Integer autoRetryFailedSavepoints;
        final Integer retryInterval;
        final long scanSessionTimeout;
        final StopListener scanSessionTimeoutListener;
        final Long activityId;

        final ExecuteDiskScanResponse response;
        final List<ScanDiskRequest> scanRequests;
        final List<ScanDiskResponse> scanDiskResponses;
        final List<ScanDiskResponse> failedScanResponses;
        final List<LockContainer> locks;
        final AtomicReference<Boolean> hasErrors;

        // Mutable state
        AntivirusInfo antivirusInfo;
        // True when the current savepoint reused an existing agent session instead of creating
        // a new one.
        boolean agentSessionReused;
        /**
         * Set for each savepoint in executeScanForSavepoint, so it reflects the last savepoint
         * submitted when determineFinalState reads it.
         */
        boolean isFindLastNoThreatsMode;
        /**
         * Set only by a successful synchronous find-last scan. It decides between
         * CLEAN_POINT_NOT_FOUND and success.
         */
        boolean hasLastNoThreats;
        FindLastOutcome findLastOutcome = FindLastOutcome.NOT_CLEAN;
        /**
         * Filled by reloadAndValidateSavepoint; the last validated savepoint wins. Used only for
         * the clean-point-not-found response.
         */
        String backupName;
        String repositoryVid;
        ExecuteDiskScanResponse.FAILED_REASON failedReason;
        // Number of savepoints skipped because they became inaccessible
        int inaccessibleSkipCount;

        RansomwareScanExecutionContext(ExecuteDiskScanRequest request, Long activityId) {
            this.request = request;
            this.scanTimeout = request.getScanTimeout();
            this.scanSessionUuid = request.getScanSessionUuid();
            this.operationStopListener = request.getStopListener();
            this.scanServerId = request.getScanServerId();
            this.operation = request.getOperation();
            this.activityName = operation.getName();
            this.savepointToScanList = request.getSavepointToScanList();
            this.autoRetryFailedSavepoints = request.getAutoRetryFailedSavepoints();
            this.retryInterval = request.getRetryInterval();
            this.activityId = activityId;

            // An absolute deadline, computed once from scanTimeout through
            // RansomwareUtils.parseHourToMilliseconds. Every later wait compares against it, so
            // time spent on earlier savepoints shortens what is left for later ones.
            this.scanSessionTimeout = System.currentTimeMillis()
                    + RansomwareUtils.parseHourToMilliseconds(scanTimeout);
            // Reports stopped once the clock passes the deadline. assertNotStopped turns that into
            // RansomwareScanTimeoutException.
            this.scanSessionTimeoutListener = new DefaultStopListener() {
                @Override
                public boolean isStopped() {
                    return System.currentTimeMillis() > scanSessionTimeout;
                }
            };

            this.response = new ExecuteDiskScanResponse();
            this.scanRequests = Collections.synchronizedList(new ArrayList<>());
            this.scanDiskResponses = Collections.synchronizedList(new ArrayList<>());
            this.failedScanResponses = Collections.synchronizedList(new ArrayList<>());
            this.locks = new ArrayList<>();
            // Set only by handleErrorResult; determineResponseState reads it.
            this.hasErrors = new AtomicReference<>(false);
        }

        /**
         * A new listener on each call that reads both sources live. Requests created earlier still
         * see a stop or deadline that happens later.
         */
        StopListener createCombinedStopListener() {
            return new DefaultStopListener() {
                @Override
                public boolean isStopped() {
                    return operationStopListener.isStopped() || scanSessionTimeoutListener.isStopped();
                }
            };
        }

        /**
         * True only when at least one savepoint was skipped and the skip count equals the list
         * size. For example, 3 skipped out of 3 gives true, and 0 out of 0 gives false.
         */
        boolean allSkippedAsInaccessible() {
            return inaccessibleSkipCount > 0
                    && inaccessibleSkipCount == savepointToScanList.size();
        }
    }

    /**
     * Outcome of scanning a FIND_LAST step, maps to {@link FindLastIntervalSearch} transitions.
     * CLEAN = scanned with no threats detected.
     * NOT_CLEAN = infection / error / anything else.
     * EXCLUDED = skipped before scanning (inaccessible).
     */
    enum FindLastOutcome {
        CLEAN,
        NOT_CLEAN,
        EXCLUDED
    }

    /**
     * Mutable per-savepoint state threaded through the phase steps of processSingleSavepoint.
     */
    protected static class SavepointScanContext {
        final ExtendedSavepointInfo savepointInfo;
        final DateTime processStartTime;
        final String initialBackupName;
        final String initialRepositoryVid;
        final String sourceType;

        // Set during phase reloadAndValidateSavepoint
        Savepoint savepoint;
        BackupObject backupObject;
        String sourceVid;
        String savepointVid;

        // Set during phase lockSavepoint
        LockContainer lockContainer;

        // Set during phase ensureAgentSession
        String agentSessionUuid;

        // Set during phase mountDisksForScan
        String diskMountSessionUuid;
        Map<String, String> disksToScan;

        /**
         * processStartTime is taken per savepoint, and alarms report elapsed seconds from it.
         * savepoint starts as the discovery-time object and is replaced by the reloaded one in
         * reloadAndValidateSavepoint.
         */
        SavepointScanContext(ExtendedSavepointInfo savepointInfo) {
            this.savepointInfo = savepointInfo;
            this.processStartTime = DatetimeUtils.getCurrentDatetime();
            this.initialBackupName = savepointInfo.getSourceObjectName();
            this.initialRepositoryVid = savepointInfo.getSourceRepositoryVid();
            this.sourceType = savepointInfo.getSourceObjectType();
            this.savepoint = savepointInfo.getSavepoint();
        }
    }
}
