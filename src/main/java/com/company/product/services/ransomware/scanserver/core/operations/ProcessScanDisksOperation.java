/*
 * Runs an antivirus scan of one backup savepoint's disks on a scan server and reports the outcome
 * as an ExecuteDiskScanResponse. processScanDisks registers the scan server unless the default id
 * is given, then hands off to executeDiskScanProcess. That method waits for free workload,
 * acquires an agent session, checks the antivirus, mounts the disks and queues one asynchronous
 * scan per disk. Scan callbacks run on executor threads and add results to a synchronized list,
 * then wake the waiting thread through a monitor kept in scanCompletionMonitors under the request
 * uuid. After the wait ends or times out, results go to HandleScanResultOperation, and
 * releaseScanDisksResources closes the mount session, unregisters the scan server and closes the
 * agent session.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.SourceObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.flr.core.call.ExpandCloseContextRequest;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError350;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal00;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerHelperService;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanRequest;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanResponse;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.ransomware.scanserver.core.call.UnRegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;
import com.company.product.services.ransomware.scanserver.core.events.DiskAntivirusScanFailedWarningEvent;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.model.ScanServerSessionContext;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProcessScanDisksOperation")
public class ProcessScanDisksOperation extends AbstractScanServerOperation {
    @Autowired
    private DiskScanOperation diskScanOperation;
    @Autowired
    private DiskMountRecoveryOperation diskMountRecoveryOperation;
    @Autowired
    private ScanServerHelperService scanServerHelperService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private CreateScanServerAgentOperation createAgentOperation;
    @Autowired
    private CloseScanServerAgentOperation closeOperation;
    @Autowired
    private MountScanDisksOperation mountOperation;
    @Autowired
    private RegisterScanServerOperation registerOperation;
    @Autowired
    private AcquireScanServerAgentOperation acquireOperation;
    @Autowired
    private HandleScanResultOperation scanResultOperation;

    /**
     * Monitor objects keyed by scan request uuid. waitingAllScanTaskDone creates the entry and
     * removes it when it returns. Callback threads look it up to notify the waiter. A signal sent
     * while no entry exists is dropped, but the waiter re-checks the response count under the lock
     * before each wait, so no result is missed.
     */
    private final ConcurrentHashMap<String, Object> scanCompletionMonitors = new ConcurrentHashMap<>();

    /**
     * Upper bound on how long stopPendingScans blocks for its stop calls, which is 60 seconds.
     */
    private static final long STOP_PENDING_SCANS_WAIT_MS = 60000L;

    /**
     * Only the first source object of the DTO is scanned. On a stop after registration this
     * returns null. A registration failure returns a response that carries only a reason. Any
     * other throwable is logged and the current response is returned, which may be null. Whatever
     * the path, the finally block releases resources using the response held in the local
     * variable.
     */
    public ExecuteDiskScanResponse processScanDisks(MountDisksRequestDto request,
                                                    ItemRecoveryOperation operation) {
        ExecuteDiskScanResponse response = null;
        MalwareDetectionDto malwareDetectionDto = request.getMalwareDetectionDto();
        ExpandCloseContextRequest expandCloseContextRequest = new ExpandCloseContextRequest();
        ScanServerSessionContext scanServerSessionContext = new ScanServerSessionContext();
        Long scanServerId = malwareDetectionDto.getScanServerId();
        String scanSessionUuid = null;
        try {
            //create mount disk session context
            diskMountRecoveryOperation.prepareData(request, scanServerSessionContext, expandCloseContextRequest, operation);
            // Marks the mount session context as having a recovery in progress before any scan
            // server work starts.
            scanServerSessionContext.getDiskMountSessionContext().setRecoveryInProgress(true);

            // Reads the operation's stop flag on every call, so a stop requested later is seen by
            // each wait and check further down the chain.
            StopListener operationStopListener = new DefaultStopListener() {
                @Override
                public boolean isStopped() {
                    return operation.getRequest().isStop();
                }
            };

            Map<SourceObjectDto, Savepoint> sourceDtoSavepoints = new HashMap<>();
            // An empty source list throws here; the outer catch logs the error and the method
            // returns null.
            SourceObjectDto sourceObjectDto = malwareDetectionDto.getSourceObjectDtos().get(0);
            BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceObjectDto.getSourceVid());
            Savepoint savepoint = savepointService.getSavepoint(backupObject, sourceObjectDto.getSavepointVid());

            sourceDtoSavepoints.put(sourceObjectDto, savepoint);

            // With the default scan server id there is no registration, so scanSessionUuid stays
            // null and the later unregister request is sent with register set to false.
            if (!scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT)) {
                try {
                    RegisterScanServerResponse registerScanServerResponse =
                            registerOperation.registerScanServerWithRetries(scanServerId, null,
                                    new ArrayList<>(sourceDtoSavepoints.values()), operationStopListener);

                    // The session uuid is captured before the stop check so that the finally block
                    // can still unregister the session after a stop.
                    if (registerScanServerResponse.isSuccess()) {
                        scanSessionUuid = registerScanServerResponse.getSessionUuid();
                    }

                    if (operationStopListener.isStopped()) {
                        return null;
                    }

                    // Only EXCEED_WORKLOAD gets a specific localized message. Otherwise the
                    // message is null, and the catch below replaces it with the generic
                    // registration-failed text that names the server id.
                    if (!registerScanServerResponse.isSuccess()) {
                        String message = null;
                        if (RegisterScanServerResponse.REASON.EXCEED_WORKLOAD.equals(registerScanServerResponse.getReason())) {
                            message = Lang.get("services.scanserver.register.exceed.workload");
                        }
                        throw new ScanServerServiceException(message);
                    }

                    scanSessionUuid = registerScanServerResponse.getSessionUuid();
                } catch (Throwable t) {
                    alerter.error(t);
                    String message = t.getMessage();
                    if (message == null) {
                        message = Lang.get("services.scanserver.register.failed", scanServerId);
                    }
                    return new ExecuteDiskScanResponse().setReason(message);
                }
            }

            // A fresh random uuid identifies this scan run. It keys the completion monitor, the
            // mount request and every per-disk scan request. The DTO's scan type and detection
            // policy are converted to their enum forms here.
            ExecuteDiskScanRequest executeDiskScanRequest = new ExecuteDiskScanRequest().setUuid(UUID.randomUUID().toString())
                    .setRequest(request).setScanSessionUuid(scanSessionUuid)
                    .setConnectedIpAddress(malwareDetectionDto.getConnectedIpAddress()).setScanServerId(scanServerId)
                    .setScanType(DtoHelperService.convertTo(CommonConstants.ANTIVIRUS_SCAN_TYPE.class, malwareDetectionDto.getScanType()))
                    .setScanMalwareDetection(DtoHelperService.convertTo(CommonConstants.SCAN_MALWARE_DETECTION.class, malwareDetectionDto.getScanMalwareDetection()))
                    .setScanTimeout(malwareDetectionDto.getScanTimeout()).setScanMethod(RansomwareScanConfiguration.SCAN_METHOD.ANTIVIRUS_SCAN)
                    .setSourceDtoSavepoints(sourceDtoSavepoints).setStopListener(operationStopListener);
            response = executeDiskScanProcess(executeDiskScanRequest);
            return response;
        } catch (Throwable t) {
            // Only the root cause message is logged. response is null if the failure happened
            // before executeDiskScanProcess returned.
            alerter.error(ExceptionUtils.getRootCauseMessage(t));
            return response;
        } finally {
            releaseScanDisksResources(scanServerId, scanSessionUuid, response);
        }
    }

    /**
     * Each cleanup step has its own try block, so a failure in one step does not skip the others.
     * Only the first recorded agent session uuid and the first mount session uuid are used. With a
     * null response, no mount or agent session is closed, and unregistration is sent with a null
     * agent session.
     */
    void releaseScanDisksResources(Long scanServerId, String scanSessionUuid, ExecuteDiskScanResponse response) {
        String agentSessionUuid = null;
        String diskMountSessionUuid = null;

        if (null != response) {
            if (!response.getAgentSessionUuids().isEmpty()) {
                agentSessionUuid = response.getAgentSessionUuids().get(0);
            }
            if (!response.getDiskMountSessionUuids().isEmpty()) {
                diskMountSessionUuid = response.getDiskMountSessionUuids().get(0);
            }

            try {
                mountOperation.closeDiskMountSession(diskMountSessionUuid, true, false);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // The register flag is true only when registration produced a session uuid.
        // keepAgentSession is true because the agent session is closed separately below.
        try {
            // the scan malware was finished
            UnRegisterScanServerRequest unRegisterScanServerRequest = new UnRegisterScanServerRequest()
                    .setScanServerId(scanServerId)
                    .setAgentSessionUuid(agentSessionUuid)
                    .setSessionUuid(scanSessionUuid)
                    .setRegister(scanSessionUuid != null)
                    .setKeepAgentSession(true);
            registerOperation.unregisterScanServer(unRegisterScanServerRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }

        // remove the agent session that was created
        if (null != response && response.isNeedRemoveAgent()) {
            try {
                closeOperation.closeAgentSession(agentSessionUuid, true, false, scanServerId);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Stops at the first failing step and returns a response that carries the failed reason. A
     * user stop or a lack of workload returns the response without a reason. The deadline is the
     * current time plus the scan timeout converted by RansomwareUtils.parseHourToMilliseconds, and
     * the same deadline bounds the workload wait, the mount and the scans.
     */
    private ExecuteDiskScanResponse executeDiskScanProcess(ExecuteDiskScanRequest request) {
        ExecuteDiskScanResponse response = new ExecuteDiskScanResponse();
        MountDisksRequestDto mountDisksRequestDto = request.getRequest();

        String agentSessionUuid = mountDisksRequestDto.getAgentSession();
        String[] selectedDisks = mountDisksRequestDto.getSelectedDisks();
        Long scanServerId = request.getScanServerId();
        CommonConstants.ANTIVIRUS_SCAN_TYPE scanType = request.getScanType();
        int scanTimeout = request.getScanTimeout();
        long scanSessionTimeout = System.currentTimeMillis() + RansomwareUtils.parseHourToMilliseconds(scanTimeout);

        Map<SourceObjectDto, Savepoint> sourceDtoSavepoints = request.getSourceDtoSavepoints();
        SourceObjectDto sourceObjectDto = sourceDtoSavepoints.keySet().stream().findFirst().get();
        String scanSessionUuid = request.getScanSessionUuid();
        StopListener opeationStopListener = request.getStopListener();
        // Kept as a separate listener so that, after the wait, the code can tell a deadline expiry
        // apart from a user stop.
        StopListener scanSessionTimeoutListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return System.currentTimeMillis() > scanSessionTimeout;
            }
        };
        // Combined listener that is passed to the workload wait, the mount and the scans. It stops
        // as soon as either the user stops the operation or the deadline passes.
        StopListener stopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return opeationStopListener.isStopped() || scanSessionTimeoutListener.isStopped();
            }
        };

        Savepoint savepoint = sourceDtoSavepoints.get(sourceObjectDto);
        try {
            String sourceVid = sourceObjectDto.getSourceVid();
            String savepointVid = sourceObjectDto.getSavepointVid();

            BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
            String backupName = backupObject.getName();

            // Blocks until the scan server has capacity, the deadline passes or a stop occurs. A
            // false result returns the still-empty response.
            boolean waitForAvailableWorkload = registerOperation.waitForAvailableWorkload(scanServerId, scanSessionTimeout, stopListener, scanSessionUuid);
            if (!waitForAvailableWorkload) {
                return response;
            }

            alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal00(null, backupName));

            //create agent request
            CreateAgentRequest createAgentRequest = createAgentOperation.createAgentRequest(
                    sourceVid, savepointVid, scanServerId, request.getConnectedIpAddress());

            // When createAgentRequest returns null, the agent session from the mount request is
            // used as given. It is not recorded in the response, so it is not closed during
            // release.
            AntivirusInfo antivirusInfo;
            try {
                if (createAgentRequest != null) {
                    // acquire agent session
                    boolean[] created = new boolean[1];
                    agentSessionUuid = acquireOperation.acquireAgentSession(scanServerId, createAgentRequest, () -> {
                        created[0] = true;
                        return createAgentOperation.createAgentSession(createAgentRequest).getSessionUuid();
                    });

                    // add session uuid to response to remove the agent later
                    response.setNeedRemoveAgent(true)
                            .getAgentSessionUuids().add(agentSessionUuid);

                    try {
                        antivirusInfo = getAntivirusInfo(agentSessionUuid);
                    } catch (Throwable t) {
                        if (!created[0]) {
                            acquireOperation.markCloseOnRelease(scanServerId);
                        }
                        throw t;
                    }
                } else {
                    antivirusInfo = getAntivirusInfo(agentSessionUuid);
                }
            } catch (Throwable t) {
                Event eventError351 = generateEventError351(null, EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE, scanServerId, backupName);
                return scanResultOperation.setFailedReason(response, eventError351);
            }

            if (stopListener.isStopped()) {
                return response;
            }

            //Start process mount disks
            MountDiskRequest mountDiskRequest = new MountDiskRequest().setUuid(request.getUuid()).setAgentSessionUuid(agentSessionUuid)
                    .setBackupObject(backupObject).setSavepointVid(savepointVid).setSourceVid(sourceVid).setStopListener(stopListener);
            // The mount session uuid is recorded before the stop and failure checks, so release
            // can close a session that was only partly set up.
            MountDiskResponse mountResponse = mountOperation.processMountDisks(mountDiskRequest);
            String diskMountSessionUuid = mountResponse.getDiskMountSessionUuid();
            if (diskMountSessionUuid != null) {
                response.getDiskMountSessionUuids().add(diskMountSessionUuid);
            }

            if (stopListener.isStopped()) {
                return response;
            }

            // cannot mount disk
            if (mountResponse.isFailed()) {
                Event eventError351 = generateEventError351(null, EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId, backupName);
                return scanResultOperation.setFailedReason(response, eventError351);
            }

            // mount is success then start scanning
            Map<String, String> disksToScan = mountOperation.getDisksToScan(agentSessionUuid, mountResponse, scanType);

            // in case user selects quick scan but un-checks OS disk
            boolean osDiskNotSelectForQuickScan = scanType.equals(CommonConstants.ANTIVIRUS_SCAN_TYPE.QUICK) && disksToScan == null;

            if (osDiskNotSelectForQuickScan || disksToScan.isEmpty()) {
                Event eventError351 = generateEventError351(null, osDiskNotSelectForQuickScan ? EventError351.FAILED_REASON.OS_DISK_NOT_SELECTED : EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId, backupName);
                return scanResultOperation.setFailedReason(response, eventError351);
            }

            // Synchronized lists because callback threads add responses while this thread compares
            // list sizes and takes snapshots.
            List<ScanDiskResponse> scanDiskResponses = Collections.synchronizedList(new ArrayList<>());
            List<ScanDiskRequest> scanDiskRequests = Collections.synchronizedList(new ArrayList<>());
            // One request per disk, each holding a single-entry map. For example, three disks give
            // three requests, and the wait ends once three responses are in, whether or not they
            // succeeded.
            for (Map.Entry<String, String> disk : disksToScan.entrySet()) {
                // creates a map that contains only the current disk
                Map<String, String> diskMap = new HashMap<String, String>() {{
                    put(disk.getKey(), disk.getValue());
                }};

                // one scan request per disk
                scanDiskRequests.add((ScanDiskRequest) new ScanDiskRequest().setUuid(request.getUuid()).setAgentSession(agentSessionUuid)
                        .setScanTimeout(scanTimeout).setDisks(diskMap).setBackupName(backupObject.getName()).setAntivirusInfo(antivirusInfo)
                        .setStopListener(stopListener).setAsync(true)
                        .setCallback((success, throwable, result) ->
                                onScanDiskResult(request.getUuid(), backupName, diskMap, scanDiskResponses, result)));
            }

            // All requests are built before the first one is dispatched, so the request count is
            // final before any callback can add a response.
            for (ScanDiskRequest scanDiskRequest : scanDiskRequests) {
                scanDisk(scanDiskRequest);
            }

            // Paired with onSessionCompleteScanning in the finally block, which also runs for
            // every early return after the try begins.
            onSessionStartScanning(scanServerId, scanSessionUuid, savepoint);

            // wait for all the scans finish.
            waitingAllScanTaskDone(request.getUuid(), scanDiskRequests, scanDiskResponses, scanSessionTimeout, opeationStopListener);

            // A user stop returns without handling any partial results or setting a failed reason.
            if (opeationStopListener.isStopped()) {
                return response;
            }

            List<ScanDiskResponse> responsesSoFar;
            // Snapshot taken under the list lock because late callbacks can still add responses
            // after the wait ends.
            synchronized (scanDiskResponses) {
                responsesSoFar = new ArrayList<>(scanDiskResponses);
            }

            // On deadline expiry, each request with no response covering all of its disk keys
            // raises EventError350 with the configured timeout. For example, with disks A and B
            // and only A answered, one event is raised for B's request. The response is then
            // marked failed with no event.
            if (scanSessionTimeoutListener.isStopped()) {
                for (ScanDiskRequest scanDiskRequest : scanDiskRequests) {
                    if (!responsesSoFar.stream().anyMatch(scanDiskResponse -> scanDiskResponse.getDisks() != null
                            && scanDiskResponse.getDisks().keySet().containsAll(scanDiskRequest.getDisks().keySet()))) {
                        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError350(null, scanDiskRequest.getBackupName(), request.getScanTimeout()));
                    }
                }
                return scanResultOperation.setFailedReason(response, null);
            }

            if (responsesSoFar.isEmpty()) {
                // no scan responses were received
                return scanResultOperation.setFailedReason(response, null);
            }

            // Receives the snapshot, the originally selected disks, the savepoint and the
            // antivirus name reported by the agent.
            scanResultOperation.handleResponse(responsesSoFar, response, request, selectedDisks, savepoint, antivirusInfo.getName());
        } catch (Throwable t) {
            alerter.error(ExceptionUtils.getRootCauseMessage(t));
            // A failed reason is set only when the detection policy is FAIL. Otherwise the
            // response is returned as it stands.
            if (CommonConstants.SCAN_MALWARE_DETECTION.FAIL.equals(request.getScanMalwareDetection())) {
                scanResultOperation.setFailedReason(response, null);
            }
            return response;
        } finally {
            onSessionCompleteScanning(scanServerId, scanSessionUuid, savepoint);
        }

        return response;
    }

    public AntivirusInfo getAntivirusInfo(String agentSessionUuid) throws ScanServerServiceException {
        // An unsuccessful antivirus test is turned into a ScanServerServiceException that carries
        // the reported reason, so callers handle it the same way as an unreachable agent.
        TestAntivirusAvailableResponse testAntivirusAvailableResponse = scanServerHelperService.testAntivirusAvailable(agentSessionUuid, null);
        if (!testAntivirusAvailableResponse.isSuccess()) {
            throw new ScanServerServiceException(testAntivirusAvailableResponse.getReason());
        }
        return testAntivirusAvailableResponse.getAntivirusInfo();
    }

    /**
     * Waiting for all the scan requests return results
     *
     * @param requestUuid
     * @param requests
     * @param responses
     * @param scanSessionTimeout
     * @param stopListener
     */
    public void waitingAllScanTaskDone(String requestUuid, List<ScanDiskRequest> requests,
                                       List<ScanDiskResponse> responses,
                                       Long scanSessionTimeout,
                                       StopListener stopListener) {
        alerter.l7info("services.scanserver.waiting.all.scan.task.start", requestUuid, requests.size(), responses.size());

        // The grace period starts at most once, when the deadline has passed or the stop listener
        // reports a stop. It lasts MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED from that moment.
        // The blocking stopPendingScans call, which can take up to 60 seconds, counts against it.
        // Because each wait can last 30 seconds, expiry can be noticed up to about that much late.
        boolean enterGracePeriod = false;
        long gracePeriodDeadline = 0;
        long waitStartTime = System.currentTimeMillis();
        // The monitor is shared by this waiter and signalScanResponseAdded. remove(key, monitor)
        // in the finally block removes only this exact mapping.
        Object monitor = this.scanCompletionMonitors.computeIfAbsent(requestUuid, k -> new Object());
        try {
            // Each cycle waits until a new response is signalled or the sleep time elapses, then re-checks.
            // The loop ends when all responses are in, when the grace period expires, or when interrupted.
            while (requests.size() != responses.size()) {
                long currentTime = currentTimeMillis();

                // enter the grace period once the session times out or the job is stopped
                if (!enterGracePeriod && (currentTime > scanSessionTimeout || (null != stopListener && stopListener.isStopped()))) {
                    enterGracePeriod = true;
                    gracePeriodDeadline = currentTime + ScanServerServiceConstants.MAXIMUM_WAITING_TIME_FOR_RESPONSES_RETURNED;
                    alerter.l7info("services.scanserver.entering.grace.period",
                            requestUuid, 180);
                    // Sends stop calls to scans still running so they can return responses within
                    // the grace period.
                    stopPendingScans(requestUuid, requests, responses);
                }

                // did not get results from all RTS services, finish the waiting anyway.
                if (enterGracePeriod && currentTime > gracePeriodDeadline) {
                    alerter.l7info("services.scanserver.grace.period.expired", requestUuid);
                    break;
                }

                try {
                    long sleepTime = 30000L;
                    alerter.l7info("services.scanserver.waiting.all.scan.task.in.progress",
                            sleepTime, requestUuid, requests.size(), responses.size(),
                            (System.currentTimeMillis() - waitStartTime) / 1000L);

                    // The condition is checked under the monitor lock, and the loop re-checks it
                    // after every wake-up, including timeouts and spurious wake-ups.
                    awaitScanResponse(monitor, sleepTime, () -> requests.size() == responses.size());
                } catch (InterruptedException e) {
                    alerter.error(e);
                    break;
                }
            }
            alerter.l7info("services.scanserver.waiting.all.scan.task.finish",
                    requestUuid, requests.size(), responses.size(), (System.currentTimeMillis() - waitStartTime) / 1000L);
        } finally {
            // Removing the entry keeps the map from growing. Callbacks that arrive later find no
            // monitor and do nothing.
            this.scanCompletionMonitors.remove(requestUuid, monitor);
        }
    }

    /**
     * Asks each RTS service that is still processing a scan to stop it and
     * waits a bounded time for the stop calls to complete.
     *
     * @param requestUuid internal uuid of the scan request
     * @param requests    scan requests dispatched to the RTS instances
     * @param responses   responses received so far
     */
    public void stopPendingScans(String requestUuid, List<ScanDiskRequest> requests,
                                 List<ScanDiskResponse> responses) {
        // Both lists are copied under their own locks, so the matching below works on stable data
        // while callbacks continue.
        List<ScanDiskResponse> answered;
        synchronized (responses) {
            answered = new ArrayList<>(responses);
        }
        List<ScanDiskRequest> started;
        synchronized (requests) {
            started = new ArrayList<>(requests);
        }
        List<ScanDiskRequest> pending = new ArrayList<>();
        for (ScanDiskRequest request : started) {
            // A request counts as answered when some response's disk keys include all of its disk
            // keys. Requests without such a response are sent a stop.
            boolean done = answered.stream().anyMatch(response -> response.getDisks() != null
                    && response.getDisks().keySet().containsAll(request.getDisks().keySet()));
            if (!done) {
                pending.add(request);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        // The tenant id is read on the calling thread. Each stop then runs under that tenant
        // through runAsNoException, or directly when there is no tenant id.
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        CountDownLatch latch = new CountDownLatch(pending.size());
        // One virtual thread per pending request, so the stop calls run in parallel. Every thread
        // gets the same name, built from the request uuid.
        for (ScanDiskRequest request : pending) {
            Thread.ofVirtual().name("scan-stop-" + requestUuid).start(() -> {
                try {
                    if (tid == null) {
                        diskScanOperation.stopScan(request);
                    } else {
                        ClosureRunner.runAsNoException(() -> diskScanOperation.stopScan(request), tid);
                    }
                } finally {
                    // Counting down in finally means a stopScan that throws still releases the
                    // latch.
                    latch.countDown();
                }
            });
        }
        try {
            // On timeout only a warning is logged. Stop threads that have not finished keep
            // running in the background.
            if (!latch.await(STOP_PENDING_SCANS_WAIT_MS, TimeUnit.MILLISECONDS)) {
                alerter.l7warn("services.scanserver.scan.disks.stop.timeout",
                        requestUuid, STOP_PENDING_SCANS_WAIT_MS / 1000L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the next monitor wait in the calling loop throws
            // InterruptedException and ends the loop.
            Thread.currentThread().interrupt();
        }
    }

    void onScanDiskResult(String requestUuid,
                          String backupName,
                          Map<String, String> diskMap,
                          List<ScanDiskResponse> scanDiskResponses,
                          Object result) {
        try {
            // A null result becomes a failed ERROR response for this disk map. The disk still
            // counts as answered in the count and coverage checks.
            if (result == null) {
                result = new ScanDiskResponse().setBackupName(backupName).setDisks(diskMap)
                        .setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
                        .setFailed(true);
            }
            ScanDiskResponse scanDiskResponse = (ScanDiskResponse) result;
            if (scanDiskResponse.getPostScanWarning() != null) {
                // The first disk-map value is used as the disk name in the warning.
                String diskName = diskMap.values().stream().findFirst().orElse(null);
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new DiskAntivirusScanFailedWarningEvent(backupName, scanDiskResponse.getPostScanWarning(), diskName));
            }
            // The response is added before the signal, so a woken waiter sees the new size.
            scanDiskResponses.add(scanDiskResponse);
            signalScanResponseAdded(requestUuid);
        } catch (Throwable t) {
            //only log the exception, do not propagate it
            alerter.error(t);
        }
    }

    /**
     * Wakes the wait loop of {@link #waitingAllScanTaskDone(String, List, List, Long, StopListener)}
     * for the given scan request because a new scan result has been added, so
     * the loop can re-check whether all responses have arrived.
     */
    public void signalScanResponseAdded(String requestUuid) {
        // Nothing is done for a null uuid or when no waiter is registered, because the waiter
        // checks the count itself before it waits.
        if (requestUuid == null) {
            return;
        }
        Object monitor = this.scanCompletionMonitors.get(requestUuid);
        if (monitor == null) {
            return;
        }
        synchronized (monitor) {
            // notifyAll must be called while holding the monitor, and it wakes every waiter that
            // shares this uuid.
            monitor.notifyAll();
        }
    }

    /**
     * Blocks the caller until the wait condition becomes true or the timeout
     * elapses. The condition is evaluated while holding the monitor lock so a
     * {@link #signalScanResponseAdded(String)} notification cannot slip
     * between the check and the wait.
     */
    public void awaitScanResponse(Object monitor, long timeoutMs, BooleanSupplier done) throws InterruptedException {
        synchronized (monitor) {
            if (!done.getAsBoolean()) {
                monitor.wait(timeoutMs);
            }
        }
    }


    /**
     * Wraps {@link System#currentTimeMillis()} for the waiting loop.
     */
    public long currentTimeMillis() {
        // Only the grace-period checks read time through this method; the logged elapsed seconds
        // use System.currentTimeMillis directly.
        return System.currentTimeMillis();
    }

    /**
     * Wraps {@link Thread#sleep(long)}.
     */
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Raises the EventError351 alarm with the scan server's name and returns the event from
     * alarmError, which callers pass to setFailedReason.
     */
    public Event generateEventError351(Long jobId, EventError351.FAILED_REASON failedReason, Long scanServerId, String backupName) {
        return alerter.alarmError(EventConstants.SOURCE.JOB,
                new EventError351(jobId, failedReason, getScanServerNameById(scanServerId), backupName));
    }

    public ScanDiskResponse scanDisk(ScanDiskRequest request) {
        // In async mode the scan is queued under the system account and null is returned. The
        // result or error reaches the request's callback through success or failure. Otherwise the
        // scan runs on the calling thread and its response is returned.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.scanserver.scan.disks.task"),
                    BasicAccountInfo.createSystem(), factory -> {
                        try {
                            ScanDiskResponse response = diskScanOperation.run(request);
                            request.success(response);
                        } catch (Throwable t) {
                            request.failure(t);
                        }
                    });
            return null;
        }
        return diskScanOperation.run(request);
    }
}
