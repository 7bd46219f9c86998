package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.services.ransomware.run.RansomwareScanTimeoutException;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError348;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError350;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError354;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError372;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal00;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal01;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal02;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageException;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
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
import com.company.product.services.ransomware.scanserver.core.events.DiskAntivirusScanFailedWarningEvent;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Generated;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Scans data of a backup for malware before performing recovery operation.
 */
@Component(ScanBackupDataBeforeRecovery.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ScanBackupDataBeforeRecovery extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "ScanBackupDataBeforeRecovery";

    @Qualifier("AlerterJobs")
    private final Alerter alerter;

    private final RtsItemRecoveryService rtsItemRecoveryService;
    private final ScanServerService scanServerService;
    private final JobExecutionStepService jobExecutionStepService;
    private final SavepointService savepointService;
    private final RansomwareScanLogStorageService ransomwareScanLogStorageService;
    private final BackupObjectService backupObjectService;

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return 1;
    }

    @SuppressWarnings("ThrowableNotThrown")
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        Long scanServerId = null;
        String scanSessionUuid = null;
        ExecuteDiskScanResponse response = null;
        final JobRunContext jobRunContext = request.getContext();
        try {
            final Job job = gr.reattach(jobRunContext.getJob());
            final JobOptions jobOptions = job.getJobOptions();

            scanServerId = jobOptions.getScanServerId();
            if (scanServerId == null) {
                return RunJobActionResponse.skipped();
            }

            StopListener jobStopListener = new DefaultStopListener() {

                @Override
                public boolean isStopped() {
                    return jobRunContext.isStopped();
                }
            };

            Map<SourceObject, Savepoint> sourceSavepoints = getSourceSavepoints(job, jobRunContext);
            if (!scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT)) {
                try {
                    RegisterScanServerResponse registerScanServerResponse =
                            scanServerService.registerScanServerWithRetries(scanServerId, null, new ArrayList<>(sourceSavepoints.values()), jobStopListener);

                    if (registerScanServerResponse.isSuccess()) {
                        scanSessionUuid = registerScanServerResponse.getSessionUuid();
                    }

                    if (jobStopListener.isStopped()) {
                        return RunJobActionResponse.stopped();
                    }

                    if (!registerScanServerResponse.isSuccess()) {
                        if (RegisterScanServerResponse.REASON.EXCEED_WORKLOAD.equals(registerScanServerResponse.getReason())) {
                            alerter.alarmError(EventConstants.SOURCE.JOB,
                                    new EventError372(job, scanServerService.getScanServerNameById(scanServerId)));
                        }
                        return RunJobActionResponse.failed();
                    }
                    scanSessionUuid = registerScanServerResponse.getSessionUuid();
                } catch (Exception e) {
                    return RunJobActionResponse.failed(Lang.get("services.scanserver.register.failed", scanServerId));
                }
            }

            final ExecuteDiskScanRequest executeDiskScanRequest = new ExecuteDiskScanRequest().setUuid(UUID.randomUUID().toString())
                    .setJobRunContext(jobRunContext).setJobId(job.getId()).setScanSessionUuid(scanSessionUuid)
                    .setSourceSavepoints(sourceSavepoints).setScanServerId(scanServerId)
                    .setScanMalwareDetection(DtoHelperService
                            .convertTo(CommonConstants.SCAN_MALWARE_DETECTION.class, jobOptions.getScanMalwareDetection()))
                    .setScanType(DtoHelperService
                            .convertTo(CommonConstants.ANTIVIRUS_SCAN_TYPE.class, jobOptions.getScanType()))
                    .setScanMethod(RansomwareScanConfiguration.SCAN_METHOD.ANTIVIRUS_SCAN)
                    .setScanTimeout(jobOptions.getScanTimeout())
                    .setStopListener(jobStopListener);

            response = executeDiskScanProcess(executeDiskScanRequest);
            return response.getJobActionResponse();
        } catch (Throwable t) {
            return RunJobActionResponse.failed(ExceptionUtils.getRootCause(t));
        } finally {
            releaseScanServer(scanServerId, scanSessionUuid, response);
        }
    }

    void releaseScanServer(final Long scanServerId, final String scanSessionUuid, final ExecuteDiskScanResponse response) {
        List<String> agentSessionUuids = null;
        List<String> diskMountSessionUuids = null;

        if (response != null) {
            agentSessionUuids = response.getAgentSessionUuids();
            diskMountSessionUuids = response.getDiskMountSessionUuids();
        }

        if (diskMountSessionUuids != null) {
            for (final String sessionUuid : diskMountSessionUuids) {
                try {
                    scanServerService.closeDiskMountSession(sessionUuid, true, false);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

        try {
            String firstAgentSessionUuid = null;
            if (agentSessionUuids != null && !agentSessionUuids.isEmpty()) {
                firstAgentSessionUuid = agentSessionUuids.get(0);
            }

            UnRegisterScanServerRequest unRegisterScanServerRequest = new UnRegisterScanServerRequest()
                    .setScanServerId(scanServerId).setAgentSessionUuid(firstAgentSessionUuid)
                    .setRegister(scanSessionUuid != null).setSessionUuid(scanSessionUuid).setKeepAgentSession(true);
            scanServerService.unregisterScanServer(unRegisterScanServerRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }

        if (agentSessionUuids != null) {
            for (final String agentSessionUuid : agentSessionUuids) {
                try {
                    scanServerService.closeAgentSession(agentSessionUuid, true, false, scanServerId);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    private void generateEventError350ForUnscannedJobObjectsFromSourceObjects(final List<? extends SourceObject> sourceObjects,
                                                                              final Map<String, ExecutionStepMetadata> jobObjectToStep,
                                                                              final Long jobId,
                                                                              final ExecuteDiskScanRequest request) {
        for (final SourceObject sourceObject : sourceObjects) {
            final String jobObjectVid = InventoryTypeService.toVid(sourceObject);
            if (ExecutionStepMetadata.RUN_TYPE.SKIP.equals(jobObjectToStep.get(jobObjectVid).getRunType())) {
                continue;
            }
            BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
            String backupName = backupObject.getName();
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError350(jobId, backupName, request.getScanTimeout()));
        }
    }

    private ExecuteDiskScanResponse executeDiskScanProcess(final ExecuteDiskScanRequest request) throws Exception {
        ExecuteDiskScanResponse response = new ExecuteDiskScanResponse();
        final JobRunContext jobRunContext = request.getJobRunContext();
        final Long jobId = request.getJobId();
        Map<String, String> agentMap = new HashMap<>();
        Map<SourceObject, Savepoint> sourceSavepoints = request.getSourceSavepoints();
        final String scanSessionUuid = request.getScanSessionUuid();
        final StopListener jobStopListener = request.getStopListener();
        final Long scanServerId = request.getScanServerId();
        final CommonConstants.ANTIVIRUS_SCAN_TYPE scanType = request.getScanType();
        final CommonConstants.SCAN_MALWARE_DETECTION scanMalwareDetection = request.getScanMalwareDetection();
        final int scanTimeout = request.getScanTimeout();

        final List<? extends SourceObject> sourceObjects = new ArrayList<>(sourceSavepoints.keySet());

        // put back the target network vid to null
        resetTargetNetworkVid(sourceObjects);
        final Map<String, ExecutionStepMetadata> jobObjectToStep = jobRunContext.getActionState(ExecutionStepState.class)
                .getJobObjectToStep();

        long scanSessionTimeout = System.currentTimeMillis() + RansomwareUtils.parseHourToMilliseconds(scanTimeout);
        final StopListener scanSessionTimeoutListener = new DefaultStopListener() {
            public boolean isStopped() {
                return System.currentTimeMillis() > scanSessionTimeout;
            }
        };

        final List<ScanDiskRequest> requests = Collections.synchronizedList(new ArrayList<>());
        final List<ScanDiskResponse> responses = Collections.synchronizedList(new ArrayList<>());
        AntivirusInfo antivirusInfo = null;
        boolean shouldContinue = true;
        for (final SourceObject sourceObject : sourceObjects) {
            final Savepoint savepoint = sourceSavepoints.get(sourceObject);
            try {
                /** skip the job object which have runType is skip if runType is fail, run the scan request make it fail later */
                final String jobObjectVid = InventoryTypeService.toVid(sourceObject);
                if (jobObjectToStep.get(jobObjectVid).getRunType().equals(ExecutionStepMetadata.RUN_TYPE.SKIP)) {
                    scanServerService.onSessionCompleteScanning(scanServerId, scanSessionUuid, savepoint);
                    continue;
                }

                final String sourceVid = sourceObject.getSourceVid();
                final StopListener sourceObjectStopListener = new DefaultStopListener() {
                    @Override
                    public boolean isStopped() {
                        return jobRunContext.isInStoppedSourceVids(sourceVid);
                    }
                };

                final StopListener stopListener = new DefaultStopListener() {
                    @Override
                    public boolean isStopped() {
                        return jobStopListener.isStopped() || sourceObjectStopListener.isStopped()
                                || scanSessionTimeoutListener.isStopped();
                    }
                };

                boolean waitForAvailableWorkload = scanServerService.waitForAvailableWorkload(scanServerId, scanSessionTimeout, stopListener, request.getUuid());
                if (waitForAvailableWorkload) {
                    final String savepointVid = sourceObject.getSavepointVid();
                    final BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
                    final String backupName = backupObject.getName();
                    final Long backupObjectIdForLog = backupObject.getId();
                    final String repositoryUuidForLog = this.backupObjectService.getBackupRepositoryUuidForScanLog(
                            backupObjectIdForLog);

                    alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal00(jobId, backupName));

                    final String agentSessionUuid;
                    boolean[] created = new boolean[1];

                    try {
                        final CreateAgentRequest createAgentRequest = scanServerService.createAgentRequest(sourceVid, savepointVid,
                                scanServerId, null);

                        agentSessionUuid = scanServerService.acquireAgentSession(scanServerId, createAgentRequest, () -> {
                            final String existingUuid = agentMap.get(createAgentRequest.getIpAddress());
                            if (existingUuid != null) {
                                return existingUuid;
                            } else {
                                final CreateAgentResponse createAgentResponse = rtsItemRecoveryService.createAgentSession(createAgentRequest);

                                String newSessionUuid = createAgentResponse.getSessionUuid();
                                agentMap.put(createAgentRequest.getIpAddress(), newSessionUuid);
                                response.getAgentSessionUuids().add(newSessionUuid);
                                created[0] = true;
                                return newSessionUuid;
                            }
                        });

                        // make list new agent session uuid exist when reuse agent
                        if (!response.getAgentSessionUuids().contains(agentSessionUuid)) {
                            response.getAgentSessionUuids().add(agentSessionUuid);
                        }

                        if (created[0]) {
                            antivirusInfo = scanServerService.getAntivirusInfo(agentSessionUuid);
                        }
                    } catch (Throwable t) {
                        this.scanServerService.generateEventError351(jobId, EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE,
                                scanServerId, backupName);

                        // stop processing further objects unless the default scan server is used
                        if (!scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT)) {
                            shouldContinue = false;
                        }
                        throw new Exception(t);
                    }

                    try {
                        if (antivirusInfo == null) {
                            antivirusInfo = scanServerService.getAntivirusInfo(agentSessionUuid);
                        }
                    } catch (Throwable t) {
                        // a reused agent is closed when the scan server is released
                        if (!created[0]) {
                            scanServerService.markCloseOnRelease(scanServerId);
                        }
                        throw t;
                    }

                    if (sourceObjectStopListener.isStopped()) {
                        continue;
                    }
                    assertNotStopped(jobStopListener, scanSessionTimeoutListener);
                    final MountDiskRequest mountDiskRequest = new MountDiskRequest().setUuid(request.getUuid()).setAgentSessionUuid(agentSessionUuid)
                            .setBackupObject(backupObject).setSavepointVid(savepointVid).setSourceVid(sourceVid).setSkipDiskIndex(getSkipDiskIndex(sourceObject))
                            .setStopListener(stopListener);

                    MountDiskResponse mountResponse = this.scanServerService.processMountDisks(mountDiskRequest);
                    final String diskMountSessionUuid = mountResponse.getDiskMountSessionUuid();
                    if (diskMountSessionUuid != null) {
                        response.getDiskMountSessionUuids().add(diskMountSessionUuid);
                    }

                    if (sourceObjectStopListener.isStopped()) {
                        continue;
                    }
                    assertNotStopped(jobStopListener, scanSessionTimeoutListener);
                    if (mountResponse.isFailed()) {
                        scanServerService.generateEventError351(jobId, EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId,
                                backupName);
                        if (scanMalwareDetection.equals(CommonConstants.SCAN_MALWARE_DETECTION.FAIL)) {
                            setFailRunRecoveryForJobObject(jobObjectToStep, jobObjectVid);
                        }
                        continue;
                    }

                    // retrieve disks that will be ran scan
                    final Map<String, String> disksToScan = scanServerService.getDisksToScan(agentSessionUuid, mountResponse, scanType);

                    // don't start the antivirus scanner and fail immediately when select quick scan but not select scan OS disk
                    final boolean osDiskNotSelectForQuickScan = scanType.equals(CommonConstants.ANTIVIRUS_SCAN_TYPE.QUICK) && (disksToScan == null);
                    if (osDiskNotSelectForQuickScan || disksToScan.isEmpty()) {
                        scanServerService.generateEventError351(jobId,
                                osDiskNotSelectForQuickScan ? EventError351.FAILED_REASON.OS_DISK_NOT_SELECTED : EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId,
                                backupName);
                        if (scanMalwareDetection.equals(CommonConstants.SCAN_MALWARE_DETECTION.FAIL)) {
                            setFailRunRecoveryForJobObject(jobObjectToStep, jobObjectVid);
                        }
                        continue;
                    }

                    final AntivirusInfo finalAntivirusInfo = antivirusInfo;
                    final ScanDiskRequest scanDiskRequest = (ScanDiskRequest) new ScanDiskRequest().setUuid(request.getUuid()).setAgentSession(agentSessionUuid)
                            .setScanTimeout(scanTimeout).setDisks(disksToScan).setBackupName(backupName)
                            .setJobObjectVid(jobObjectVid).setAntivirusInfo(antivirusInfo)
                            .setStopListener(stopListener).setAsync(true).setCallback((success, throwable, result) -> {
                                // The result may be null if the scanner can't be started, or if it was stopped
                                ScanDiskResponse scanDiskResponse = null;
                                try {
                                    if (result == null) {
                                        result = new ScanDiskResponse()
                                                .setBackupName(backupName)
                                                .setJobObjectVid(jobObjectVid)
                                                .setDisks(disksToScan)
                                                .setType(ScanDiskResponse.SCAN_RESULT_TYPE.ERROR)
                                                .setFailed(true);
                                    }

                                    scanDiskResponse = (ScanDiskResponse) result;
                                    raisePostScanWarning(backupName, disksToScan, scanDiskResponse);

                                    // skip handle already stopped scan disk request
                                    if (stopListener.isStopped()) {
                                        return;
                                    }

                                    final CreateSavepointRansomwareInfoRequest createSavepointRansomwareInfoRequest = new CreateSavepointRansomwareInfoRequest()
                                            .setSavepoint(savepoint)
                                            .setScanMethod(request.getScanMethod())
                                            .setScanServerId(scanServerId).setAntivirusName(finalAntivirusInfo.getName())
                                            .setScanResultType(scanDiskResponse.getType())
                                            .setDisksToScan(disksToScan);

                                    try {
                                        final RansomwareScanLog fullScanLog = scanServerService.createScanLog(scanServerId, scanDiskResponse, false);
                                        fullScanLog.setCreatedTime(DatetimeUtils.getCurrentDatetime());
                                        fullScanLog.setScanMethod(request.getScanMethod() != null ? request.getScanMethod().name() : null);

                                        if (backupObjectIdForLog != null) {
                                            // the tenant is passed explicitly in the scan context
                                            final RansomwareScanLogStorageService.ScanContext scanContext = new RansomwareScanLogStorageService.ScanContext()
                                                    .setTenantId(MultitenancyInfoService.getTenantIdentifier())
                                                    .setRepositoryUuid(repositoryUuidForLog).setBackupObjectId(backupObjectIdForLog)
                                                    .setSavepointId(savepoint.getId());
                                            final String scanLogId = ransomwareScanLogStorageService.saveLog(scanContext, fullScanLog);
                                            scanDiskResponse.setScanLogId(scanLogId);
                                            createSavepointRansomwareInfoRequest.setScanLogId(scanLogId);
                                            createSavepointRansomwareInfoRequest.setInfectedFileCount(fullScanLog.getInfectedFiles() != null ? fullScanLog.getInfectedFiles().size() : 0);
                                        }

                                    } catch (RansomwareScanLogStorageException e) {
                                        alerter.error(e);
                                    }
                                    scanServerService.createSavepointRansomwareInfo(createSavepointRansomwareInfoRequest);

                                    scanServerService.onSessionCompleteScanning(scanServerId, scanSessionUuid, savepoint);
                                } catch (Throwable t) {
                                    alerter.error(t);
                                } finally {
                                    if (scanDiskResponse != null) {
                                        responses.add(scanDiskResponse);
                                        scanServerService.signalScanResponseAdded(request.getUuid());
                                    }
                                }
                            });
                    requests.add(scanDiskRequest);
                    scanServerService.scanDisk(scanDiskRequest);
                    scanServerService.onSessionStartScanning(scanServerId, scanSessionUuid, savepoint);
                    continue;
                } else {
                    if (sourceObjectStopListener.isStopped()) {
                        continue;
                    }
                }

            } catch (Throwable t) {
                alerter.error(t);
                scanServerService.onSessionCompleteScanning(scanServerId, scanSessionUuid, savepoint);
                if (t instanceof ExecutionStoppedException || t instanceof RansomwareScanTimeoutException) {
                    shouldContinue = false;
                    if (t instanceof RansomwareScanTimeoutException && scanSessionTimeoutListener.isStopped() && requests.isEmpty()) {
                        generateEventError350ForUnscannedJobObjectsFromSourceObjects(sourceObjects, jobObjectToStep, jobId, request);
                    }
                }
                if (shouldContinue) {
                    continue;
                }
            }
            break;
        }

        if (requests.isEmpty()) {
            return response.setJobActionResponse(RunJobActionResponse.failed());
        }

        scanServerService.waitingAllScanTaskDone(request.getUuid(), requests, responses, scanSessionTimeout, jobStopListener);

        RunJobActionResponse jobActionResponse;
        if (jobStopListener.isStopped()) {
            jobActionResponse = RunJobActionResponse.stopped();
        } else if (scanSessionTimeoutListener.isStopped()) {
            generateEventError350ForUnscannedJobObjectsFromSourceObjects(sourceObjects, jobObjectToStep, jobId, request);
            jobActionResponse = RunJobActionResponse.failed();
        } else {
            List<ScanDiskResponse> responsesSoFar;
            synchronized (responses) {
                responsesSoFar = new ArrayList<>(responses);
            }
            jobActionResponse = handleResponse(responsesSoFar, jobId, sourceObjects, request, jobObjectToStep);
        }
        return response.setJobActionResponse(jobActionResponse);
    }

    private void assertNotStopped(final StopListener jobStopListener, final StopListener scanSessionTimeoutListener)
            throws ExecutionStoppedException, RansomwareScanTimeoutException {
        if (jobStopListener != null && jobStopListener.isStopped()) {
            throw new ExecutionStoppedException();
        }
        if (scanSessionTimeoutListener != null && scanSessionTimeoutListener.isStopped()) {
            throw new RansomwareScanTimeoutException();
        }
    }

    private void setFailRunRecoveryForJobObject(final Map<String, ExecutionStepMetadata> jobObjectToStep, final String jobObjectVid) {
        if (jobObjectVid == null) {
            return;
        }

        final ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(jobObjectVid);
        if (executionStepMetadata == null) {
            return;
        }

        executionStepMetadata.setRunType(ExecutionStepMetadata.RUN_TYPE.FAIL);
        final Long executionStepId = executionStepMetadata.getExecutionStepId();
        if (executionStepId == null) {
            return;
        }

        final JobExecutionStep jobExecutionStep = this.gr.get(JobExecutionStep.class, executionStepId);
        final ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest().setJobExecutionStep(jobExecutionStep)
                .setState(JobExecutionStep.STATE.FAILED);
        this.jobExecutionStepService.reportStepProgress(requestReportStepProgress);
    }

    private List<SourceObject> getSourceObjectsToProcess(final Job job) {
        final List<? extends SourceObject> sourceObjects = this.jobService.getSourceObjects(job);
        final List<SourceObject> result = new ArrayList<>();
        for (final SourceObject sourceObject : sourceObjects) {
            if (isVapp(sourceObject)) {
                result.addAll(this.jobService.getChildrenFromParentSourceObject(sourceObject));
            } else {
                result.add(sourceObject);
            }
        }
        return result;
    }

    private boolean isVapp(final SourceObject sourceObject) {
        if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            return true;
        }
        if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
            final BackupObject bo = (BackupObject) InventoryUtils.get(this.gr, sourceObject.getSourceVid());
            return bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
        }
        return false;
    }

    private void updateIsolatedNetworkForJobObject(final List<? extends SourceObject> sourceObjects, final String jobObjectVid) {
        sourceObjects.forEach(sourceObject -> {
            if (InventoryTypeService.toVid(sourceObject).equals(jobObjectVid)) {
                sourceObject.getComponentMappings().forEach(componentMapping -> {
                    if (InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())
                            && !NetworkUtils.isIsolatedNetwork(componentMapping.getTargetVid())) {
                        componentMapping.setTargetNetworkVid("ISOLATED_NETWORK");
                        this.gr.save(componentMapping);
                    }
                });
            }
        });
    }

    private void resetTargetNetworkVid(final List<? extends SourceObject> sourceObjects) {
        // reset target network vid of virtual NICs
        sourceObjects.forEach(sourceObject -> sourceObject.getComponentMappings().forEach(componentMapping -> {
            if (InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())) {
                componentMapping.setTargetNetworkVid(null);
                this.gr.save(componentMapping);
            }
        }));
    }

    private RunJobActionResponse handleResponse(final List<ScanDiskResponse> diskScanResponses, final Long jobId,
                                                final List<? extends SourceObject> sourceObjects, final ExecuteDiskScanRequest request,
                                                final Map<String, ExecutionStepMetadata> jobObjectToStep) {
        if (diskScanResponses.isEmpty()) {
            return RunJobActionResponse.failed();
        }

        final Long scanServerId = request.getScanServerId();
        if (request.getScanMalwareDetection().equals(CommonConstants.SCAN_MALWARE_DETECTION.FAIL)) {
            return handleResponseForScanMalwareDetectionFailedOption(diskScanResponses, jobObjectToStep, jobId, scanServerId);
        }
        for (ScanDiskResponse response : diskScanResponses) {
            if (response.isFailed()) {
                final String backupName = response.getBackupName();
                final String avName = response.getAvName();
                final boolean isMalwareDetected = isMalwareDetected(
                        response.getType());
                final Set<String> disksName = isMalwareDetected ? this.scanServerService
                        .getInfectedDisksName(response.getDisks(), response.getScanLog(), avName)
                        : new HashSet<>(response.getDisks().values());
                final RansomwareScanLog scanLog = scanServerService.createScanLog(scanServerId, response, true);
                this.alerter.alarmWarning(EventConstants.SOURCE.JOB,
                        new EventMal02(jobId, backupName, response.getReason(), String.join(", ", disksName), scanLog));
                updateIsolatedNetworkForJobObject(sourceObjects, response.getJobObjectVid());
            } else {
                this.alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal01(jobId, response.getBackupName()));
            }
        }

        return RunJobActionResponse.succeeded();
    }

    private RunJobActionResponse handleResponseForScanMalwareDetectionFailedOption(final List<ScanDiskResponse> diskScanResponses,
                                                                                   final Map<String, ExecutionStepMetadata> jobObjectToStep,
                                                                                   final Long jobId, final Long scanServerId) {
        for (final ScanDiskResponse response : diskScanResponses) {
            if (response.isFailed()) {
                final String backupName = response.getBackupName();
                final boolean isMalwareDetected = isMalwareDetected(
                        response.getType());
                final RansomwareScanLog scanLog = scanServerService.createScanLog(scanServerId, response, false);
                if (isMalwareDetected) {
                    this.alerter.alarmError(EventConstants.SOURCE.JOB, new EventError348(jobId, backupName, scanLog));
                } else {
                    this.alerter.alarmError(EventConstants.SOURCE.JOB,
                            new EventError354(jobId, backupName, response.getReason(), scanLog));
                }
                setFailRunRecoveryForJobObject(jobObjectToStep, response.getJobObjectVid());
            } else {
                this.alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal01(jobId, response.getBackupName()));
            }
        }

        if (isAllJobObjectFailForRecoveryProcess(jobObjectToStep)) {
            return RunJobActionResponse.failed();
        }

        return RunJobActionResponse.succeeded();
    }

    private boolean isAllJobObjectFailForRecoveryProcess(final Map<String, ExecutionStepMetadata> jobObjectToStep) {
        for (final String jobObjectVid : jobObjectToStep.keySet()) {
            final ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(jobObjectVid);
            if (executionStepMetadata != null
                    && executionStepMetadata.getRunType().equals(ExecutionStepMetadata.RUN_TYPE.RUN)) {
                return false;
            }
        }
        return true;
    }

    private boolean isMalwareDetected(final ScanDiskResponse.SCAN_RESULT_TYPE type) {
        return type != null && type.equals(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED);
    }

    void raisePostScanWarning(final String backupName, final Map<String, String> disks, final ScanDiskResponse response) {
        if (response != null && response.getPostScanWarning() != null) {
            final String diskNames = disks == null ? null : String.join(", ", disks.values());
            this.alerter.alarmWarning(EventConstants.SOURCE.JOB, new DiskAntivirusScanFailedWarningEvent(
                    backupName, response.getPostScanWarning(), diskNames));
        }
    }

    private Integer getSkipDiskIndex(final SourceObject sourceObject) {
        for (int i = 0; i < sourceObject.getComponentMappings().size(); i++) {
            final ComponentMapping componentMapping = sourceObject.getComponentMappings().get(i);
            if (InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())
                    && ComponentMapping.MAPPING_TYPE.SKIP.equals(componentMapping.getType())) {
                return i;
            }
        }

        return null;
    }

    private Map<SourceObject, Savepoint> getSourceSavepoints(final Job job, final JobRunContext jobRunContext) throws SavepointServiceException {
        final Map<SourceObject, Savepoint> map = new HashMap<>();
        final List<? extends SourceObject> sourceObjects = getSourceObjectsToProcess(job);

        final Map<String, ExecutionStepMetadata> jobObjectToStep = jobRunContext.getActionState(ExecutionStepState.class)
                .getJobObjectToStep();

        for (final SourceObject sourceObject : sourceObjects) {
            final String jobObjectVid = InventoryTypeService.toVid(sourceObject);
            if (jobObjectToStep.get(jobObjectVid).getRunType().equals(ExecutionStepMetadata.RUN_TYPE.SKIP)) {
                continue;
            }
            final BackupObject backupObject = (BackupObject) InventoryUtils.get(this.gr, sourceObject.getSourceVid());
            final Savepoint savepoint = this.savepointService.getSavepoint(backupObject, sourceObject.getSavepointVid());
            map.put(sourceObject, savepoint);
        }

        return map;
    }


    @Generated
    public ScanBackupDataBeforeRecovery(@Qualifier("AlerterJobs") final Alerter alerter,
                                        final RtsItemRecoveryService rtsItemRecoveryService, final ScanServerService scanServerService,
                                        final JobExecutionStepService jobExecutionStepService, final SavepointService savepointService,
                                        final RansomwareScanLogStorageService ransomwareScanLogStorageService,
                                        final BackupObjectService backupObjectService) {
        this.alerter = alerter;
        this.rtsItemRecoveryService = rtsItemRecoveryService;
        this.scanServerService = scanServerService;
        this.jobExecutionStepService = jobExecutionStepService;
        this.savepointService = savepointService;
        this.ransomwareScanLogStorageService = ransomwareScanLogStorageService;
        this.backupObjectService = backupObjectService;
    }
}
