/*
 * Decides for one job object whether this run makes a full or an incremental backup, and which
 * full mode it uses, then records that choice. run reattaches the job and source object, checks
 * the job type, and resolves the target storage. The concrete storage type picks the repository
 * path or the tape path, and either path returns a SelectBackupModeResponse. The response is
 * logged and stored as action state, and it updates the execution step's last backup type. The
 * repository path also reads a FederatedBackupState that an earlier action may have put in the
 * same context.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr001;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.InvalidFullBackupRunSettingsException;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeServiceException;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.script.events.JobPostActionFailedAlarm;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of the bean by BEAN_NAME its own instance.
 */
@Component(SelectBackupMode.BEAN_NAME)
@Scope("prototype")
public class SelectBackupMode extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "SelectBackupMode";

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * Checked by assertSupportedJob at the start of run. Tape recovery types are narrowed further
     * just below, so only tape recovery into a repository gets past the second check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =  CollectionUtils.set
            (
                    Job.TYPE.BACKUP,
                    Job.TYPE.BACKUP_COPY,
                    Job.TYPE.RECOVERY_VMS_FROM_TAPE,
                    Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
                    Job.TYPE.FILE_LEVEL
            );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch block can name the job. It stays null if the
        // failure happens before or during reattachment.
        Job job = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // A tape recovery job whose target is not a repository is rejected here, before any
            // storage lookup or mode selection.
            if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToRepository()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // The target storage's runtime type, not its id, decides which selection path runs. A
            // type that is neither a repository nor tape storage ends in
            // FeatureNotSupportedException.
            StorageType targetStorageType = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));

            SelectBackupModeResponse response;

            if(targetStorageType instanceof BackupRepository) {
                response = selectBackupModeForRepository(job, sourceObject,
                        (BackupRepository) targetStorageType,
                        jobRunContext.getJobExecutionId(),
                        jobRunContext.getJobRunStatistics().getJobStarted(),
                        jobObjectRunContext
                );
            } else if(targetStorageType instanceof TargetTapeBackupStorage) {
                response = selectBackupModeForTape(job, sourceObject,
                        jobRunContext.getJobExecutionId(),
                        jobRunContext.getJobRunStatistics().getJobStarted());
            } else {
                throw new FeatureNotSupportedException("target storage is not supported");
            }

            alerter.l7info("services.jobrunner.jo.action.backup.mode.selected", response.toString());

            // A full backup forced by an encryption change also raises an EventBecr001
            // notification for the source's existing inventory object.
            if (response.isForcedByEncryptionChange()) {
                notification(new EventBecr001(job, InventoryUtils.getExisting(gr, sourceObject.getSourceVid()), describe(job, sourceObject.getSourceVid())));
            }

            // The response is kept in the object's action state so later actions in the same run
            // can read the chosen mode. The step is replaced with the one the service returns, so
            // the context holds the updated instance.
            jobObjectRunContext.addActionState(response);
            JobExecutionStep jes = jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(), response.isFullBackup());
            jobObjectRunContext.setJobExecutionStep(jes);
            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            // Every Throwable, including errors from reattachment or from the service, ends here.
            // Job-specific logging and the alarm happen only when the job was already reattached.
            if(job != null) {
                alerter.l7error("services.jobrunner.jo.action.backup.mode.failed", job.getName(), job.getId());
                InvalidFullBackupRunSettingsException invalidSettings = findInvalidRunSettings(t);
                if (invalidSettings != null) {
                    alarm(new JobPostActionFailedAlarm(job, "SelectBackupMode", invalidSettings.getMessage(), null));
                }
            }
            alerter.error(t);
            // Marked non-retryable, so a failed mode selection is not attempted again through this
            // response.
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(false);
        }
    }

    /**
     * Walks the throwable and its cause chain, starting with t itself, and returns the first
     * InvalidFullBackupRunSettingsException found, or null. For example, a
     * SelectBackupModeServiceException caused by an InvalidFullBackupRunSettingsException yields
     * the inner exception.
     */
    private static InvalidFullBackupRunSettingsException findInvalidRunSettings(Throwable t) {
        for (Throwable candidate : ExceptionUtils.getThrowableList(t)) {
            if (candidate instanceof InvalidFullBackupRunSettingsException) {
                return (InvalidFullBackupRunSettingsException) candidate;
            }
        }

        return null;
    }

    /**
     * Tape targets default to an active full backup. The result is incremental only when a
     * previous target exists, it has a last full backup, and the service then decides against a
     * full. The mode stays ACTIVE in every returned response.
     */
    private SelectBackupModeResponse selectBackupModeForTape(Job job, SourceObject sourceObject,
                                                             Long jobExecutionId, DateTime jobStarted)
            throws SelectBackupModeServiceException {

        JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
        boolean fullBackup = true;

        // source object flag 2 forces a full backup
        if(sourceObject.hasFlag(2L)) {
            alerter.l7info("services.jobrunner.jo.action.backup.mode.force.full.after.tape.rp.removed");
            return new SelectBackupModeResponse(true, fullBackupMode);
        }

        // A null target id means no earlier backup target exists, so the default full backup is
        // kept without asking the service.
        if(sourceObject.getTargetVid() != null) {

            DateTime lastFullBackupCreated = selectBackupModeService.getLastFullBackupCreated(sourceObject.getTargetVid());

            if(lastFullBackupCreated != null) {
                // Only the full/incremental flag is taken from the service's answer. Its mode is
                // discarded in favour of ACTIVE.
                SelectBackupModeResponse tapeMode = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted, false);
                fullBackup = tapeMode.isFullBackup();
            }
        }

        return new SelectBackupModeResponse(fullBackup, fullBackupMode);
    }


    /**
     * The federated override is checked first and wins over the repository's storage type.
     * Otherwise the repository's data storage type decides, and any type outside the listed cases
     * throws.
     */
    private SelectBackupModeResponse selectBackupModeForRepository(Job job, SourceObject sourceObject,
                                                                   BackupRepository backupRepository,
                                                                   Long jobExecutionId, DateTime jobStarted,
                                                                   JobObjectRunContext jobObjectRunContext)
            throws SelectBackupModeServiceException {

        SelectBackupModeResponse response;

        if(isForcedRunFullActiveMode(jobObjectRunContext)) {
            alerter.l7info("services.jobrunner.jo.action.backup.mode.force.full.active");
            return new SelectBackupModeResponse(true, JobConstants.FULL_BACKUP_MODE.ACTIVE);
        }

        switch(backupRepository.getDataStorageType()) {
            // These storage types never take a full backup here, and the returned mode is null
            // rather than a FULL_BACKUP_MODE value.
            case FOREVER_INCREMENTAL:
            case SAAS_REPOSITORY:
                alerter.l7info("services.jobrunner.jo.action.backup.mode.skip");
                response = new SelectBackupModeResponse(false,  null);
                break;

            case INCREMENTAL_WITH_FULL_BACKUPS:
                response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted,false);

                // For tape recovery into a repository with an existing target, the service's
                // full/incremental decision is kept, but the mode is switched to SYNTHETIC.
                if (job.isRecoveryTapeBackupToRepository() && sourceObject.getTargetVid() != null) {
                    response = new SelectBackupModeResponse(response.isFullBackup(), JobConstants.FULL_BACKUP_MODE.SYNTHETIC);
                }

                break;

            // This exception reaches run's catch block, which turns it into a non-retryable failed
            // response.
            default:
                throw new FeatureNotSupportedException("Unsupported repository data storage type: " +
                        backupRepository.getDataStorageType());
        }

        return response;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

    /**
     * A missing FederatedBackupState means no forcing. When the state is present, either a target
     * member change or an explicit force flag requests an active full backup.
     */
    private boolean isForcedRunFullActiveMode(JobObjectRunContext jobObjectRunContext) {
        FederatedBackupState federatedBackupState =  jobObjectRunContext.getActionState(FederatedBackupState.class);
        return federatedBackupState != null &&
                (federatedBackupState.isChangeTargetMember() || federatedBackupState.isForceFullActive());
    }
}
