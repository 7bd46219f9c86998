/*
 * Runs the file-level backup data copy for one physical-machine job object and turns the outcome
 * into a job-object action response. run checks that the job is FILE_LEVEL. runInternal builds a
 * plugin request and runs it, rebuilding and running it once more when the savepoint corruption
 * service flags the first result. createDataCopyRequest reads the state earlier actions left in
 * the run context: transporter selection, backup mode and optional bandwidth allocation. It then
 * calls preparePluginCall inside a read closure, which assembles a FileLevelBackupJob with
 * folders, transporters, volume mapping, encryption, metadata and listeners. Before the base class
 * closes the last plugin call, closeLastPluginCall stamps the resolved target backup object onto
 * that job.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.fileLevel;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelMetadata;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.DirectConnectRelayResolver;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for making data copy between source and target servers.
 */
@Component("FileLevelDataCopy")
@Scope("prototype")
public class FileLevelDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "FileLevelDataCopy";

    /**
     * The only job type this data copy accepts; run passes it to assertSupportedJob before doing
     * any work.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FILE_LEVEL);

    /**
     * Used for the mount-point lookup in the Linux/AIX volume mapping and for the validated host
     * info set on the plugin job.
     */
    @Autowired
    private PhysicalMachineService physicalMachineService;

    /**
     * Handed to DirectConnectRelayResolver when the target transporter has no proxy.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Supplies the source machine's credentials, which decide whether the source transporter info
     * carries a password or a private key.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Read once per request for the LVM snapshot allocation size setting.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Any Throwable, including the assertSupportedJob rejection, is reported to the alerter and
     * returned as a failed response marked retryable rather than thrown to the caller.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Target analysis runs for both completed and stopped copies, and the stopped flag is
            // passed on. Failed responses skip it and go straight back to the caller.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The job execution is loaded here only to pass its schedule name into the target
                // analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
                        response.isStopped(), null,
                        jobObjectRunContext.getJobExecutionStep(), (FileLevelBackupJob) getLastPluginJob(),
                        jobExecution.getSummary().getScheduleName(), getKeepImmutableSavepointCountInMinutes(jobRunContext),
                        getTargetStorageVid(jobObjectRunContext), request.getJobObjectRunListener());
            }
            // Only a fully successful copy reports a DIFF_TRACKING change; a stopped run does not.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        }
    }

    /**
     * Fixed weights that ignore the context; the run step counts 100 against 2 for the post-run
     * step.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Makes at most two plugin calls. The second happens only when detectBackup returns true for
     * the first response.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception {

        RunDataCopyRequest request = createDataCopyRequest(
                jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener
        );
        RunDataCopyResponse response = runDataCopyCall(request);

        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
            // The request is rebuilt rather than reused, so the last failure reason is read again
            // and preparePluginCall creates a fresh plugin job with a new UUID.
            request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
            response = runDataCopyCall(request);
        }

        return response;

    }

    /**
     * Requires SelectAndLockTransportersResponse and SelectBackupModeResponse to be stored in the
     * job-object action state by earlier actions; both are dereferenced below without a null
     * check.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
                                                     final ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final JobObjectRunListener jobObjectRunListener) throws Exception {
        // The source object is cast to JobObject, so this path only handles job objects.
        JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The plugin holder lives in the parent job context, and the plugin job service is chosen
        // from it by the source hypervisor type.
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);

        JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The job's start time, not the current time, becomes the plugin job start date after
        // timezone conversion in preparePluginCall.
        DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();

        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class); // may be null

        // Every value the closure needs is captured in a final local first. The bandwidth limit
        // becomes null when no allocation state exists.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject, jobExecution,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                        executionStartTime, jobObjectRunListener, jobObjectRunContext,
                        backupModeResponse.isFullBackup(), backupModeResponse.getFullBackupMode(),
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
            }
        });

        // The request carries the source info, the prepared plugin request, the plugin job service
        // and the run context to runDataCopyCall.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }


    /**
     * The target backup object is set only when a plugin job was created and the reattached source
     * object's target vid resolves to a backup object. The cast holds because preparePluginCall
     * always builds a FileLevelBackupJob.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((FileLevelBackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }

        // The base class is called in every case, even when no plugin job exists or no target was
        // found.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the complete plugin request for one run and is called from the read closure in
     * createDataCopyRequest. The job object and execution are reattached first, because everything
     * else reads through them.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                DateTime startTime, JobObjectRunListener jobObjectRunListener,
                                                JobObjectRunContext jobObjectRunContext,
                                                boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        FileLevelBackupJob pluginJob = new FileLevelBackupJob();

        // The source vid must resolve to an existing PhysicalMachine; its discovery item decides
        // the OS-specific path format and the proxy transporter.
        PhysicalMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        PhysicalDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        TransporterHost sourceProxyTransporter = PhysicalUtils.getProxyTransporter(gr, sourceDi);

        List<String> sourceFolders = new ArrayList<>();
        // Each component mapping yields one source folder. Linux and AIX "data/logs" becomes
        // "/data/logs/". Windows "C:/Users" becomes "C:\Users\", and "C:\Users\" with its added
        // backslash collapses back to "C:\Users\".
        for (JobObjectComponentMapping cm : jobObject.getComponentMappings()) {
            String folder = cm.getSourceIdentifier();
            switch (sourceDi.getType()) {
                case LINUX:
                case AIX:
                    folder = "/" + folder + "/"; // adding "/"s to the beginning and end
                    break;
                case WINDOWS:
                    folder = folder + "\\"; // adding "\"s to the end
                    folder = folder.replace("/", "\\");
                    folder = folder.replace("\\\\", "\\"); // fixing a two slash bug
                    break;

                default:
                    // Any other discovery item type aborts the whole request before any
                    // transporter work is done.
                    throw new FeatureNotSupportedException("unsupported type: " + sourceDi.getType());
            }
            sourceFolders.add(folder);
        }


        // The source transporter is converted with the discovery item's credentials and SSH port
        // instead of the generic plugin conversion used for the other transporters.
        PhysicalTransporterHostInfo info = toPhysicalPluginType(sourceTransporter, sourceDi);

        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;
        TransporterHostInfo sourceProxyTransporterInfo = sourceProxyTransporter != null ? PluginDtoHelperService.toPluginType(sourceProxyTransporter) : null;
        TransporterHostProxyInfo transporterHostProxyInfo = PhysicalUtils.toTransporterHostProxyInfo(sourceProxyTransporter);

        // A relay is resolved only when the target transporter has no proxy in its deployment
        // info; when it has one, the relay stays null and the proxy is sent instead.
        TransporterHost targetProxyTransporter = targetTransporter.getProxyTransporterFromDeploymentInfo(gr);
        TransporterHost targetRelayTransporter = targetProxyTransporter == null
                ? DirectConnectRelayResolver.resolve(gr, transporterService, sourceTransporter, sourceProxyTransporter, targetTransporter, null)
                : null;

        TransporterHostInfo targetProxyTransporterInfo = targetProxyTransporter != null ? PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;
        // The target storage must exist. The same repository also feeds network acceleration
        // through its compression flag, and the S3 storage class in the metadata.
        BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);
        Map<String, VolumeMappingInfo> volumeMapping = createVolumeMappingForFileLevel(jobObject, sourceItem);
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Falls back to 1024 when the setting is not configured; the value is sent as the snapshot
        // size.
        Integer lvmSnapshotAllocationSize = settingsService.getIntegerValue("system.job.run.physical.lvm.snapshot.allocation.size", 1024);
        JobOptions jobOptions = job.getJobOptions();

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job,
                sourceItem, targetBackupRepository.isCompressionEnabled());

        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs a mode other than NONE and the job object's own flag. Errors
        // are ignored only when it is on and the mode is VSS_IGNORE_ERRORS. With VSS_IGNORE_ERRORS
        // and the object flag off, both are false.
        boolean useAppAware = (!JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)) && jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
        // No credential vid means a null credential is converted for the plugin together with the
        // machine's IP addresses.
        Credential credential = jobObject.getCredentialVid() == null ? null
                : InventoryUtils.get(gr, jobObject.getCredentialVid());
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        // 4096 for AIX machines and null for every other type.
        Integer sectorSize = getSectorSize(sourceItem.getType());

        // The savepoint metadata request is built before encryption is resolved, so the encryption
        // branch can attach its info before the metadata is serialized.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // True only for a full backup in ACTIVE mode, which needs freshly created encryption info
        // instead of info reused from the last savepoint.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;

        // Uses the job's folders-per-task option, or the library default when it is unset. The
        // value goes to the plugin as disksToProcess.
        int limitConcurrentTaskToFolders =  jobOptions.getFoldersPerConcurrentTask() == null
                ? JobConstants.DEFAULT_CONCURRENT_FOLDERS_TO_PROCESS : jobOptions.getFoldersPerConcurrentTask();

        // Incremental and synthetic runs reuse the encryption info of the last savepoint on the
        // job object's target backup object, preferring the object's password id over the job's.
        // Synthetic fulls also refresh the KMS info. Any failure is reported and rethrown, so no
        // request is built.
        if (jobOptions.isUseBackupEncryption()) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                // If active backup, first create new encryption info then save it to savepoint metadata info.
                if (!isFullActive) {
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId() == null
                            ? jobOptions.getEncryptionPasswordId() : jobObject.getEncryptionPasswordId();
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full gets new encryption info from the job-level password id only,
                    // ignoring any per-object password id.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                // Only reached when encryption is enabled; otherwise the metadata keeps no
                // encryption info and the plugin job gets an empty BackupEncryptionInfo.
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }

        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(info)
                .setTargetTransporter(targetTransporterInfo)
                .setProxyTransporter(sourceProxyTransporterInfo)
                .setTargetProxyTransporter(targetProxyTransporterInfo)
                .setTargetRelayTransporter(targetRelayTransporter != null ? PluginDtoHelperService.toPluginType(targetRelayTransporter) : null)
                .setTransporterHostProxyInfo(transporterHostProxyInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setSourcePm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setDiskMapping(null)
                .setVolumeMapping(volumeMapping)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setCredential(
                        PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses())
                )
                .setBandwidthLimit(bandwidthLimit)
                .setDiffTrackingMode(diffTrackingMode)
                .setEncryptData(useEncryption)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setSectorSize(sectorSize)
                .setDisksToProcess(limitConcurrentTaskToFolders)
                .setSourceFolders(sourceFolders)
                .setSnapshotSize(lvmSnapshotAllocationSize)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setSourceFileLevelMetadata(createFileLevelMetadata(sourceVmMetadataRequest, targetBackupRepository))
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setHostInfoResponse(physicalMachineService.getValidatedHostInfo(sourceItem))
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());


        pluginJob.setCustomState(targetInfo.getCustomState());

        // One account info instance is shared by every listener and by the lock service built
        // below.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(
                alerter, runAsService, sourceItem.getName(),
                sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(
                volatileObjectService, gr, runAsService,
                accountInfo, job, sourceDi, null, activity);
        PluginEventListener jel = new PhysicalJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo,
                job, jobExecution, jobObject, sourceTransporter, targetTransporter,
                null, InventoryTypeService.toVid(targetStorage));
        // Locks taken by the plugin through this service are owned by the job and tagged with the
        // BACKUP_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(
                alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        // The common job type is looked up from the FILE_LEVEL name, while the hypervisor type
        // comes from the run context's job.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(
                alerter, integrationLocatorService, jobObjectRunContext.getJob().getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.FILE_LEVEL.toString()));
        // The stop listener comes from the base class; the other listeners are the ones created
        // just above for this run.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }

    /**
     * Copies the savepoint metadata fields, converted to plugin enums, into a FileLevelMetadata
     * object, serializes it to JSON with the shared Gson instance and returns the UTF-8 bytes. Any
     * Throwable is reported and null is returned.
     */
    private byte[] createFileLevelMetadata(CreateSavepointMetadataRequest metadataRequest, PluginBackupRepository targetBackupRepository) {
        try {
            FileLevelMetadata metadata = new FileLevelMetadata()
                    .setJobName(metadataRequest.getJobName())
                    .setJobUuid(metadataRequest.getJobUuid())
                    .setJobScheduleName(metadataRequest.getJobScheduleName())
                    .setUseJobRetention(metadataRequest.getUseJobRetention())
                    .setExpired(metadataRequest.getExpired())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, metadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(metadataRequest.getBackupEncryptionInfo())
                    .setS3StorageClass(DtoHelperService.convertTo(PluginConstants.S3_STORAGE_CLASS.class, targetBackupRepository.getS3StorageClass()));

            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Creates map which keys are volume identifiers and values are plugin volume mapping info
     *
     * @param sourceVm vm that contains volumes to backup
     * @return map which keys are volume identifiers and values are plugin volume mapping info
     */
    public Map<String, VolumeMappingInfo> createVolumeMappingForFileLevel(SourceObject sourceObject, VirtualMachine sourceVm) throws PhysicalDiscoveryServiceException {
        // Keyed by volume identifier. A volume reached through several disks keeps one entry that
        // collects all their disk ids.
        Map<String, VolumeMappingInfo> resultingMapping = new HashMap<String, VolumeMappingInfo>(4);
        for (VmVirtualDisk disk : sourceVm.getVirtualDisks()) {
            String diskIdentifier = disk.getDiskIdentifier();
            // Rebuilt for each disk, mapping the volume name or drive letter to that volume's
            // folder map.
            Map<String, HashMap<String, String>> foldersOfVolume = new HashMap<String, HashMap<String, String>>(4);

            for (Volume volume : disk.getVolumes()) {
                // Volumes without snapshot read support are skipped entirely and never appear in
                // the result.
                if (volume.getSnapshotReadSupport()) {
                    String volumeIdentifier = volume.getVolumeIdentifier();

                    String volumeName = volume.getName();

                    // A volume already mapped through an earlier disk only gains this disk's id;
                    // its folders are not recomputed.
                    if (resultingMapping.containsKey(volumeIdentifier)) {
                        VolumeMappingInfo mappingInfo = resultingMapping.get(volumeIdentifier);
                        mappingInfo.addDiskId(diskIdentifier);
                        continue;
                    }
                    HashMap<String, String> folders = new HashMap<String, String>(4);
                    // For Linux and AIX, each selected folder is checked against this volume's
                    // mount point, and an empty result means the folder is not on this volume.
                    // Example: "data/app" mounted on "/data" maps "/data/app" to "/app"; a folder
                    // mounted on "/" keeps its full path.
                    if (sourceVm.getOsType().equals(VirtualMachine.OS_TYPE.LINUX) || sourceVm.getOsType().equals(VirtualMachine.OS_TYPE.AIX)) {
                        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                            String folder = cm.getSourceIdentifier();

                            String mountedOn = physicalMachineService.getMountedOn((PhysicalMachine) sourceVm, folder, volume.getName());
                            if (!mountedOn.isEmpty()) {
                                String folderPath = "/" + cm.getSourceIdentifier();
                                String fixedFolderPath = mountedOn.equals("/") ? folderPath : folderPath.replaceFirst(mountedOn, "");
                                folders.put(folderPath, fixedFolderPath);
                            }
                        }
                    } else {
                        // On other OS types, the drive letter of each selected path is matched
                        // against the letter in the volume name. Example: "D:\Backup" on "Data
                        // (D:)" matches "D" and maps "D:\Backup" to "\Backup" by dropping the
                        // first two characters.
                        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                            String folderPath = "";
                            String fixedFolderPath = "";
                            //In windows the folder is mapped to drive letter.
                            String driveLetter = cm.getSourceIdentifier().split(":")[0];
                            volumeName = getDriveLetterFromVolumeName(volume.getName()); // taking the drive letter from the parentheses in the volume name
                            if (volumeName.equals(driveLetter)) {
                                folderPath = cm.getSourceIdentifier();
                                fixedFolderPath = folderPath.substring(2);

                                folders.put(folderPath, fixedFolderPath);
                            }
                        }
                    }

                    // volumeName is the full name for Linux and AIX, or the drive letter once the
                    // loop ran; it stays the full name when there are no component mappings.
                    foldersOfVolume.put(volumeName, folders);

                    // volumeName is always the full name or a substring of it, so the name check
                    // holds and only a non-empty folder map decides whether the volume is
                    // included.
                    if (volume.getName().contains(volumeName) && folders.size() > 0) {
                        // The third argument is always true; snapshot support and the cluster-disk
                        // flag are copied from the volume and its disk.
                        VolumeMappingInfo mappingInfo = new VolumeMappingInfo(volumeIdentifier, volume.getVolumePath(), true, volume.getSnapshotReadSupport(), disk.isClusterDisk(), foldersOfVolume.get(volumeName));
                        mappingInfo.addDiskId(diskIdentifier);
                        resultingMapping.put(volumeIdentifier, mappingInfo);
                    }
                }
            }
        }
        return resultingMapping;
    }

    /**
     * Takes the text after the last '(' up to the final character and keeps the part before any
     * colon. Example: "Local Disk (C:)" gives "C:" and then "C".
     */
    private String getDriveLetterFromVolumeName(final String volumeName) {
        return volumeName.substring(volumeName.lastIndexOf('(') + 1, volumeName.length() - 1).split(":")[0];
    }


    /**
     * Builds the source transporter info with the discovery item's credentials. Password
     * credentials pass the password; private-key credentials pass the key as characters plus the
     * key password. All other arguments are the same in both branches.
     */
    private PhysicalTransporterHostInfo toPhysicalPluginType(TransporterHost transporterHost, PhysicalDiscoveryItem discoveryItem) throws Exception {
        PhysicalTransporterHostInfo physicalTransporterHostInfo;
        Credential credential = physicalDiscoveryItemService.getCredentials(discoveryItem);
        if (!credential.isPrivateKey()) {
            physicalTransporterHostInfo = new PhysicalTransporterHostInfo(transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(), credential.getUsername(), credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    discoveryItem.getSshPort(), transporterHost.getIsProxyTransporter(), transporterHost.getPublicIp(), transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort(), transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
        } else {
            physicalTransporterHostInfo = new PhysicalTransporterHostInfo(transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(), credential.getUsername(), credential.getPrivateKey().toCharArray(), credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    discoveryItem.getSshPort(), transporterHost.getIsProxyTransporter(), transporterHost.getPublicIp(), transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort(), transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
        }

        // The internal IP is always copied. The router IP is the transporter's host only when
        // active direct connect is on, otherwise null.
        physicalTransporterHostInfo.setInternalIp(transporterHost.getInternalIp());
        physicalTransporterHostInfo.setRouterIp(transporterHost.isActiveDirectConnect() ? transporterHost.getHost() : null);

        // Proxy info is attached only when the transporter's deployment info names a proxy
        // transporter.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            physicalTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }

        return physicalTransporterHostInfo;
    }

    /**
     * Returns 4096 for AIX and null for every other machine type; the result is passed straight to
     * the plugin job's sector size.
     */
    private Integer getSectorSize(PhysicalMachine.TYPE type) {
        if (PhysicalMachine.TYPE.AIX.equals(type)) {
            return 4096;
        }

        return null;
    }
}
