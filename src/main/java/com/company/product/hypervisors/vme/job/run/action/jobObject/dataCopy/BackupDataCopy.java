/*
 * Runs the backup data copy for one virtual machine job object. It builds a plugin
 * ExecuteJobRequest from the VM inventory, the transporters chosen earlier, the differential,
 * backup-mode and bandwidth action states, and the encryption options, then sends it through
 * runDataCopyCall and passes the result to target post-processing. Control goes run → runInternal
 * → createDataCopyRequest → preparePluginCall, with the last step inside a gr.readAndReturn
 * closure. runInternal may rebuild and resend the request once, and raises alarms for two plugin
 * reasons. Because the bean is prototype-scoped, runCount and checkpointName persist across
 * successive runs of the same instance, and closeLastPluginCall adds the target backup object to
 * the last plugin job before delegating to the parent.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupDiskInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupMappingInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupNicInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmeMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualDisk;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualNic;
import com.company.product.hypervisors.vme.job.run.action.listener.VmeJobPluginEventListener;
import com.company.product.hypervisors.vme.job.run.action.listener.VmeJobVolatileObjectListener;
import com.company.product.hypervisors.vme.plugin.VmePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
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
import com.company.product.services.job.run.processing.action.jobObject.events.EventError476;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError540;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes every bean lookup return a new instance, so runCount and checkpointName
 * are never shared between lookups, only between runs of one instance.
 */
