/*
 * Runs the data-copy step of a physical-machine backup for one job object and turns the plugin's
 * result into a job-object action response. run checks the job type and calls runInternal.
 * runInternal builds a request through createDataCopyRequest and preparePluginCall, sends it with
 * runDataCopyCall, and builds and sends it once more when a backup problem or an invalid disk
 * mapping is detected. On an ok or stopped result, run then analyzes the backup target. The
 * request draws on action state that earlier steps left in the run context (transporter selection,
 * backup mode, bandwidth, agent, file-system structure). runCount carries across calls to run on
 * the same instance and feeds the disk-count calculation.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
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
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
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
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so runCount and the last
 * plugin job belong to the instance that was looked up, not to every job run.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class BackupDataCopy extends AbstractDataCopyPhysical {

    public static final String BEAN_NAME = "PhysicalBackupDataCopy";

    @Autowired
    private QuiescingService quiescingService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    private TransporterService transporterService;

    /**
     * run rejects every job type except BACKUP through assertSupportedJob.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Counts finished calls to run on this instance, failed ones included, because the increment
     * sits in a finally block. The first request is built with 0, and each later one sees how many
     * attempts came before it.
     */
    private int runCount = 0;

    /**
     * Any throwable is reported through alerter.error and turned into a failed response marked
     * retryable. This includes one rethrown from the target analysis, unless the context was
     * stopped by then.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Target analysis runs for both ok and stopped results, and passes isStopped so the
            // analysis knows the copy ended early. Failed results skip it and are returned as they
            // are.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The job execution is loaded only to supply the schedule name to the target
                // analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                try {
                    dataCopyProcessingService.analyzeBackupObjectTarget(
                            runDataCopyResponse,
                            jobObjectRunContext.getSourceObject(),
                            jobObjectRunContext.getSrcInfo(),
                            response.isStopped(),
                            null,
                            jobObjectRunContext.getJobExecutionStep(),
                            (PhysicalBackupJob)getLastPluginJob(),
                            jobExecution.getSummary().getScheduleName(),
                            getKeepImmutableSavepointCountInMinutes(jobRunContext),
                            getTargetStorageVid(jobObjectRunContext),
                            request.getJobObjectRunListener(),
                            jobObjectRunContext::isStopped);
                } catch (final Throwable t) {
                    // If the job was stopped while the analysis failed, the error is only warned
                    // about and the result becomes stopped. Otherwise it is rethrown, and the
                    // outer catch turns it into a retryable failure.
                    if (jobObjectRunContext.isStopped()) {
                        alerter.warn(t);
                        return RunJobObjectActionResponse.stopped();
                    } else {
                        throw t;
                    }
                }
            }
            // The diff-tracking change is reported only for ok, so a stopped run that was analyzed
            // reports no change.
            if (response.isOk()) {
                //deliver job change information
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // The increment sits in finally so that exceptions and early returns also count toward
            // runCount.
            runCount++;
        }

    }

    /**
     * Both weights are constants that ignore the context: 100 for the run and 2 for the post-run.
     */
    @Override
    public int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(final JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Makes at most two plugin calls. The second happens only when
     * savepointCorruptionHandlingService.detectBackup or detectInvalidDiskMappingError reports a
     * problem with the first response. The second response is returned whatever its outcome, and
     * there is no third attempt.
     */
    private RunDataCopyResponse runInternal(final JobObjectRunContext jobObjectRunContext, final JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        //run once more when a backup problem or an invalid disk mapping was detected
        if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity) ||
                detectInvalidDiskMappingError(jobObjectRunContext.getJob(), srcInfo, response)) {
            // The request is built again rather than reused, so the last failure reason is read
            // again and preparePluginCall creates a new plugin job with a new random UUID.
            request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
            response = runDataCopyCall(request);
        }

        return response;
    }

    /**
     * Reads the state that earlier actions left in the context: the plugin holder from the parent
     * context, the transporter selection and the backup mode. These two are used without a null
     * check, so they must be present. Bandwidth state may be absent, and then no bandwidth limit
     * is passed.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener) throws Exception {
        JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        // The disk count depends on whether the last failure was a generic transporter error, on
        // the load allocated by transporter selection, and on how many runs came before on this
        // instance.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);
        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        // The plugin call is prepared inside gr.readAndReturn, so the entity reattachment and
        // inventory reads in preparePluginCall happen within that read. The unchecked cast hands
        // back the ExecuteJobRequest.
        final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess, jobObjectRunListener, jobObjectRunContext, backupModeResponse.isFullBackup(), backupModeResponse.getFullBackupMode(), (bandwidthAllocationState == null) ? null : bandwidthAllocationState.getBandwidthLimit());
            }
        });

        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * Before the base class closes the call, stores the source object's current target backup
     * object (uuid and name) on the last plugin job. Nothing is changed when no plugin job was
     * sent, when the source object has no target vid, or when the lookup finds no backup object.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The source object is reattached before its target vid is read through gr.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((PhysicalBackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the PhysicalBackupJob and the ExecuteJobRequest that wraps it with listeners, a lock
     * service and, when an agent is installed, the quiescing service. The job object and job
     * execution arrive from outside this read and are reattached first.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, JobObjectRunContext jobObjectRunContext, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        PhysicalBackupJob pluginJob = new PhysicalBackupJob();

        PhysicalMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        PhysicalDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        // The source proxy comes from the discovery item. When there is none,
        // sourceProxyTransporterInfo below is null.
        TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, sourceDi);
        // The source transporter is converted with the SSH credentials of the machine's discovery
        // item, unlike the target and proxy transporters, which use the generic plugin conversion.
        PhysicalTransporterHostInfo info = toPhysicalPluginType(sourceTransporter, sourceDi);
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(gr, targetTransporter) : null;
        TransporterHostInfo sourceProxyTransporterInfo = proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null;
        TransporterHostProxyInfo transporterHostProxyInfo = PhysicalUtils.toTransporterHostProxyInfo(proxyTransporter);

        // Looks for the target-side proxy first in the target transporter's deployment info. Only
        // when that yields none does DirectConnectRelayResolver choose one from the source, the
        // source proxy and the target. The result may still be null, and then no target proxy info
        // is sent.
        TransporterHost targetProxyTransporter = targetTransporter.getProxyTransporterFromDeploymentInfo(gr);
        if (targetProxyTransporter == null) {
            targetProxyTransporter = DirectConnectRelayResolver.resolve(gr, transporterService, sourceTransporter, proxyTransporter, targetTransporter, null);
        }
        TransporterHostInfo targetProxyTransporterInfo = targetProxyTransporter != null ? PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;
        // The repository's compression flag is read below when the network acceleration mode is
        // chosen.
        BackupRepository targetStorage = InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(gr, targetStorage, false);

        // Disk mapping is built first because the volume mapping is derived from it.
        Map<String, Boolean> diskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
        Map<String, VolumeMappingInfo> volumeMapping = dataCopyProcessingService.createVolumeMapping(jobObject, sourceItem, diskMapping);

        JobOptions jobOptions = job.getJobOptions();
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());
        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs both a job mode other than NONE and the flag on this job
        // object. Ignore-errors additionally needs mode VSS_IGNORE_ERRORS. For example, with
        // VSS_IGNORE_ERRORS but the object flag off, both are false.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        // With no credential vid the credential stays null and is converted from null below.
        Credential credential = jobObject.getCredentialVid() == null ? null : InventoryUtils.get(gr, jobObject.getCredentialVid()); //get credential if exists

        // The statistics start time is moved into the job's timezone. That value sets the job
        // start date and the English timestamp string sent to the plugin.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Reads the LVM snapshot allocation size setting, with 1024 passed as the default value.
        Integer lvmSnapshotAllocationSize = settingsService.getIntegerValue("system.job.run.physical.lvm.snapshot.allocation.size", 1024);
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        // The metadata request is created before the encryption block, so that block can attach
        // the encryption info before the request is serialized into the source metadata.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        // The target lookup supplies the target backup object, which may be null, the custom
        // target backup uuid and the custom state for the plugin job.
        GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();

        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // True only for a full backup in ACTIVE mode. For example, a full backup in SYNTHETIC mode
        // gives false, so the existing savepoint's encryption is reused and its KMS info
        // refreshed.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        // Encryption info is built only when the job enables backup encryption; otherwise an empty
        // BackupEncryptionInfo is sent. Any failure, including the transporter compatibility
        // check, is alerted and rethrown wrapped in an Exception, which ends the preparation.
        if (jobOptions.isUseBackupEncryption()) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                if (!isFullActive) {
                    // For anything but an active full, the encryption info is derived from the
                    // last savepoint of the job object's existing target backup object.
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    // active full will use job configuration's password id
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    // The object-level password id wins, and the job-level one is used only when
                    // the object has none.
                    if (encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId();
                    }
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);

                    // refresh KMS info for synthetic full
                    if (fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    }
                } else {
                    // An active full gets new encryption info from the job-level password id
                    // alone, without looking at earlier savepoints.
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                alerter.error(t);
                throw new Exception(t);
            }
        }

        // Each call builds a new plugin job with a random UUID, so the two attempts made by
        // runInternal carry different ids. The target backup object and last savepoint uuid are
        // null when the target lookup found no target.
        pluginJob.
                setName(job.getName()).
                setUuid(UUID.randomUUID().toString()).
                setJobStartDate(jobStart).
                setSourceTransporter((TransporterHostInfo) (Object) info).
                setTargetTransporter(targetTransporterInfo).
                setProxyTransporter(sourceProxyTransporterInfo).
                setTargetProxyTransporter(targetProxyTransporterInfo).
                setTransporterHostProxyInfo(transporterHostProxyInfo).
                setDisksToProcess(disksToProcess).
                setTargetBackupRepository(targetBackupRepository).
                setSourcePm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName())).
                setSourcePmMetadata(createPhysicalMetadata(sourceVmMetadataRequest, jobObjectRunContext, targetBackupRepository)).
                setDiskMapping(diskMapping).
                setVolumeMapping(volumeMapping).
                setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null).
                setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid()).
                setUseAppAwareProcessing(useAppAware).
                setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors).
                setNetworkAccelerationMode(networkAccelerationMode).
                setDiffTrackingMode(diffTrackingMode).
                setEncryptData(useEncryption).
                setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10())).
                setFullBackup(fullBackup).
                setFullBackupMode(fullBackupMode).
                setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses())).
                setBandwidthLimit(bandwidthLimit).
                setSnapshotSize(lvmSnapshotAllocationSize).
                setProfilingEnabled(jobOptions.isProfilingEnabled()).
                setBlockSize(blockSize).
                setHostInfoResponse(physicalMachineService.getValidatedHostInfo(sourceItem)).
                setTimestampFormat(LocaleUtils.getTimestampFormat10()).
                setBackupEncryptionInfo(backupEncryptionInfo).
                setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid())
        ;
        // Passes on the custom state returned by the target lookup.
        pluginJob.setCustomState(targetInfo.getCustomState());

        // All listeners and the lock service below are created with the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, activity);
        PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(targetStorage));
        // Locks requested by the plugin are owned by this job and tagged with the backup-job-run
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        // The quiescing service gets the stop listener and this context, and is put into the
        // request, only when the AgentHolder state says an agent is installed. Otherwise the
        // request carries no quiescing service.
        boolean agentInstalled = AgentHolder.isInstalled(jobObjectRunContext.getActionState(AgentHolder.class));
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }
        // Savepoint metadata events are tagged with the job's hypervisor type and the BACKUP job
        // type.
        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(
                alerter,
                integrationLocatorService,
                jobObjectRunContext.getJob().getHvType(),
                CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));
        ExecuteJobRequest executeJobRequest = new ExecuteJobRequest();
        executeJobRequest.
                setJob(pluginJob).
                setJobProgressListener(jpl).
                setCustomStateListener(csl).
                setJobVolatileObjectListener(vol).
                setJobStopListener(getPluginStopListener()).
                setJobEventListener(jel).
                setQuiescingService(agentInstalled ? quiescingService : null).
                setLockService(pluginLockService).
                setJobSavepointMetadataListener(jobSavepointMetadataListener);
        return executeJobRequest;
    }

    /**
     * Builds the source transporter description with the SSH credentials of the discovery item. A
     * password credential sends the password, and a private-key credential sends the key as
     * characters plus its key password. All other fields are the same in both branches. The
     * credential must be non-null, because it is used without a check.
     */
    private PhysicalTransporterHostInfo toPhysicalPluginType(TransporterHost transporterHost, PhysicalDiscoveryItem discoveryItem) throws Exception {
        Credential credential = physicalDiscoveryItemService.getCredentials(discoveryItem);

        PhysicalTransporterHostInfo physicalTransporterHostInfo;
        if (!credential.isPrivateKey()) {
            physicalTransporterHostInfo =
                    new PhysicalTransporterHostInfo(transporterHost.getName(),
                            transporterHost.getHostBaseOnActiveDirectConnect(),
                            transporterHost.getPort(),
                            transporterHost.getDataPortRangeStart(),
                            transporterHost.getDataPortRangeEnd(),
                            transporterHost.getLoadFactor(),
                            credential.getUsername(),
                            credential.getPassword(),
                            DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                            transporterHost.getRuntimeInfo().getKeyInBytes(),
                            transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                            discoveryItem.getSshPort(),
                            transporterHost.getIsProxyTransporter(),
                            transporterHost.getPublicIp(),
                            transporterHost.getPublicPort(),
                            transporterHost.getRuntimeInfo().getUuid(),
                            transporterHost.isActiveDirectConnect(),
                            transporterHost.getInternalPort(),
                            transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
        } else {
            physicalTransporterHostInfo =
                    new PhysicalTransporterHostInfo(transporterHost.getName(),
                            transporterHost.getHostBaseOnActiveDirectConnect(),
                            transporterHost.getPort(),
                            transporterHost.getDataPortRangeStart(),
                            transporterHost.getDataPortRangeEnd(),
                            transporterHost.getLoadFactor(),
                            credential.getUsername(),
                            credential.getPrivateKey().toCharArray(),
                            credential.getKeyPassword(),
                            DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                            transporterHost.getRuntimeInfo().getKeyInBytes(),
                            transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                            discoveryItem.getSshPort(),
                            transporterHost.getIsProxyTransporter(),
                            transporterHost.getPublicIp(),
                            transporterHost.getPublicPort(),
                            transporterHost.getRuntimeInfo().getUuid(),
                            transporterHost.isActiveDirectConnect(),
                            transporterHost.getInternalPort(),
                            transporterHost.getRuntimeInfo().isSupportsBottleneckDetection());
        }
        physicalTransporterHostInfo.setInternalIp(transporterHost.getInternalIp());
        // The router IP is the transporter's host only for active direct connect, and null
        // otherwise.
        physicalTransporterHostInfo.setRouterIp(transporterHost.isActiveDirectConnect() ? transporterHost.getHost() : null);

        // update proxy info
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        // Proxy details are added only when the transporter's deployment info names a proxy
        // transporter.
        if (proxytrans != null) {
            physicalTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        return physicalTransporterHostInfo;
    }

    /**
     * Serializes physical-machine and job details into UTF-8 JSON for the plugin job's source
     * metadata. Any error is alerted and null is returned, so preparation goes on with null
     * metadata instead of failing.
     */
    private byte[] createPhysicalMetadata(final CreateSavepointMetadataRequest vmMetadataRequest,
                                          final JobObjectRunContext jobObjectRunContext, final PluginBackupRepository targetBackupRepository) {
        try {
            PhysicalMetadata metadata = new PhysicalMetadata();
            final PhysicalMachine physicalMachine = (PhysicalMachine) vmMetadataRequest.getSourceObject();
            // Disks, volumes and CPUs are read inside gr.read on a reattached machine, because the
            // request holds an object loaded elsewhere.
            gr.read(() -> {
                PhysicalMachine localPhysicalMachine = gr.reattach(physicalMachine);
                // With no disks, the disk metadata list is left unset rather than set to an empty
                // list.
                if (!localPhysicalMachine.getDisks().isEmpty()) {
                    List<PhysicalMetadata.DiskMetadata> diskMetadataList = new ArrayList<>();
                    for (Disk disk : localPhysicalMachine.getDisks()) {
                        PhysicalMetadata.DiskMetadata diskMetadata = new PhysicalMetadata.DiskMetadata()
                            .setName(disk.getDiskIdentifier())
                            .setControllerType(disk.getControllerType().name());
                        // A disk is marked boot when any of its volumes is a boot volume; the loop
                        // stops at the first one found.
                        for (Volume volume : disk.getVolumes()) {
                            if (volume.isBoot()) {
                                diskMetadata.setIsBoot(true);
                                break;
                            }
                        }
                        diskMetadataList.add(diskMetadata);
                    }
                    metadata.setDiskMetadataList(diskMetadataList);
                }
                if (CollectionUtils.isNotNullAndNotEmpty(localPhysicalMachine.getCpus())) {
                    // Cores per socket come from the first CPU entry only, and are left unset when
                    // the machine reports no CPUs.
                    metadata.setCoreCountPerSocket(localPhysicalMachine.getCpus().get(0).getCoreCount());
                }
                metadata.setCpuArchitecture(DtoHelperService.convertTo(Constants.ARCH.class, localPhysicalMachine.getCpuArchitecture()));
            });
            metadata.
                    setJobName(vmMetadataRequest.getJobName()).
                    setJobUuid(vmMetadataRequest.getJobUuid()).
                    setExpired(vmMetadataRequest.getExpired()).
                    setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy())).
                    setUseJobRetention(vmMetadataRequest.getUseJobRetention()).
                    setJobScheduleName(vmMetadataRequest.getJobScheduleName()).
                    setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo()).
                    setS3StorageClass(DtoHelperService.convertTo(PluginConstants.S3_STORAGE_CLASS.class, targetBackupRepository.getS3StorageClass()));
            // File-system structure state goes in only when an earlier action stored it in this
            // context.
            if (jobObjectRunContext.hasActionState(FileSystemStructureState.class)) {
                metadata.setFileSystemStructureState(jobObjectRunContext.getActionState(FileSystemStructureState.class));
            }
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Reports DATA_TRANSFER as the finishing logical step for any job type passed in.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(final Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
