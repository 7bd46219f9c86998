/*
 * Runs one recovery of a virtual machine from a backup object for a recovery job. run checks the
 * job and source types, has preparePluginCall build a plugin ExecuteJobRequest, and passes it to
 * runDataCopyCall. It then hands the final plugin state to analyzeTargetObject, which registers
 * the recovered VM, stores it as the job object's target and restores its tags. The instance
 * fields carry state between calls: the transporter-error flag and run counter set the disk count
 * of the next run. The prepared VM name and savepoint selection are written by preparePluginCall
 * and read later by resolveRecoveredVmName and recoverVmTags, so those need a prior preparation on
 * the same instance.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmTagInfo;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the mutable fields below belong to
 * one instance and build up across repeated run calls on it.
 */
@Component("VmwareRecoveryBackupDataCopy")
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyVmware {

    public static final String BEAN_NAME = "VmwareRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;

    /**
     * Supplies the disk mapping, NIC mapping and configuration-file storage that preparePluginCall
     * puts into the plugin job's mapping info.
     */
    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Called only when analyzeTargetObject gives a skip reason for a run whose response is ok.
     */
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    /**
     * Used with virtualMachineService in recoverVmTags: tags are created and assigned by managed
     * object id, then the inventory VM's tag list is updated.
     */
    @Autowired
    protected TagService tagService;

    @Autowired
    protected VirtualMachineService virtualMachineService;

    /**
     * Decides whether recoverVmTags stops early for the target's discovery item.
     */
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    /**
     * Overwritten from the response after every plugin call and read on the next run to choose the
     * disk count; false before the first call.
     */
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Incremented in run's finally block, so it counts every attempt on this instance, including
     * failed ones and early returns.
     */
    private int runCount = 0;
    /**
     * Null until preparePluginCall runs; resolveRecoveredVmName then falls back to the source
     * name.
     */
    private String preparedTargetVmName;
    /**
     * Written by preparePluginCall and read by recoverVmTags for the savepoint metadata, so tag
     * recovery depends on a preparation having run first.
     */
    private SavepointSelectionResponse spSelectionResult;

    /**
     * run accepts only RECOVERY_VMS jobs, and only backup objects as sources.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.<Job.TYPE> set(Job.TYPE.RECOVERY_VMS);

    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.<HasTypeId> set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        try {
            JobRunContext jobRunContext = request.getParentContext();

            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The backup object behind the job object; its hypervisor type chooses the plugin job
            // service on the next line.
            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            // Uses the previous run's transporter-error flag, the load allocated to the
            // transporters and the number of earlier attempts, so a retry on the same instance can
            // process a different number of disks than the first run.
            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered,
                    detectionResponse.getAllocatedLoad(), runCount);

            // The bandwidth state may be missing; the plugin job then gets a null bandwidth limit.
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            // The request is built inside a readAndReturn closure, and preparePluginCall
            // reattaches the job object and execution it is passed before reading their
            // associations.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject,
                                                 jobExecution,
                                                 detectionResponse.getSourceTransporter(),
                                                 detectionResponse.getTargetTransporter(),
                                                 executionStartTime,
                                                 disksToProcess,
                                                 request.getJobObjectRunListener(),
                                                 bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
                                                                             .setPluginRequest(pluginJobRequest)
                                                                             .setPluginJobService(pluginJobService)
                                                                             .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // make sure to run this after each plugin call.
            // this is used to determine the disk count of the next run
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            response = createResponse(runDataCopyResponse);

            // A failed run that was not stopped returns without checking the target. A stopped run
            // still goes to analyzeTargetObject, so a VM created before the stop is still
            // accounted.
            if (!response.isOk() && !response.isStopped()) {
                return response;
            }

            // A JobRunnerException thrown here is caught below and turned into a failed response.
            String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            // A skip reason only turns an ok response into a skipped one; a stopped response with
            // a skip reason is returned unchanged.
            if (skipReason != null && response.isOk()) {
                recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                return RunJobObjectActionResponse.skipped(skipReason);
            }

        } catch (Throwable t) {
            // Errors as well as exceptions are reported and become a failed response. Retry stays
            // allowed unless the throwable is a JobActionException whose isCanRetry is false.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Runs on every exit path, including both early returns and the catch.
            runCount++;
        }

        return response;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weights, independent of the context passed in; the post-run weight below is
        // likewise constant.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                // If the target vid resolves to nothing, the plugin job keeps the target VM it was
                // built with.
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the plugin job and its listeners for one run. As side effects it stores the savepoint
     * selection and target VM name in fields. It throws a JobActionException when the savepoint's
     * encryption needs a password that is not available.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
            TransporterHost sourceTransporter, TransporterHost targetTransporter,
            DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();
        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // The target vid is split into type and id before loading. The loaded object must
        // implement DiscoveryItemAware holding a VmwareDiscoveryItem, or the casts below fail.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = (Identifiable) InventoryUtils.getExisting(gr, targetLuInfo);
        // Loaded with get rather than getExisting and may be null, for example before any VM has
        // been recorded as the target; the plugin job's target VM is then null.
        VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        // When the target discovery item has a proxy transporter, multi-channel processing is
        // turned off below whatever the job option says.
        boolean isSkipForDirectConnect = targetDi.hasProxyTransporter();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);

        // Without a target transporter no transporter VM is resolved: targetTransporterInfo stays
        // null and the volatile-object listener gets a null transporter discovery item.
        ResolveTransporterVmResponse targetTransporterVmResponse = (targetTransporter != null) ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;
        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter,
                    targetTransporterVmResponse.getHostInfo(),
                    targetTransporterVmResponse.getVirtualMachine());
        }
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // A job object without a savepoint vid passes a null savepoint id to the selection.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The disk and NIC mappings both come from the same savepoint selection, so they describe
        // the same restore point.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job,
                                                                                                  jobObject,
                                                                                                  getActivityType(),
                                                                                                  spSelectionResult,
                                                                                                  mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // The source repository depends on which savepoint was selected, not only on the backup
        // object.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();

        // The name comes from the job type, the naming type option, the backup's name and the
        // target name set on the job object.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                                                                                jobOptions.getNamingType(),
                                                                                sourceItem.getName(),
                                                                                jobObject.getTargetName());

        String annotation = Lang.get(
                "vmware.services.job.execution.annotation",
                BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // Recorded before the encryption check, so even a preparation that fails later leaves this
        // name for resolveRecoveredVmName.
        preparedTargetVmName = targetVmName;

        // With no target folder the mapping info gets a null folder id.
        Folder folder = (Folder) InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        String folderMorId = null;
        if (folder != null) {
            folderMorId = folder.getMorId();
        }
        final String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping);

        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class,
                jobOptions.getTransporterMode());

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        // Only FORCE_THIN turns conversion on; any other mode, including null, gives false,
        // because equals is called on the constant.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
                                                                                                    targetTransporter,
                                                                                                    job,
                                                                                                    sourceItem,
                                                                                                    false);

        // The start time is moved into the job's timezone once and used for both the raw start
        // date and the English-formatted string below.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        Savepoint savepoint = spSelectionResult.getSavepoint();
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint,
                jobObject.getEncryptionPasswordId());
        // Three cases: encryption that still needs a password raises the alarm and throws;
        // encryption with a password available checks that the transporters are compatible; no
        // encryption does neither.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            // BECR002 - Job requires backup data encryption password
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        } else if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // A new random UUID is set on each call, so every run gets a distinct plugin job.
        // Multi-channel processing needs no proxy transporter and the option to be true, with a
        // null option read as false. For example, option true with a proxy gives false, and option
        // null without a proxy also gives false.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setEnabledMultipleChannelsProcessing(!isSkipForDirectConnect && ObjectUtils.firstNonNull(jobOptions.getEnabledMultipleChannelsProcessing(), false))
                .setChannelsPerDisk(jobOptions.getChannelsPerDisk())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // Copies the job object's stored custom state into the plugin job; the custom-state
        // listener below is built from the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // Every listener and the lock service below act under this one system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo,
                jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        // The volatile-object listener gets the target discovery item and, when one was resolved,
        // the target transporter VM's discovery item; its other two slots are null.
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                job,
                null,
                targetDi,
                null,
                targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(),
                activity);
        // Events are tied to the job execution, both transporters, the target VM name and the
        // source repository's vid.
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                job,
                jobExecution,
                jobObject,
                sourceTransporter,
                targetTransporter,
                targetVmName,
                InventoryTypeService.toVid(backupRepository),
                null);

        // Locks taken through the plugin are owned by the job and carry the REPLICATION_JOB_RUN
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter,
                runAsService,
                lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,
                accountInfo);

        // The stop listener comes from the inherited getPluginStopListener; the other listeners
        // and the lock service are built above.
        return new ExecuteJobRequest().setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Returns null when there is nothing to report, or a localized skip message when the recovered
     * VM's host is not visible in the tenant; any other problem throws JobRunnerException. A last
     * state that is not BackupRecoveryFinishedJobStateInfo, including null, returns null without
     * any checks.
     */
    String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped)
            throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;

            // A finished job with no recovered VM id is normal after a stop and an error
            // otherwise.
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                if (wasStopped) {
                    // the job was stopped, so a missing recovered VM is not an error
                    return null;
                }
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            } else {
                // The account request pairs the recovered VM's managed object id with the target's
                // datacenter, so the target object must also be DatacenterAware.
                jobObject = gr.reattach(jobObject);
                VmDiscoverySkipReason accountSkipReason = null;
                boolean vmAccounted = false;
                try {
                    String targetVid = jobObject.getTargetLuVid();
                    AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                        @Override
                        public <T> T execute() throws Exception {
                            DiscoveryItemAware<VmwareDiscoveryItem> targetLu =
                                (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);
                            String morId = finishedJob.getRecoveredVmIdentifier();

                            return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                        }
                    });

                    // The response may carry no VM, and then gives a skip reason that the checks
                    // below use.
                    AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                    VirtualMachine vm = accountResponse.getVm();
                    accountSkipReason = accountResponse.getSkipReason();

                    // Tag recovery runs before the null check on vm: tags are still created and
                    // assigned by managed object id when no VM was accounted; only the inventory
                    // VM update is skipped.
                    recoverVmTags(jobObject, accountRequest.getMorId(), vm);

                    // The accounted VM becomes the job object's target, which closeLastPluginCall
                    // later copies into the plugin job.
                    if (vm != null) {
                        vm = gr.reattach(vm);
                        jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                        gr.save(jobObject);
                        vmAccounted = true;
                    }
                } catch (Throwable t) {
                    // Failures while accounting the VM or recovering tags end up here, including
                    // exceptions recoverVmTags rethrows, and leave the target vid unchanged.
                    throw new JobRunnerException(t);
                }

                // Only when this run's VM was accounted just above are pending edit changes
                // applied, in a separate write transaction.
                if (vmAccounted) {
                    // Pending edit changes are applied in their own write transaction after the
                    // new target vid is saved; a failure there is wrapped as JobRunnerException.
                    try {
                        JobObject finalJobObject = jobObject;
                        gr.write(() -> {
                            JobObject jo = gr.reattach(finalJobObject);
                            jo.applyEditChanges();
                            gr.save(jo);
                        });
                    } catch (Exception e) {
                        throw new JobRunnerException(e);
                    }
                } else if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) { // backed up VM location is not visible in tenant
                    // The message names the recovered VM and its managed object id; run turns it
                    // into a skipped result only if the response was ok.
                    return Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.skipped.host",
                            resolveRecoveredVmName(srcInfo),
                            finishedJob.getRecoveredVmIdentifier());
                } else {
                    // Any other outcome without an accounted VM, including a null skip reason,
                    // fails the run.
                    throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
                }
            }
        }
        return null;
    }

    private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
        // Prefers the name given to the plugin job, as that is the name the recovered VM was
        // created with.
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }

    private void recoverVmTags(JobObject jobObject, String morId, VirtualMachine vm) {
        // Stops early when tag discovery is skipped for the target, when the target is standalone
        // or its vCenter version lacks tag support, or when the savepoint metadata holds no tag
        // list. Other exceptions are logged as warnings, so a tag failure does not fail the
        // recovery.
        try {
            String targetVid = jobObject.getTargetLuVid();
            DiscoveryItemAware<VmwareDiscoveryItem> targetLu = (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);
            VmwareDiscoveryItem di = VmwareUtils.getDiscoveryItem(gr, targetLu);
            boolean isSkipTagDiscovery = vmwareDiscoveryItemService.isSkipTagDiscovery(di);
            if (isSkipTagDiscovery) {
                return;
            }

            // One-element arrays are used because the lambda can only capture effectively final
            // locals; the read closure writes into them.
            boolean[] standaloneTarget = new boolean[1];
            String[] vcenterVersion = new String[1];
            gr.read(() -> {
                Datacenter datacenter = ((DatacenterAware) gr.reattach(targetLu)).getDatacenter();
                // With no datacenter, standaloneTarget is false and the version null, so
                // isTagSupportedVersion alone decides whether to continue.
                standaloneTarget[0] = datacenter != null && datacenter.isStandalone();
                VirtualCenter vcenter = datacenter == null ? null : datacenter.getVirtualCenter();
                vcenterVersion[0] = vcenter == null ? null : vcenter.getVersion();
            });

            if (standaloneTarget[0] || !TagService.isTagSupportedVersion(vcenterVersion[0])) {
                alerter.l7info("vmware.services.jobrunner.jo.action.backup.recovery.update.tag.skip.unsupported", jobObject.getTargetName());
                return;
            }

            // Relies on spSelectionResult from the preparePluginCall of this instance. Gson
            // returns null for null metadata, which the check below treats as having no tags.
            Savepoint sp = spSelectionResult.getSavepoint();
            VmMetadata vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
            if (vmMetadata == null || vmMetadata.getTagInfoList() == null) {
                alerter.l7info("vmware.services.jobrunner.jo.action.backup.recovery.update.tag.skip", sp.getName());
                return;
            }

            List<VmTagInfo> tagInfos = new ArrayList<>();
            // Each saved tag is rebuilt from its name, description, category name, category
            // description and cardinality; the other VmTagInfo fields are left null.
            for (VmMetadata.TagInfo tagInfo : vmMetadata.getTagInfoList()) {
                tagInfos.add(new VmTagInfo(null, tagInfo.getTagName(), tagInfo.getTagDescription(), null, tagInfo.getCategoryName(),
                        tagInfo.getCategoryDescription(), tagInfo.getCardinality()));
            }

            // Tags are created and assigned through the target discovery item by managed object
            // id; the inventory VM's tags are updated only when a VM was accounted.
            List<Tag> tags = tagService.createTagsAndAssignToVm(di, tagInfos, morId);
            if (vm != null) {
                virtualMachineService.updateVmTags(vm, tags);
            }
        } catch (Exception e) {
            // Exceptions that TagService treats as fatal go back to analyzeTargetObject, where
            // they become a JobRunnerException; all others are only logged.
            TagService.rethrowIfFatal(e);
            alerter.l7warn("vmware.services.jobrunner.jo.action.backup.recovery.update.tag.failed", jobObject.getTargetName(), e);
            alerter.warn(e);
        }
    }

}
