/*
 * Drives a bare-metal recovery session from creation to completion. createRecoverySession checks a
 * target transporter twice, first with a password and then with the key that check returns, and
 * stores a RecoveryInfo under the "BMR" ephemeral namespace keyed by session UUID.
 * checkRecoverySession reads that entry back and removeRecoverySession reclaims it. recover
 * validates the backup object and savepoint, resets the stored RecoveryInfo and queues doRecover,
 * which runs resource refresh, transporter selection and locking, data copy and log collection in
 * that order. The RecoveryInfo's BmrProgressListener is the state shared with stop and
 * stopAllRunningRecoverySessionsBySourceRepository, which use it to interrupt a run.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.events.BmrCompletedEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError18;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError19;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError21;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartedEvent;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are all injected services; per-session state lives only in the
 * ephemeral store, so one instance serves every session.
 */
@Component
public class RecoverBmrOperation {
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Holds one RecoveryInfo per session under the "BMR" key; entries expire unless prolonged or
     * reclaimed.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RefreshResourcesOperation refreshResourcesOperation;

    @Autowired
    private SelectAndLockTransporterOperation selectAndLockTransporterOperation;

    @Autowired
    private RecoveryBackupDataCopyOperation recoveryBackupDataCopyOperation;

    @Autowired
    private CollectBmrTransporterLogsOperation collectBmrTransporterLogsOperation;

