/*
 * Runs a physical-backup-to-VMware flash-boot job object, either booting a VM from a backup
 * savepoint or discarding a previously booted one, as chosen by setAction. Both run and
 * runCleanupAfterMainRun go through runFlashBootExecute. It builds a plugin ExecuteJobRequest
 * inside a read closure, covering savepoint, source repository, target host, disk and NIC
 * mappings, options, listeners and a lock service. It then sets the job object's runtime status,
 * runs the data copy and analyzes the plugin's last job state. After a boot, that analysis
 * accounts the recovered VM through VMware discovery and stores it as the job object's target;
 * after a discard, it removes the VM's inventory record and clears the target.
 * FLASH_BOOT_WITH_DISCARD boots in the main run and discards in the cleanup run, and
 * preparedTargetVmName carries the computed VM name from preparation to skip messages.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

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
 * Prototype scope gives each lookup of this bean from the Spring context a new instance, so the
 * mutable action and preparedTargetVmName fields belong to that instance alone.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy
        extends AbstractDataCopyPhysical
        implements SupportsCleanupJoRun {

    public static final String BEAN_NAME = "PhysicalToVmwareFlashBootDataCopy";

    @Autowired
    private SavepointService savepointService;
    /**
     * Resolver used in preparePluginCall for both the disk and NIC mappings and the target storage
     * of the VM configuration file.
     */
    @Autowired
    @Qualifier("PhysicalToVmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    @Autowired
    private JobService jobService;
    @Autowired
    private JobObjectService jobObjectService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;
    /**
     * Told when a booted VM could not be accounted because its parent host is not visible, so the
     * boot is reported as skipped rather than failed.
     */
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    /**
     * FLASH_BOOT only boots, DISCARD only destroys, and FLASH_BOOT_WITH_DISCARD boots in the main
     * run and discards in runCleanupAfterMainRun.
     */
    public static enum ACTION {
        FLASH_BOOT,
        DISCARD,
        FLASH_BOOT_WITH_DISCARD
    }

    /* @formatter:off */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
        Job.TYPE.FLASH_BOOT
    );
    /**
     * Together with the job-type set above, this guards runFlashBootExecute: only FLASH_BOOT jobs
     * whose job object's source type is a backup object pass its asserts.
     */
    private final static Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
        ResourceConstants.TYPE.BACKUP_OBJECT
    );
    /* @formatter:on */

    private ACTION action;

    /**
     * Set by preparePluginCall and null until it has run; resolveRecoveredVmName then falls back
     * to the source name.
     */
    private String preparedTargetVmName;

    /**
     * Must be called before run, runCleanupAfterMainRun or postRun, because a null action makes
     * their switch throw NullPointerException.
     */
    public void setAction(ACTION action) {
        this.action = action;
    }

    /**
     * Both boot actions call runFlashBootExecute with discard=false; DISCARD calls it with
     * discard=true.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        switch (action) {
            case FLASH_BOOT:
            case FLASH_BOOT_WITH_DISCARD:
                response = runFlashBootExecute(request, false);
                break;
            case DISCARD:
                response = runFlashBootExecute(request, true);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * Only FLASH_BOOT_WITH_DISCARD does work here; the other two actions report the cleanup as
     * skipped.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        switch (action) {
            case FLASH_BOOT:
                response = RunJobObjectActionResponse.skipped();
                break;
            case DISCARD:
                response = RunJobObjectActionResponse.skipped();
                break;
            case FLASH_BOOT_WITH_DISCARD:
                // The override of closeLastPluginCall sets the booted VM as the target of the last
                // plugin job before the base close; it runs before and after the discard. Errors
                // from either close are only reported, so the discard still runs and its response
                // is returned.
                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }

                response = runFlashBootExecute(request, true);

                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * FLASH_BOOT, DISCARD and FLASH_BOOT_WITH_DISCARD have a post-run step. Every other action throws.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        switch (action) {
            case FLASH_BOOT:
            case DISCARD:
            case FLASH_BOOT_WITH_DISCARD:
                return super.postRun(request);
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Runs one plugin call with setDestroy(discard) and maps its outcome to a response. Any
     * Throwable, including a JobRunnerException from target analysis or preparation, becomes a
     * failed response that cannot be retried.
     */
    private RunJobObjectActionResponse runFlashBootExecute(RunJobObjectActionRequest request, boolean discard) {

        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = gr.reattach((JobObject) jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // A discard with nothing to discard, meaning no target VM reference and a status other
            // than RUNNING_VM or DISCARDING (for example FAILED), is skipped without calling the
            // plugin.
            if (discard && jobObject.getTargetVid() == null && !isBootedVm(jobObject)) {
                return RunJobObjectActionResponse.skipped();
            }

            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            // The execution is loaded by the id held in the parent context, because
            // preparePluginCall needs it for the plugin event listener.
            JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            // The request is built inside gr.readAndReturn, so every inventory lookup in
            // preparePluginCall runs within that read closure; the unchecked cast returns the
            // ExecuteJobRequest.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), discard);
                }
            });

            // Captured before the call: whether the request carried saved custom state. The
            // discard analysis warns when it did not.
            @SuppressWarnings("deprecation")
            boolean hadPluginState = hasPluginState(pluginJobRequest);

            // Status is set before the plugin runs: DISCARDING for a discard and STARTING for a
            // boot.
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

            // The plugin job service comes from the holder in the parent context's action state
            // and is chosen by the hypervisor type of the source backup object.
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // On a failure that is not a stop, a discard whose job object has no target VM stays
            // DISCARDING, so isBootedVm keeps it eligible for a later discard. Every other case is
            // marked FAILED, and the response is returned without analysis.
            if (!response.isOk() && !response.isStopped()) {
                if (discard && jobObject.getTargetVid() == null) {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
                } else {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                }
                return response;
            }

            // A discard's analysis only updates status and the target reference, and the plugin
            // response is returned unchanged. For a boot, a skip reason combined with an OK
            // response turns into a skipped response and a notification; a stopped response is
            // returned as is.
            if (discard) {
                analyzeTargetObject(runDataCopyResponse, jobObject, hadPluginState);
                return response;
            } else {
                String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped(), jobObjectRunContext);
                if (skipReason != null && response.isOk()) {
                    recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                    return RunJobObjectActionResponse.skipped(skipReason);
                }
            }
            return response;

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Relative weight of the main run; the post-run and cleanup steps weigh 2 each.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    /**
     * Reattaches both entities because they were loaded outside the read closure this runs in.
     * Stores preparedTargetVmName as a side effect, and throws JobRunnerException when the
     * savepoint is encrypted and needs a password.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime, JobObjectRunListener jobObjectRunListener, boolean discard)
            throws Exception {

        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);

        Job job = jobObject.getJob();
        PhysicalToVmwareBootJob pluginJob = new PhysicalToVmwareBootJob();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // pick recovery point and source repository
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // A job object with no savepoint reference passes a null id to selectSavepoint. The
        // repository is taken from that selection, and its transporter host becomes the source
        // transporter.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        TransporterHost sourceTransporter = backupRepository.getTransporterHost();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);

        // target info
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());

        // The target location must exist (getExisting), while the target VM may be absent (get),
        // in which case setTargetVm later receives null. The cast on the next lines expects the
        // location to be discovery-item aware.
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);

        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // disks
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        // Disk mappings are turned into a DiskMappingInfo list, and NIC mappings are passed on as
        // the map itself.
        List<DiskMappingInfo> listDisk = createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);
        // nics
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // options + other stuff
        JobOptions jobOptions = job.getJobOptions();
        // The VM name is derived from the job type, the naming option, the source backup object's
        // name and the job object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("physical.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // Kept so resolveRecoveredVmName can name the VM in skip messages after the call.
        this.preparedTargetVmName = targetVmName;
        // The VM is powered on if options ask for it or if any verification type other than NONE
        // is set; for example, powerVmsOn=false with a verification type still gives true.
        boolean powerVmOn = jobOptions.getPowerVmsOn() || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);

        // The folder is optional; without one, a null folder MorId goes into the mapping info.
        String targetVmFolderMorId = null;
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            targetVmFolderMorId = folder.getMorId();
        }

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, targetVmFolderMorId, listDisk, vnicMapping);

        // The start time is converted to the job's timezone and sent both as a date and as an
        // English-formatted string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // Each prepared plugin call gets a fresh random UUID.
        String uuid = UUID.randomUUID().toString();

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());

        // An encrypted savepoint that needs a password raises an alarm event and aborts with
        // JobRunnerException. An encrypted one that needs no password only has its source
        // transporter checked for compatibility.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobRunnerException("Feature does not support");
        }

        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }

        // setDestroy(discard) is the flag that turns the same plugin job into a discard; the
        // recovery type sent is always SYNTHETIC.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(uuid)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setNumberOfCpus(jobObject.getNumberOfCpus())
                .setNumberOfCores(jobObject.getNumberOfCores())
                .setMemorySize(jobObject.getMemorySize())
                .setBackupObjectUuid(sourceItem.getUuid())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(powerVmOn)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
                .setDestroy(discard)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProxyTransporter(PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost()))
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The job object's saved custom state is handed to the plugin; hasPluginState later checks
        // for it, and the custom-state listener is built with gr and this job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // All listeners and the lock service act under a system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        PluginEventListener jel = new PhysicalJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                job,
                jobExecution,
                jobObject,
                sourceTransporter,
                null,
                InventoryTypeService.toVid(backupRepository),
                null);
        // Locks taken by the plugin are owned by the job and use the FLASH_BOOT lock reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.FLASH_BOOT,
                accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Returns null when the last state is not a finished recovery, when the run was stopped
     * without a VM, or when the job object ends with a target reference. It returns a localized
     * skip message when the VM's parent host is not visible in the tenant, and throws
     * JobRunnerException in every other case.
     */
    private String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped, JobObjectRunContext context)
            throws JobRunnerException, JobObjectServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            // A finished recovery with no VM id returns null for a stopped run and leaves status
            // untouched; otherwise it marks FAILED and throws.
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                if (wasStopped) {
                    return null;
                }
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
            } else {
                // The recovered VM id is stored as action state for VM verification.
                context.addActionState(new VmVerificationDataCopyState(finishedJob.getRecoveredVmIdentifier()));
            }

            VmDiscoverySkipReason accountSkipReason = null;
            try {
                jobObject = gr.reattach(jobObject);

                final String targetVid = jobObject.getTargetLuVid();
                // Builds the account request inside a read closure, using the recovered VM's MorId
                // and the datacenter of the target location, which must be DatacenterAware.
                AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                        String morId = finishedJob.getRecoveredVmIdentifier();
                        return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                    }
                });
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);

                VirtualMachine vm = accountResponse.getVm();
                accountSkipReason = accountResponse.getSkipReason();

                // A VM that was found is stored as the target and the status becomes RUNNING_VM. A
                // hidden parent host also gives RUNNING_VM but no target. Anything else is FAILED.
                if (vm != null) {
                    vm = gr.reattach(vm);
                    jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                    gr.save(jobObject);
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
                } else if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
                } else {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                }

            } catch (Throwable t) {
                // If accounting fails, the job object is marked DISCARDING so a later discard can
                // still remove the VM, and the error is rethrown wrapped.
                markDiscardable(jobObject);
                throw new JobRunnerException(t);
            }

            // Any target reference, such as the one just set, has its edit changes applied and
            // saved in a write closure through a fresh reattach.
            if (jobObject.getTargetVid() != null) {
                JobObject finalJobObject = jobObject;
                try {
                    gr.write(() -> {
                        JobObject jo = gr.reattach(finalJobObject);
                        jo.applyEditChanges();
                        gr.save(jo);
                    });
                } catch (Exception e) {
                    throw new JobRunnerException(e);
                }
                return null;
            } else if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                return Lang.get("physical.services.jobrunner.jo.action.flashboot.skipped.host", resolveRecoveredVmName(srcInfo), finishedJob.getRecoveredVmIdentifier());
            } else {
                throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
            }
        }

        return null;
    }

    /**
     * True only for RUNNING_VM or DISCARDING; a job object without runtime info counts as not
     * booted.
     */
    private boolean isBootedVm(JobObject jobObject) {
        JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
        if (runtimeInfo == null) {
            return false;
        }
        JobObjectRuntimeInfo.STATUS status = runtimeInfo.getStatus();
        return status == JobObjectRuntimeInfo.STATUS.RUNNING_VM || status == JobObjectRuntimeInfo.STATUS.DISCARDING;
    }

    /**
     * True only when the plugin job is a StatefulJob whose custom state is non-null.
     */
    @SuppressWarnings("deprecation")
    private boolean hasPluginState(ExecuteJobRequest pluginJobRequest) {
        com.company.product.api.plugin.features.job.model.Job pluginJob = pluginJobRequest.getJob();
        return pluginJob instanceof StatefulJob && ((StatefulJob) pluginJob).getCustomState() != null;
    }

    /**
     * Errors here are reported and swallowed, so the caller's original exception is the one that
     * propagates.
     */
    private void markDiscardable(JobObject jobObject) {
        try {
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            alerter.l7info("physical.services.jobrunner.jo.action.flashboot.kept.for.discard");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Prefers the name computed in preparePluginCall; before that has run, the source object's
     * name is used.
     */
    private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }

    /**
     * A finished discard with no VM id means the VM is gone, so its inventory record is removed,
     * the target cleared and the status set to DISCARDED. A remaining VM id keeps DISCARDING so
     * another discard can follow; any other last state changes nothing.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, boolean hadPluginState) throws JobObjectServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            final BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                jobObject = gr.reattach(jobObject);
                if (!hadPluginState) {
                    alerter.l7warn("physical.services.jobrunner.jo.action.flashboot.discard.no.state");
                }
                try {
                    VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                    if (vm != null) {

                        // The own job is excluded so it does not block itself. If any other job
                        // blocks, the inventory record is kept, but the target reference is still
                        // cleared below.
                        GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL)
                                .setExcludeJob(jobObject.getJob());
                        GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
                        if (response.getBlockingJobs().isEmpty()) {

                            DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest()
                                    .setVirtualMachine(vm)
                                    .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);

                            vmwareDiscoveryService.destroyVirtualMachine(destroyRequest);
                        }
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }

                jobObject.setTargetVid(null);
                gr.save(jobObject);

                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
            } else {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            }
        }
    }

    /**
     * Before the base close, sets the last plugin job's target VM to the VM that the source object
     * references, if both exist; the cast expects that job to be a PhysicalToVmwareBootJob.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((PhysicalToVmwareBootJob) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }

        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Post-run weight, set to the same value as the cleanup weight below and small next to the
     * main run's 100.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

}
