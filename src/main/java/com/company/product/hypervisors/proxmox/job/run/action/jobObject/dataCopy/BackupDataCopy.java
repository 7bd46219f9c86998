package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Backs up a Proxmox VM into the target repository through the Proxmox plugin, then accounts the
 * backup object and the savepoint that the plugin reports.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyProxmox {

    public static final String BEAN_NAME = "ProxmoxBackupDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Kept across the attempts of one job object, as the bean is prototype-scoped; they decide how
     * many disks the next attempt processes.
     */
    private boolean genericTransporterErrorEncountered = false;
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();

            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
            SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            executionStartTime, disksToProcess,
                            differentialModeResponse == null ? JobConstants.DIFF_TRACKING_MODE.NONE : differentialModeResponse.getDifferentialTrackingMode(),
                            backupModeResponse, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            request.getJobObjectRunListener(), jobObjectRunContext);
                }
            });

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
                    .setPluginJobService(holder.getJobService(CommonConstants.HvType.PROXMOX)).setContext(jobObjectRunContext));
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
            if (differentialModeResponse != null && runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
                prohibitRetryOnDifferentialError(jobObjectRunContext, runDataCopyResponse);
            }
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // A stopped run is analysed too, so that a savepoint written before the stop is accounted.
            if (response.isOk() || response.isStopped()) {
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObject, srcInfo, response.isStopped(), null,
                        jobObjectRunContext.getJobExecutionStep(), (VmBackupJobImpl) getLastPluginJob(), jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext), getTargetStorageVid(jobObjectRunContext), request.getJobObjectRunListener());
            }
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount++;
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
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // A backup object made by the run is known only now, so the closed plugin job is told of it.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((VmBackupJobImpl) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter,
            TransporterHost targetTransporter, DateTime startTime, int disksToProcess, JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
            SelectBackupModeResponse backupModeResponse, Long bandwidthLimit, JobObjectRunListener jobObjectRunListener,
            JobObjectRunContext jobObjectRunContext) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        JobOptions jobOptions = job.getJobOptions();

        VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        ProxmoxDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        ProxmoxHost sourceHost = sourceItem.getHost();
        BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();

        // A backup that continues a chain keeps the chain's encryption; an active full starts a new one.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        if (jobOptions.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
            boolean isFullActive = backupModeResponse.isFullBackup() && JobConstants.FULL_BACKUP_MODE.ACTIVE == backupModeResponse.getFullBackupMode();
            backupEncryptionInfo = isFullActive || targetItem == null
                    ? savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId())
                    : savepointEncryptionOptionsService.getSavepointEncryptionInfo(targetItem.getLastSavepoint(), jobObject.getEncryptionPasswordId() != null
                            ? jobObject.getEncryptionPasswordId() : jobOptions.getEncryptionPasswordId());
            sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
        }

        VmBackupJobImpl pluginJob = new VmBackupJobImpl()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(ProxmoxPluginDtoHelperService.toPluginType(gr, sourceTransporter,
                        TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN)))
                .setTargetTransporter(targetTransporter != null ? PluginDtoHelperService.toPluginType(gr, targetTransporter) : null)
                .setDisksToProcess(disksToProcess)
                .setSourceHostInfo(proxmoxPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr))
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceVmMetadata(createVmMetadata(sourceVmMetadataRequest))
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setFullBackup(backupModeResponse.isFullBackup())
                .setFullBackupMode(backupModeResponse.getFullBackupMode())
                .setDiffTrackingMode(differentialTrackingMode)
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomState(targetInfo.getCustomState());

        // The listeners act under the system account, not the user who started the job.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                sourceDi, null, sourceDi, null, sourceHost, null, sourceHost, null, activity);
        PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, null, InventoryTypeService.toVid(targetStorage));
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                CommonConstants.HvType.PROXMOX, CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl).setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener()).setJobEventListener(jel).setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }

    /**
     * The retention and encryption of the savepoint to make, as the Proxmox savepoint processing
     * reads them back.
     */
    private byte[] createVmMetadata(CreateSavepointMetadataRequest request) {
        ProxmoxMetadata metadata = new ProxmoxMetadata()
                .setJobUuid(request.getJobUuid())
                .setJobName(request.getJobName())
                .setJobScheduleName(request.getJobScheduleName())
                .setExpired(request.getExpired())
                .setUseJobRetention(request.getUseJobRetention())
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()))
                .setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }
}