@Component("VmeBackupDataCopy")
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyVme {

    public static final String BEAN_NAME = "VmeBackupDataCopy";

    /**
     * Only BACKUP jobs pass the assertSupportedJob check at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * A random UUID is appended to this prefix the first time preparePluginCall runs.
     */
    private static final String CHECKPOINT_NAME_PREFIX = "product-checkpoint-";

    /**
     * Counts calls to run, whether they succeed or fail, because it is increased in finally.
     * determineProcessedDiskCount receives it, so the first run passes 0 and a second run passes
     * 1.
     */
    private int runCount = 0;
    /**
     * Stays null until the first preparePluginCall, then holds the same name for every later
     * request from this instance, including the resend inside runInternal.
     */
    private String checkpointName;

    /**
     * Asserts the job type, runs the copy, turns the plugin response into an action response, and
     * then post-processes the backup target unless the run failed.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            // If this check throws, the catch below turns the exception into a retryable failure
            // before any plugin work is done.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            RunDataCopyResponse runResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());

            // A non-null return replaces the response reason and is marked preformatted. A null
            // return leaves the reason that createResponse produced.
            String managerFailure = raiseManagerConnectionAlarm(jobObjectRunContext,
                    (JobObject) jobObjectRunContext.getSourceObject(), runResponse);
            RunJobObjectActionResponse response = createResponse(runResponse);
            if (null != managerFailure) {
                response.setReason(managerFailure).setReasonPreformatted(true);
            }

            // Stopped runs are analyzed as well, with the stopped flag passed on. The analysis
            // uses the last plugin job cast to VmBackupJob, the schedule name from the job
            // execution summary, the immutable retention and the target storage vid.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(runResponse, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped(), null,
                        jobObjectRunContext.getJobExecutionStep(), (VmBackupJob) getLastPluginJob(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext),
                        getTargetStorageVid(jobObjectRunContext), request.getJobObjectRunListener());
            }

            // The differential-tracking change is reported only for a full success. A stopped run
            // is analyzed above but skips this report.
            if (response.isOk()) {
                request.getJobObjectRunListener()
                    .reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on every exit path, so the next run sees the higher count even after an
            // exception.
            runCount++;
        }
    }

    /**
     * Fixed weight that ignores the context. getPostRunWeight returns 2 for comparison.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    /**
     * Finds the VM by the job object's source vid and returns the VM's discovery item as it
     * stands, without checking it for null.
     */
    @Override
    protected VmeDiscoveryItem getManagerItem(JobObject jobObject) throws Exception {
        VmeVirtualMachine vm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        return vm.getDiscoveryItem();
    }

    /**
     * Builds the first request with the last recorded failure reason, which determines the disk
     * count. Depending on the plugin reason, it then resends, forbids a retry, or raises an alarm.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
            JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext),
                jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);

        // The ambiguous-member-config and iothread-disk reasons skip both the differential
        // handling and the resend, and go straight to the alarms below.
        if (!response.hasPluginReason(ExtendedCallResult.REASON.SOURCE_MEMBER_CONFIG_AMBIGUOUS)
                && !response.hasPluginReason(ExtendedCallResult.REASON.SOURCE_IOTHREAD_DISK_NOT_SUPPORTED)) {
            // For a differential error, no resend happens here, and retries are prohibited for
            // this context and response.
            if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
                prohibitRetryOnDifferentialError(jobObjectRunContext, response);
            } else {
                SourceObject sourceObject = jobObjectRunContext.getSourceObject();
                SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
                // The || short-circuits, so when savepoint corruption is detected the disk-mapping
                // check is not evaluated. At most one resend happens, and the second response is
                // returned whatever its outcome.
                if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity) ||
                    dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                    // retry once with a freshly built request
                    request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                    response = runDataCopyCall(request);
                }
            }
        }

        // Checked on whichever response is final, so a resent call that reports one of these
        // reasons still raises the alarm.
        if (response.hasPluginReason(ExtendedCallResult.REASON.SOURCE_MEMBER_CONFIG_AMBIGUOUS)) {
            raiseMemberConfigAmbiguousAlarm(jobObjectRunContext);
        }

        if (response.hasPluginReason(ExtendedCallResult.REASON.SOURCE_IOTHREAD_DISK_NOT_SUPPORTED)) {
            raiseIothreadDiskAlarm(jobObjectRunContext);
        }

        return response;
    }

    /**
     * Raises the member-config alarm using the best data available. Any failure in the VM lookup
     * is swallowed, so the alarm is always raised, falling back to the source object and the
     * localized generic manager name.
     */
    private void raiseMemberConfigAmbiguousAlarm(JobObjectRunContext jobObjectRunContext) {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        Identifiable sourceVm = sourceObject;
        String managerName = Lang.get("name.vme.manager");

        try {
            VmeVirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            sourceVm = vm;
            if (vm.getDiscoveryItem() != null) {
                // The manager name is replaced only when both the discovery item and its name are
                // non-null.
                if (vm.getDiscoveryItem().getName() != null) {
                    managerName = vm.getDiscoveryItem().getName();
                }
            }
        } catch (Throwable t) {
            // ignore
        }

        // The event carries the job, the VM (or the fallback source object), the manager name and
        // the job description.
        alarm(new EventError476(
                jobObjectRunContext.getJob(),
                sourceVm,
                managerName,
                describe(jobObjectRunContext.getJob())
        ));
    }

    /**
     * Same pattern as the member-config alarm, without a manager name. A lookup failure leaves the
     * source object as the subject of the event.
     */
    private void raiseIothreadDiskAlarm(JobObjectRunContext jobObjectRunContext) {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        Identifiable sourceVm = sourceObject;

        try {
            VmeVirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            sourceVm = vm;
        } catch (Throwable t) {
            // ignore
        }

        alarm(new EventError540(
                jobObjectRunContext.getJob(),
                sourceVm,
                describe(jobObjectRunContext.getJob())
        ));
    }

    /**
     * Reads the action states stored by earlier actions: the plugin holder from the parent
     * context, and the transporter selection, differential mode, backup mode and bandwidth from
     * this object's context. It combines them into a RunDataCopyRequest.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
            final ExtendedCallResult.REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        final HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(
                HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext
                .getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext
                .getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin job service is chosen by the source's hypervisor type.
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext()
                .getJobExecutionId());
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics()
                .getJobStarted();

        // The disk count depends on three inputs: whether the last failure was
        // GENERIC_TRANSPORTER_ERROR, the load allocated when transporters were locked, and how
        // many runs came before.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
            
        // The bandwidth state may be absent, which gives a null limit below. The backup-mode
        // response has no fallback and is read inside the closure.
        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        
        // Without a differential-mode response, the defaults are NONE tracking, a null fallback
        // action and no hypervisor reset before the run.
        final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode = differentialModeResponse != null 
                ? differentialModeResponse.getDifferentialTrackingMode() 
                : JobConstants.DIFF_TRACKING_MODE.NONE;
        final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction = differentialModeResponse != null 
                ? differentialModeResponse.getDifferentialTrackingFallbackAction() 
                : null;
        final boolean resetHypervisorBeforeRun = differentialModeResponse != null 
                ? differentialModeResponse.isResetHypervisorBeforeRun() 
                : false;

        // preparePluginCall runs inside gr.readAndReturn, where it reattaches entities and reads
        // inventory. That is why the values it captures are final locals.
        final ExecuteJobRequest pluginJobRequest = gr
                .readAndReturn(new ExecuteAndReturnClosure() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) preparePluginCall(jobObject, jobExecution,
                                detectionResponse.getSourceTransporter(),
                                detectionResponse.getTargetTransporter(),
                                executionStartTime,
                                disksToProcess, 
                                jobObjectRunContext.isSkipSwap(), 
                                jobObjectRunContext.isSkipUnusedBlocks(),
                                differentialTrackingMode, differentialTrackingFallbackAction, resetHypervisorBeforeRun,
                                jobObjectRunListener, jobObjectRunContext,backupModeResponse.isFullBackup(), 
                                backupModeResponse.getFullBackupMode(), bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                    }
                });

        // Bundles the source info, the prepared plugin request, the job service for the hypervisor
        // type and the context into one request.
        return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
    }

    /**
     * Before the parent closes the call, the target backup object's UUID and name are set on the
     * last plugin job, when both the target vid and the backup object exist.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The source object is reattached before its target vid is read, and this reattached
            // instance is what gets passed to the parent.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((VmBackupJobImpl) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo
                            .getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Converts the job object, VM, transporters, repository and options into a VmBackupJobImpl and
     * wires its listeners into an ExecuteJobRequest. Any missing external id, missing disk device
     * name or encryption error aborts the build with an exception.
     */
    @SuppressWarnings("rawtypes")
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
            int disksToProcess, boolean skipSwap, boolean skipUnusedBlocks, JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
            JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
            boolean resetHypervisorBeforeRun,
            JobObjectRunListener jobObjectRunListener, JobObjectRunContext jobObjectRunContext, boolean fullBackup,
            JobConstants.FULL_BACKUP_MODE fullBackupMode, @N Long bandwidthLimit) throws Exception {
        // The job object and execution come from outside the closure, so they are reattached to gr
        // before the code navigates through them.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        VmBackupJobImpl pluginJob = new VmBackupJobImpl();

        VmeVirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        VmeDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        VmeHost sourceHost = sourceItem.getHost();
        // The external id becomes the plugin job's domain name below, so a VM without one fails
        // here with a localized error naming the VM.
        if (sourceItem.getExternalId() == null) {
            throw new JobRunnerException(Lang.get("vme.services.job.data.copy.no.external.id", sourceItem.getName()));
        }
        
        // Only the source transporter gets an exclusive lock for BACKUP_JOB_RUN. The target
        // transporter is optional and becomes null info when absent.
        TransporterHostInfo sourceTransporterInfo = VmePluginDtoHelperService.toPluginType(gr, sourceTransporter,
                TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN));
        TransporterHostInfo targetTransporterInfo =
                targetTransporter != null ? PluginDtoHelperService.toPluginType(gr, targetTransporter) : null;

        // The target proxy comes from the target transporter's deployment info. There is no source
        // proxy: it is set to null on the plugin job.
        TransporterHost targetProxyTransporter = targetTransporter != null
                ? targetTransporter.getProxyTransporterFromDeploymentInfo(gr) : null;
        TransporterHostInfo targetProxyTransporterInfo = targetProxyTransporter != null ?
                PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;

        // The source host info carries the locked source transporter, so the plugin sees both
        // together.
        VmeHypervisorHostInfo sourceHostInfo = vmePluginDtoHelperService.toPluginType(sourceHost);
        sourceHostInfo.setTransporterHostInfo(sourceTransporterInfo);

        BackupRepository targetStorage =
                InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
        PluginBackupRepository targetBackupRepository =
                PluginDtoHelperService.toPluginType(gr, targetStorage, false);

        // Keyed by disk identifier. The same map filters the disk list and becomes the plugin's
        // mapping info.
        Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);

        List<VmBackupDiskInfo> sourceDisks = collectSourceDisks(sourceItem, vdiskMapping);
        List<VmBackupNicInfo> sourceNics = collectSourceNics(sourceItem);

        JobOptions jobOptions = job.getJobOptions();
        VmBackupMappingInfo mappingInfo = new VmBackupMappingInfo(vdiskMapping);

        // Data encryption and network acceleration are decided from both transporters, the job and
        // the VM. Acceleration also takes the repository's compression setting into account.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter,
                job, sourceItem, targetBackupRepository.isCompressionEnabled());

        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing needs a job mode other than NONE and the per-object flag. Errors
        // are ignored only when app-aware is on and the mode is VSS_IGNORE_ERRORS.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) &&
                jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

        // The start time is converted to the job's timezone. It is used both as the start date and
        // as the English-formatted start string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // Skipping unused blocks is kept only for Windows VMs. The check additionally needs the
        // consistency flag, with null treated as off. For example, a request to skip on a
        // non-Windows VM turns both values false.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && jobObject.getDataConsistencyCheckEnabled() != null &&
                jobObject.getDataConsistencyCheckEnabled();

        Integer blockSize = dataCopyProcessingService.getBlockSize();

        
        // Supplies the target backup object, which may be null and then leaves the target and last
        // savepoint UUID null, plus the custom target UUID and the custom state.
        final GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
        BackupObject targetItem = targetInfo.getTarget();
        
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
        boolean isUseBackupEncryption = jobOptions.isUseBackupEncryption() ;
        // An empty encryption info remains in place when backup encryption is off, and it is still
        // set on the plugin job.
        BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();
        // Only an active full backup creates fresh encryption info from the job's password.
        // Otherwise the info is taken from the existing backup's last savepoint, using the
        // object's password id or, if that is null, the job's. A synthetic full also refreshes the
        // KMS info.
        boolean isFullActive = fullBackup && JobConstants.FULL_BACKUP_MODE.ACTIVE == fullBackupMode;
        if(isUseBackupEncryption) {
            try {
                validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
                if(!isFullActive) {
                    BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    Savepoint sp = sourceBackupObject.getLastSavepoint();
                    Long encryptionPasswordId = jobObject.getEncryptionPasswordId();
                    if(encryptionPasswordId == null) {
                        encryptionPasswordId = jobOptions.getEncryptionPasswordId(); 
                    }
                    backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, encryptionPasswordId);
                    if(fullBackup && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(fullBackupMode)) {
                        savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(backupEncryptionInfo);
                    } 
                } else {
                    backupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }
                sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (Throwable t) {
                // Any encryption failure is alerted and rethrown wrapped, so no request is built.
                alerter.error(t);
                throw new Exception(t);
            }
        }
        // the checkpoint name is generated once and reused by later runs of this instance
        if (checkpointName == null) {
            checkpointName =  CHECKPOINT_NAME_PREFIX + UUID.randomUUID();
        }

        // Every call gets a new random plugin job UUID, while the checkpoint name stays the same.
        // Memory is truncated to an int, and a null size stays null.
        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceProxyTransporter(null)
                .setTargetProxyTransporter(targetProxyTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setDomainName(sourceItem.getExternalId())
                .setSourceDisks(sourceDisks)
                .setSourceNics(sourceNics)
                .setSourceVmCoreCount(sourceItem.getCoreCount())
                .setSourceVmMemoryMb(sourceItem.getMemorySize() != null ? sourceItem.getMemorySize().intValue() : null)
                .setSourceVmMetadata(createVmMetadata(sourceVmMetadataRequest, targetBackupRepository))
                .setManagerInfo(managerInfo(sourceItem))
                .setSourceVmId(sourceItem.getVmId())
                .setSourceServerId(sourceItem.getServerId())
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setVmMappingInfo(mappingInfo)
                .setSourceVmTemplate(false)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setCheckpointName(checkpointName)
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        // The custom state is set outside the builder chain, from the same target info.
        pluginJob.setCustomState(targetInfo.getCustomState());
                
        // Every listener built below acts under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                sourceItem.getName(), accountInfo,
                jobObjectRunListener);

        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject,
                accountInfo);

        // The volatile-object listener is given the source discovery item and host in two
        // positions each, with null in the other four.
        VmeJobVolatileObjectListener vol = new VmeJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo, job,
                sourceDi, null, sourceDi, null, sourceHost, null, sourceHost, null,
                activity);

        // Events are tagged as coming from the job execution, and the target is identified by the
        // storage repository's vid.
        PluginEventListener jel = new VmeJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject,
                sourceTransporter, targetTransporter, null, null,
                // target
                InventoryTypeService.toVid(targetStorage));

        // Locks the plugin requests are owned by the job and recorded with the BACKUP_JOB_RUN
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

        JobSavepointMetadataListener jobSavepointMetadataListener = new JobSavepointMetadataListenerImpl(
                alerter, integrationLocatorService, jobObjectRunContext.getJob().getHvType(),
                CommonConstants.JobType.getByValue(Job.TYPE.BACKUP.toString()));

        // No quiescing service is passed. The stop listener comes from the parent class.
        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl)
                .setCustomStateListener(csl).setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener()).setJobEventListener(jel).setQuiescingService(null)
                .setLockService(pluginLockService).setJobSavepointMetadataListener(jobSavepointMetadataListener);
    }

    /**
     * Keeps only disks whose identifier maps to TRUE, so false, null or unmapped disks are
     * skipped. A kept disk without a display name aborts the run.
     */
    private List<VmBackupDiskInfo> collectSourceDisks(VmeVirtualMachine sourceItem, Map<String, Boolean> vdiskMapping)
            throws JobRunnerException {
        List<VmBackupDiskInfo> disks = new ArrayList<>();
        for (VmeVirtualDisk disk : sourceItem.getVirtualDisks()) {
            if (!Boolean.TRUE.equals(vdiskMapping.get(disk.getDiskIdentifier()))) {
                continue;
            }
            if (disk.getDeviceDisplayName() == null) {
                throw new JobRunnerException(Lang.get("vme.services.job.data.copy.no.device.name",
                        disk.getName(), sourceItem.getName()));
            }
            disks.add(new VmBackupDiskInfo()
                    .setUuid(disk.getDiskIdentifier())
                    .setDeviceName(disk.getDeviceDisplayName())
                    .setCapacityBytes(disk.getCapacityInKb() * 1024));
        }
        return disks;
    }

    private List<VmBackupNicInfo> collectSourceNics(VmeVirtualMachine sourceItem) {
        List<VmBackupNicInfo> nics = new ArrayList<>();
        // A null NIC list gives an empty list rather than an error.
        if (sourceItem.getVirtualNics() == null) {
            return nics;
        }
        for (VmeVirtualNic nic : sourceItem.getVirtualNics()) {
            // The MAC address serves as the NIC identifier.
            nics.add(new VmBackupNicInfo()
                    .setIdentifier(nic.getMac())
                    .setName(nic.getName()));
        }
        return nics;
    }

    /**
     * Fixed post-run weight, compared with a run weight of 100.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Serializes the savepoint metadata fields and the repository's S3 storage class to JSON and
     * returns it as UTF-8 bytes. Any failure is alerted and returns null, which then becomes the
     * plugin job's VM metadata.
     */
    private byte[] createVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest,
            PluginBackupRepository targetBackupRepository) {
        try {
            VmeMetadata vmeMetadata =  new VmeMetadata()
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                            vmMetadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo())
                    .setS3StorageClass(DtoHelperService.convertTo(PluginConstants.S3_STORAGE_CLASS.class,
                            targetBackupRepository.getS3StorageClass()));

            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(vmeMetadata);

            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Copies the discovery item's host, port, username and password, and returns null when the VM
     * has no discovery item.
     */
    private VmeManagerInfo managerInfo(VmeVirtualMachine sourceItem) {
        VmeDiscoveryItem di = sourceItem.getDiscoveryItem();
        if (di == null) {
            return null;
        }

        return new VmeManagerInfo()
                .setHost(di.getHost())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword());
    }

    /**
     * Returns DATA_TRANSFER whatever the job type passed in.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(com.company.product.services.job.management.core.model.Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