    @Autowired
    private BackupService backupService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private EventService eventService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Builds the target transporter description from the request's host and address, with fixed
     * port 9446, port range 9448 to 10000, max load 6 and automatic logging. It then pings with
     * the decoded master password, rejects incompatible versions, pings again with the returned
     * key and fingerprint, and only then stores the session. An incompatible version yields a
     * response flagged true with a message instead of an exception, and no session is stored.
     */
    public CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest request) throws BareMetalRecoveryServiceException {
        String sessionUuid = request.getSessionUuid();
        Integer port = 9446;
        Integer rangeStart = 9448;
        Integer rangeEnd = 10000;
        Integer maxLoad = 6;
        TransporterHostInfo targetTransporterInfo = new TransporterHostInfo(request.getHost(), request.getAddress(), port, rangeStart, rangeEnd, maxLoad,
                TransporterConstants.LOGGING_LEVEL.AUTO, null, null, false, null, null, null, false, null, false);
        try {
            alerter.l7info("physical.bmr.session.start.creating", targetTransporterInfo.getHost(), sessionUuid);
            // The password arrives Base64-encoded; it is decoded with the platform default charset
            // and trimmed. Input that is not valid Base64 makes the decoder throw
            // IllegalArgumentException, which the catch below does not list.
            String masterPassword = new String(Base64.getDecoder().decode(request.getMasterPassword())).trim();
            PingTransporterResponse pingTransporterResponse = transporterService.ping(targetTransporterInfo, masterPassword);
            // A null error means the ping succeeded; CERTIFICATE_NOT_YET_VALID is treated like
            // success so the session can proceed.
            if (pingTransporterResponse.getError() != null && pingTransporterResponse.getError() != PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
                alerter.error(pingTransporterResponse.getError().toString());
                throw new BareMetalRecoveryServiceException(pingTransporterResponse.getError().toString());
            }
            if (TransporterVersionService.isOutdated(pingTransporterResponse.getVersion(), false) || TransporterVersionService.isTooNew(pingTransporterResponse.getVersion())) {
                String message = Lang.get("physical.bmr.transporter.version.incompatible", NetUtils.getHostname());
                return new CreateRecoverySessionResponse(true, message);
            }
            // The key is hex-decoded and the fingerprint is set only when the transporter returned
            // one; pingWithKey below relies on both being present on targetTransporterInfo.
            targetTransporterInfo.setKey(DeployUtils.decodeHex(pingTransporterResponse.getKey()))
                    .setFingerprint(pingTransporterResponse.getFingerprint() != null ? HashUtils.hexToByte(pingTransporterResponse.getFingerprint()) : null);
            PingWithKeyResponse pingWithKeyResponse = transporterService.pingWithKey(targetTransporterInfo);
            // Only OK and CERTIFICATE_NOT_YET_VALID let the session be created; any other result
            // aborts before anything is stored.
            if (pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.OK && pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID) {
                alerter.error(pingWithKeyResponse.getResult().toString());
                throw new BareMetalRecoveryServiceException(pingWithKeyResponse.getResult().toString());
            }
            // The session starts in CREATED with the request's savepoint, backup object and disk
            // mapping; recover later overwrites these with its own request's values.
            RecoveryInfo recoveryInfo = new RecoveryInfo(RecoveryInfo.STATE.CREATED, sessionUuid, targetTransporterInfo);
            recoveryInfo.setSavepointVid(request.getSavepointVid());
            recoveryInfo.setBackupObjectVid(request.getBackupObjectVid());
            recoveryInfo.setDisksMapping(request.getDiskMapping());
            // The same 10 passed as the expiry argument is repeated in the timeout message, so the
            // two must change together. The callback only logs; it does not touch the
            // RecoveryInfo.
            ephemeralDataService.store("BMR", sessionUuid, recoveryInfo,
                    10, input ->
                            alerter.l7info("physical.bmr.session.timeout", sessionUuid, targetTransporterInfo.getHost(), 10));
            alerter.l7info("physical.bmr.session.created", targetTransporterInfo.getHost(), sessionUuid);
            return new CreateRecoverySessionResponse(sessionUuid);
        } catch (TransporterServiceException | BareMetalRecoveryServiceException ex) {
            alerter.l7error("physical.bmr.session.create.failed", targetTransporterInfo.getHost(), sessionUuid);
            alerter.error(ex);
            throw new BareMetalRecoveryServiceException(ex.getMessage());
        }
    }

    /**
     * Uses getAndProlong, so each successful check extends the session's lifetime; a missing or
     * expired session is logged and reported as null.
     */
    public RecoveryInfo checkRecoverySession(String sessionUuid) {
        RecoveryInfo recoveryInfo = (RecoveryInfo) ephemeralDataService.getAndProlong("BMR", sessionUuid);
        if (recoveryInfo != null) {
            return recoveryInfo;
        }
        alerter.l7info("physical.bmr.session.not.exists", sessionUuid);
        return null;
    }

    /**
     * Validates synchronously, then runs the recovery itself on the task executor, so the method
     * returns before any data is copied. Failures during validation surface to the caller;
     * failures in the background run are only logged.
     */
    public void recover(StartRecoverRequest recoverRequest) throws BareMetalRecoveryServiceException {
        try {
            // A plain get, unlike checkRecoverySession, so starting a recovery does not prolong
            // the entry.
            RecoveryInfo recoveryInfo = (RecoveryInfo) ephemeralDataService.get("BMR", recoverRequest.getSessionUuid());
            if (recoveryInfo == null) {
                String message = Lang.get("physical.bmr.session.is.not.exists", recoverRequest.getSessionUuid());
                throw new BareMetalRecoveryServiceException(message);
            }
            BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, recoverRequest.getBackupObjectVid());
            Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, recoverRequest.getSavepointVid());

            backupService.assertSourceReady(backupObject, savepoint);
            // Runs after the general readiness check, so sources that are not ready fail with that
            // service's error before the BMR-specific rules are applied.
            assertBmrSupportedSource(backupObject, savepoint);

            // A non-null return is the localized message explaining that the recovery point needs
            // a password, used directly as the exception text.
            String passwordMissing = checkSavepointPassword(recoverRequest.getSessionUuid(), recoverRequest.getSavepointVid(), backupObject);
            if (passwordMissing != null) {
                throw new BareMetalRecoveryServiceException(passwordMissing);
            }

            // Resets the stored session so it can be run again: clearing the last event matters
            // because notifyOnComplete supplies its default event only when none is set.
            recoveryInfo.setBackupObjectVid(recoverRequest.getBackupObjectVid());
            recoveryInfo.setBackupObjectName(backupObject.getName());
            recoveryInfo.setSavepointVid(recoverRequest.getSavepointVid());
            recoveryInfo.setDisksMapping(recoverRequest.getDisksMapping());
            recoveryInfo.setLastEvent(null);
            recoveryInfo.setExecutionStartTime(null);
            recoveryInfo.setExecutionEndTime(null);
            recoveryInfo.setState(RecoveryInfo.STATE.CREATED);

            String name = Lang.get("physical.bmr.task", recoveryInfo.getSessionUuid());
            // The task runs under a freshly created BasicAccountInfo; anything doRecover throws is
            // logged here because no caller is waiting for it.
            taskExecutorService.queue(name, BasicAccountInfo.create(), taskMonitor -> {
                try {
                    doRecover(recoveryInfo);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new BareMetalRecoveryServiceException(t);
        }
    }

    /**
     * Selects the savepoint matching the vid and inspects its encryption options. It returns a
     * localized message when backup encryption is on and a password is needed, and returns null
     * when no savepoint is selected or no password is required.
     */
    private String checkSavepointPassword(String sessionUuid, String savepointVid, BackupObject backupObject) throws Exception {
        Savepoint savepoint = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // fromVid may yield null; a null savepoint id is then passed to selectSavepoint.
                Pair<String, Long> spInfo = InventoryTypeService.fromVid(savepointVid);
                SavepointSelectionResponse selection = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), backupObject, false);
                if (!selection.hasSavepoint())
                    return null;
                BackupEncryptionInfo encryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(selection.getSavepoint(), null);
                // Returns the savepoint only when both encryption flags are true; null signals
                // that no password is required.
                return (T) ((encryptionInfo.isUseBackupEncryption() && encryptionInfo.isNeedPassword()) ? selection.getSavepoint() : null);
            }
        });
        if (savepoint == null)
            return null;
        alerter.l7warn("physical.bmr.recovery.point.password.required.log", sessionUuid, savepoint.getName(), backupObject.getName());
        return Lang.get("physical.bmr.recovery.point.password.required", savepoint.getName(), backupObject.getName());
    }

    /**
     * Rejects file-level backups and PPC64LE or POWERPC sources. An architecture that cannot be
     * determined passes, because getCpuArchitecture reports it as null.
     */
    void assertBmrSupportedSource(BackupObject backupObject, Savepoint savepoint) throws BareMetalRecoveryServiceException {
        if (backupObject.getSourceType() == BackupObject.SOURCE_TYPE.FILE_LEVEL) {
            throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.source.file.level.not.supported", backupObject.getName()));
        }

        ApiConstants.ARCH architecture = getCpuArchitecture(savepoint);
        if (architecture == ApiConstants.ARCH.PPC64LE || architecture == ApiConstants.ARCH.POWERPC) {
            throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.source.architecture.not.supported", backupObject.getName()));
        }
    }

    /**
     * Returns null for a null savepoint, for missing metadata, or when reading the metadata throws
     * SavepointServiceException, so an unknown architecture never blocks recovery.
     */
    private ApiConstants.ARCH getCpuArchitecture(Savepoint savepoint) {
        if (savepoint == null)
            return null;
        try {
            SavepointMetadata metadata = savepointService.getSavepointMetadata(savepoint);
            return metadata != null ? metadata.getCpuArchitecture() : null;
        } catch (SavepointServiceException e) {
            return null;
        }
    }

    /**
     * Sets the stop flag on the session's inner progress listener, which doRecover notices at its
     * next checkStop or through a stopped data-copy result. It records BmrEventError19 with the
     * current user so that event, not the default one, describes the completion.
     */
    public void stop(String sessionUuid) {
        alerter.l7info("physical.bmr.session.is.stop", sessionUuid);
        RecoveryInfo recoveryInfo = (RecoveryInfo) ephemeralDataService.get("BMR", sessionUuid);
        recoveryInfo.getProgressListener().getProgressListener().stop(new Object[0]);
        recoveryInfo.setLastEvent(new BmrEventError19(this.getCurrentUser()));
    }

    /**
     * Stops every running session whose backup lives in the given repository, either directly or
     * through a federated repository, records BmrEventError18 for each, and then polls until they
     * have all stopped or the retries run out. Running out of retries returns normally.
     */
    public void stopAllRunningRecoverySessionsBySourceRepository(BackupRepository br, BackupService.REPO_ACTION action) throws JobServiceException {
        List<RecoveryInfo> recoveryInfos = ephemeralDataService.getAll("BMR");
        if (recoveryInfos == null || recoveryInfos.isEmpty()) {
            return;
        }
        List<RecoveryInfo> runningBmr = new ArrayList<>();
        for (RecoveryInfo recoveryInfo : recoveryInfos) {
            if (!recoveryInfo.isRunning()) {
                continue;
            }
            // Sessions whose backup object can no longer be resolved are skipped rather than
            // stopped.
            BackupObject backupObject = (BackupObject) InventoryUtils.get(this.gr, recoveryInfo.getBackupObjectVid());
            if (backupObject == null) {
                continue;
            }
            BackupRepository bmrRepository = this.gr.reattach(backupObject.getRepository());
            // Evaluated before bmrRepository may be replaced by a member repository below.
            // Example: br is federated repository 5 and the backup object's repository is 5, so
            // this is true and the session is stopped.
            boolean matchesFederatedRepository = bmrRepository != null && BackupRepository.TYPE.FEDERATED == bmrRepository.getType() &&
                    br.getId().equals(bmrRepository.getId());
            // For a federated repository, the repository that matters is the member actually
            // holding the savepoint. If the savepoint or its actual repository id is missing,
            // bmrRepository becomes null and only the federated match can apply.
            if (bmrRepository != null && bmrRepository.isFederatedRepository()) {
                Savepoint savepoint = (Savepoint) InventoryUtils.get(this.gr, recoveryInfo.getSavepointVid());
                Long memberId = savepoint == null ? null : savepoint.getActualRepositoryId();
                bmrRepository = memberId == null ? null : this.gr.get(BackupRepository.class, memberId);
            }
            // Example: br is member repository 7 and the savepoint's actual repository id is 7, so
            // this is true even though the backup object belongs to the federated repository.
            boolean matchesRepository = bmrRepository != null && br.getId().equals(bmrRepository.getId());
            if (!matchesFederatedRepository && !matchesRepository) {
                continue;
            }
            // Only the stop flag is set here; the session's own thread notices it and finishes,
            // which the loop below waits for.
            recoveryInfo.getProgressListener().getProgressListener().stop(new Object[0]);
            recoveryInfo.setLastEvent(new BmrEventError18(br, action));
            runningBmr.add(recoveryInfo);
        }
        if (runningBmr.isEmpty()) {
            return;
        }
        // wait up to 60 checks, 5 seconds apart, for the stopped sessions to finish
        boolean stoppedAll = false;
        int retryNumber = 0;
        // Counts the stopped sessions that are still running on each pass; once none remain, the
        // loop exits early.
        while (retryNumber < 60) {
            int runningCount = 0;
            for (RecoveryInfo bmr : runningBmr) {
                if (bmr.isRunning()) {
                    runningCount++;
                }
            }
            if (runningCount == 0) {
                stoppedAll = true;
                break;
            }
            try {
                Thread.sleep(PhysicalConstants.BMR_STOP_SLEEP_TIME);
                retryNumber++;
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the method with JobServiceException.
                throw new JobServiceException(e);
            }
        }
    }

    /**
     * Only drops the stored entry; stopping a running recovery goes through stop.
     */
    public void removeRecoverySession(String sessionUuid) {
        alerter.l7info("physical.bmr.session.is.removing", sessionUuid);
        ephemeralDataService.reclaim("BMR", sessionUuid);
    }

    /**
     * Runs refresh, transporter selection and locking, data copy and log collection in that order,
     * checking for a stop after each of the first two steps. Every path sets a final state:
     * SUCCEEDED or STOPPED from the copy result, STOPPED from checkStop, FAILED from the catch.
     * The finally block releases whatever transporter load and resource lock were acquired,
     * including after an early stop return.
     */
    private void doRecover(RecoveryInfo recoveryInfo) throws BareMetalRecoveryServiceException {
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        String operationUuid = UUID.randomUUID().toString();
        SelectAndLockTransportersResponse selectAndLockTransportersResponse = null;
        try {
            // The progress range 0 to 100 matches the 100 reported on successful completion.
            BmrProgressListener processListener = new BmrProgressListener(alerter, runAsService, recoveryInfo.getSessionUuid(), recoveryInfo.getBackupObjectName(), recoveryInfo.getTransporterHostInfo().getName(), accountInfo, ProgressListener.create(0, 100, null));
            // Stored before any step runs so that stop and
            // stopAllRunningRecoverySessionsBySourceRepository can reach the listener for the
            // whole run.
            recoveryInfo.setProgressListener(processListener);
            notifyOnStart(operationUuid, recoveryInfo);
            refreshResourcesOperation.run(recoveryInfo);
            if (checkStop(recoveryInfo, operationUuid)) {
                return;
            }
            selectAndLockTransportersResponse = selectAndLockTransporterOperation.run(recoveryInfo);
            if (checkStop(recoveryInfo, operationUuid)) {
                return;
            }
            // An unsuccessful selection fails the run; the catch below then reports FAILED and the
            // finally block still releases anything partially acquired.
            if (!selectAndLockTransportersResponse.isSuccess()) {
                throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.session.is.failed", recoveryInfo.getSessionUuid()));
            }
            RunJobObjectActionResponse dataCopyResult = recoveryBackupDataCopyOperation.run(recoveryInfo, selectAndLockTransportersResponse);
            // Logs are collected before the copy result is checked, so they are gathered for
            // failed and stopped copies too.
            collectBmrTransporterLogsOperation.run(recoveryInfo);
            // A stopped copy is not treated as a failure; its result is passed on, and
            // notifyOnComplete marks the session STOPPED.
            if (!dataCopyResult.isOk() && !dataCopyResult.isStopped()) {
                throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.session.is.failed", recoveryInfo.getSessionUuid()));
            }
            notifyOnComplete(operationUuid, recoveryInfo, dataCopyResult.getResult());
        } catch (Throwable t) {
            notifyOnComplete(operationUuid, recoveryInfo, JobObjectRunStrategy.ACTION_RESULT.FAILED);
            throw new BareMetalRecoveryServiceException(t);
        } finally {
            // The response is null when selection itself threw, in which case nothing needs
            // releasing; the load id and lock container are each released only when present.
            if (selectAndLockTransportersResponse != null) {
                if (selectAndLockTransportersResponse.getLoadRequestId() != null) {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(selectAndLockTransportersResponse.getLoadRequestId()));
                    alerter.l7info("physical.bmr.transporter.load.removed",
                            recoveryInfo.getSessionUuid(), selectAndLockTransportersResponse.getLoadRequestId());
                }
                if (selectAndLockTransportersResponse.getLockContainer() != null) {
                    backupService.unlockBackupResources(selectAndLockTransportersResponse.getLockContainer());
                }
            }
        }
    }

    /**
     * The state and start time are set before the event is raised, so a failure while raising the
     * event still leaves the session RUNNING with a start time. Such failures are logged and do
     * not stop the recovery.
     */
    private void notifyOnStart(String operationUuid, RecoveryInfo recoveryInfo) {
        try {
            recoveryInfo.setState(RecoveryInfo.STATE.RUNNING);
            recoveryInfo.setExecutionStartTime(DatetimeUtils.getCurrentDatetime());
            this.alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new BmrStartedEvent(operationUuid, recoveryInfo
                    .getSessionUuid(), recoveryInfo
                    .getBackupObjectName(), recoveryInfo
                    .getTransporterHostInfo().getHost(), getCurrentUser(), AbstractRequest.INITIATOR.USER));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Maps the action result to a session state and event status; any other result throws
     * FeatureNotSupportedException, which is caught and logged, leaving state and end time
     * unchanged. FAILED raises an error event, while STOPPED and OK raise info events.
     */
    private void notifyOnComplete(String operationUuid, RecoveryInfo recoveryInfo, JobObjectRunStrategy.ACTION_RESULT result) {
        try {
            PhysicalConstants.OPERATION_STATUS status;
            switch (result) {
                case OK:
                    recoveryInfo.setState(RecoveryInfo.STATE.SUCCEEDED);
                    status = PhysicalConstants.OPERATION_STATUS.COMPLETED;
                    break;
                case FAILED:
                    recoveryInfo.setState(RecoveryInfo.STATE.FAILED);
                    status = PhysicalConstants.OPERATION_STATUS.FAILED;
                    break;
                case STOPPED:
                    recoveryInfo.setState(RecoveryInfo.STATE.STOPPED);
                    status = PhysicalConstants.OPERATION_STATUS.STOPPED;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported status: " + result);
            }
            recoveryInfo.setExecutionEndTime(DatetimeUtils.getCurrentDatetime());
            // stop and the repository-wide stop set this field, and recover clears it, so
            // BmrEventError21 describes only runs that ended without either kind of stop.
            if (recoveryInfo.getLastEvent() == null) {
                recoveryInfo.setLastEvent(new BmrEventError21(recoveryInfo.getBackupObjectName()));
            }
            String statusDesc = recoveryInfo.getLastEvent().getDescription();
            // Elapsed whole seconds between start and end, rendered for display; for example a
            // start of 10:00:00 and an end of 10:02:05 give 125 seconds.
            Object timeSpent = RenderingUtils.prettySeconds(Integer.valueOf(Seconds.secondsBetween(recoveryInfo.getExecutionStartTime(),
                    recoveryInfo.getExecutionEndTime()).getSeconds()));
            if (status == PhysicalConstants.OPERATION_STATUS.FAILED) {
                this.alerter.eventError(EventConstants.SOURCE.JOB_EXECUTION, new BmrCompletedEvent(operationUuid, recoveryInfo
                        .getSessionUuid(), recoveryInfo
                        .getBackupObjectName(), recoveryInfo
                        .getTransporterHostInfo().getHost(), statusDesc, getCurrentUser(), timeSpent, status,
                        AbstractRequest.INITIATOR.USER));
            } else {
                Event event = this.alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new BmrCompletedEvent(operationUuid, recoveryInfo
                        .getSessionUuid(), recoveryInfo
                        .getBackupObjectName(), recoveryInfo
                        .getTransporterHostInfo().getHost(), statusDesc, getCurrentUser(), timeSpent, status,
                        AbstractRequest.INITIATOR.USER));
                // Only successful completions push the event's progress to 100; stopped ones keep
                // whatever progress they had reached.
                if (status == PhysicalConstants.OPERATION_STATUS.COMPLETED) {
                    this.eventService.updateProgressAndDescription(event, 100, null);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reads the stop flag on the inner listener; when it is set, the session is reported STOPPED
     * and true tells doRecover to return before its next step.
     */
    private boolean checkStop(RecoveryInfo recoveryInfo, String operationUuid) {
        BmrProgressListener progressListener = recoveryInfo.getProgressListener();
        if (progressListener.getProgressListener().isStopped()) {
            notifyOnComplete(operationUuid, recoveryInfo, JobObjectRunStrategy.ACTION_RESULT.STOPPED);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when there is no logged-in user info, so events always receive a
     * non-null name.
     */
    private String getCurrentUser() {
        UserInfo userInfo = this.authenticationInfoService.getLoggedUserInfoCurrent();
        return (userInfo != null) ? userInfo.getName() : "";
    }
}
