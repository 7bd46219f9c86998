package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import lombok.Getter;
import org.joda.time.DateTime;

/**
 * The backup of a VM into a backup repository through the plugin of its hypervisor, for the
 * hypervisors whose plugin backs up a whole VM in one job: the plugin job is built from the
 * transporters, backup mode, differential tracking and bandwidth that the earlier actions chose, and
 * a finished or stopped run is recorded as a savepoint of the target backup object. The hypervisor
 * supplies its plugin job and the listeners of its volatile objects and events.
 */
public abstract class AbstractVmBackupDataCopy extends AbstractDataCopy {

    private static final Set<com.company.product.services.job.management.core.model.Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(com.company.product.services.job.management.core.model.Job.TYPE.BACKUP);

    /**
     * What one attempt of the backup works with; built in a read transaction, where its entities
     * are attached.
     */
    @Getter
    protected static class BackupCall {
        private final SourceObject jobObject;
        private final JobExecution jobExecution;
        private final Identifiable sourceItem;
        private final TransporterHost sourceTransporter;
        private final TransporterHost targetTransporter;
        private final BackupRepository targetStorage;
        private final GetTargetInfoResponse targetInfo;
        private final SelectBackupModeResponse backupMode;
        private final GetDifferentialModeResponse differentialMode;
        private final DateTime jobStart;
        private final BackupEncryptionInfo backupEncryptionInfo;
        private final CreateSavepointMetadataRequest metadataRequest;

        BackupCall(SourceObject jobObject, JobExecution jobExecution, Identifiable sourceItem, TransporterHost sourceTransporter,
                TransporterHost targetTransporter, BackupRepository targetStorage, GetTargetInfoResponse targetInfo,
                SelectBackupModeResponse backupMode, GetDifferentialModeResponse differentialMode, DateTime jobStart,
                BackupEncryptionInfo backupEncryptionInfo, CreateSavepointMetadataRequest metadataRequest) {
            this.jobObject = jobObject;
            this.jobExecution = jobExecution;
            this.sourceItem = sourceItem;
            this.sourceTransporter = sourceTransporter;
            this.targetTransporter = targetTransporter;
            this.targetStorage = targetStorage;
            this.targetInfo = targetInfo;
            this.backupMode = backupMode;
            this.differentialMode = differentialMode;
            this.jobStart = jobStart;
            this.backupEncryptionInfo = backupEncryptionInfo;
            this.metadataRequest = metadataRequest;
        }

        public com.company.product.services.job.management.core.model.Job getJob() {
            return jobObject.getJob();
        }
    }

    /**
     * The hypervisor's plugin backup job of the attempt; it carries the backup encryption that the
     * savepoint records.
     */
    protected abstract Job createPluginJob(BackupCall call) throws Exception;

    protected abstract JobVolatileObjectListener createVolatileObjectListener(BackupCall call, BasicAccountInfo accountInfo) throws Exception;

    protected abstract PluginEventListener createPluginEventListener(BackupCall call, BasicAccountInfo accountInfo) throws Exception;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

            RunDataCopyResponse runResponse = runDataCopyCall(createDataCopyRequest(jobObjectRunContext, request.getJobObjectRunListener()));
            // A failure of the hypervisor's change tracking is not retried when the differential
            // mode says so.
            GetDifferentialModeResponse differentialMode = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
            if (runResponse.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR) && differentialMode != null
                    && differentialMode.isDoNotRetryAfterRun()) {
                runResponse.setRetry(false);
            }
            RunJobObjectActionResponse response = createResponse(runResponse);

            // What was written before a stop is recorded too.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(runResponse, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped(), null, jobObjectRunContext.getJobExecutionStep(),
                        (BackupEncryptionJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext), getTargetStorageVid(jobObjectRunContext),
                        request.getJobObjectRunListener());
            }
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(com.company.product.services.job.management.core.model.Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener)
            throws Exception {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
        JobService pluginJobService = holder.getJobService(jobObjectRunContext.getSrcInfo().getHvType());
        SelectAndLockTransportersResponse transporters = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        SelectBackupModeResponse backupMode = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        GetDifferentialModeResponse differentialMode = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObjectRunContext.getSourceObject());
        String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
        DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

        ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                SourceObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
                com.company.product.services.job.management.core.model.Job job = jobObject.getJob();
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                DateTime jobStart = DatetimeUtils.toTimezone(jobStarted, job.resolveTimezone());
                BackupCall call = new BackupCall(jobObject, jobExecution, sourceItem,
                        transporters.getSourceTransporter(), transporters.getTargetTransporter(),
                        InventoryUtils.getExisting(gr, targetStorageVid), targetInfo, backupMode, differentialMode, jobStart,
                        backupEncryptionInfo(jobObject, targetInfo.getTarget(), backupMode),
                        createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem));
                call.getMetadataRequest().setBackupEncryptionInfo(call.getBackupEncryptionInfo());
                return (T) createExecuteJobRequest(call, jobObjectRunListener);
            }
        });
        return new RunDataCopyRequest().setSrcInfo(jobObjectRunContext.getSrcInfo()).setPluginRequest(pluginRequest)
                .setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
    }

    /**
     * A backup other than an active full keeps the encryption of its chain, taken from the last
     * savepoint; an active full starts a chain with the job's password. A job without encryption
     * has none.
     */
    private BackupEncryptionInfo backupEncryptionInfo(SourceObject jobObject, BackupObject targetItem, SelectBackupModeResponse backupMode)
            throws Exception {
        JobOptions jobOptions = jobObject.getJob().getJobOptions();
        if (!jobOptions.isUseBackupEncryption()) {
            return new BackupEncryptionInfo();
        }
        boolean activeFull = backupMode.isFullBackup()
                && com.company.product.api.plugin.features.job.JobConstants.FULL_BACKUP_MODE.ACTIVE == backupMode.getFullBackupMode();
        if (activeFull || targetItem == null) {
            return savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        }
        Long passwordId = jobObject.getEncryptionPasswordId() != null ? jobObject.getEncryptionPasswordId() : jobOptions.getEncryptionPasswordId();
        return savepointEncryptionOptionsService.getSavepointEncryptionInfo(targetItem.getLastSavepoint(), passwordId);
    }

    private ExecuteJobRequest createExecuteJobRequest(BackupCall call, JobObjectRunListener jobObjectRunListener) throws Exception {
        com.company.product.services.job.management.core.model.Job job = call.getJob();
        Job pluginJob = createPluginJob(call);
        // The listeners act under the system account, not the user who started the job.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        String sourceName = call.getSourceItem().getName();
        JobSavepointMetadataListener savepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                job.getHvType(), CommonConstants.JobType.BACKUP);
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        return new ExecuteJobRequest().setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceName, sourceName, accountInfo, jobObjectRunListener))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, call.getJobObject(), accountInfo))
                .setJobVolatileObjectListener(createVolatileObjectListener(call, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(createPluginEventListener(call, accountInfo))
                .setQuiescingService(null)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(savepointMetadataListener);
    }
}
