/*
 * Boots a Hyper-V virtual machine straight from a backup object ("flash boot") and later discards
 * it again. The mode is chosen by the action field, which must be set through setAction before any
 * run method, because a switch on a null enum throws NullPointerException. Both the boot and the
 * discard path validate the job and source type and build a VmBootJobImpl plugin request in
 * preparePluginCall; only the destroy flag differs. Each path then sets the job object runtime
 * status, runs the data copy call and reads the plugin's last job state in one of the two
 * analyzeTargetObject overloads. Booting records the recovered VM in inventory and ends at
 * RUNNING_VM; discarding removes it from inventory and ends at DISCARDED. FLASH_BOOT_WITH_DISCARD
 * boots in run and discards in the cleanup run.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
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
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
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

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean its own instance, so the action set on one
 * instance does not leak into other runs.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy extends AbstractDataCopyHyperv implements SupportsCleanupJoRun {

    public static final String BEAN_NAME = "HypervFlashBootDataCopy";

    /**
     * FLASH_BOOT is the only job type that assertSupportedJob accepts, in both the boot path and
     * the discard path.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
        Job.TYPE.FLASH_BOOT
    );

    /**
     * Backup objects are the only source type accepted, because the source vid is always resolved
     * to a BackupObject.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
        ResourceConstants.TYPE.BACKUP_OBJECT
    );

    @Autowired
    private SavepointService savepointService;

    /**
     * The Hyper-V resolver supplies the disk and NIC mappings and the target storage for the VM
     * configuration file.
     */
    @Autowired
    @Qualifier("HypervRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobObjectService jobObjectService;

    /**
     * Selects the work done by run and by the cleanup run. FLASH_BOOT boots only. DISCARD destroys
     * only. FLASH_BOOT_WITH_DISCARD boots in run and destroys in runCleanupAfterMainRun.
     */
    public enum ACTION {
        FLASH_BOOT,
        DISCARD,
        FLASH_BOOT_WITH_DISCARD;
    }

    /**
     * Stays null until setAction is called; every switch below reads it.
     */
    private ACTION action;

    public void setAction(ACTION action) {
        this.action = action;
    }

    /**
     * FLASH_BOOT and FLASH_BOOT_WITH_DISCARD boot the same way here; the combined mode does its
     * discard later, in the cleanup run.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response = null;

        switch (action) {
            case DISCARD:
                response = discardRunHyperv(request);
                break;
            case FLASH_BOOT:
                response = flashbootRunHyperv(request);
                break;
            case FLASH_BOOT_WITH_DISCARD:
                response = flashbootRunHyperv(request);
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        return response;
    }

    /**
     * Only FLASH_BOOT_WITH_DISCARD does real work in cleanup; the two single-purpose actions
     * return skipped.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {

        RunJobObjectActionResponse response = null;
        switch (action) {
            case FLASH_BOOT:
                response = RunJobObjectActionResponse.skipped();
                break;

            case DISCARD:
                response = RunJobObjectActionResponse.skipped();
                break;

            case FLASH_BOOT_WITH_DISCARD:
                // A failure while closing the boot call is only reported, so the discard still
                // runs and the booted VM is not left behind.
                try {
                    // close the previous call which was the flash boot
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    // fail secure
                    // make an error and proceed with discard
                    alerter.error(e);
                }

                // The discard result is the one returned, even if closing the discard call below
                // fails.
                response = discardRunHyperv(request);
                // close the discard call
                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    // fail secure
                    // make an error
                    alerter.error(e);
                }
                break;

            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response = null;

        // FLASH_BOOT, DISCARD and FLASH_BOOT_WITH_DISCARD delegate to the parent post run. Any
        // other value throws FeatureNotSupportedException.
        switch (action) {
            case FLASH_BOOT:
            case DISCARD:
            case FLASH_BOOT_WITH_DISCARD:
                response = super.postRun(request);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * Boot path. It checks the job and source types, builds the plugin request with destroy set to
     * false, sets STARTING, runs the data copy, and then either records the booted VM or marks the
     * job object FAILED.
     */
    private RunJobObjectActionResponse flashbootRunHyperv(final RunJobObjectActionRequest request) {
        try {

            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();

            // check if the job is supported
            final Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object is cast to JobObject; assertSupportedSourceType then requires it
            // to be a backup object.
            final JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            final JobExecution jobExecution = gr.<JobExecution>get(JobExecution.class, jobRunContext.getJobExecutionId());

            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            // The backup object's hypervisor type picks which plugin job service runs the request.
            final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            // The request is built inside a closure passed to readAndReturn. The final false is
            // the discard flag, so the plugin is not asked to destroy anything.
            final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), false);
                }
            });

            // STARTING is set before the plugin runs, so the status shows progress while the data
            // copy is in flight.
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.STARTING);

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest();

            runDataCopyRequest.setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // check if it was completely completed
            if (response.isOk() || response.isStopped()) {
                // register the recovered target vm
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            } else {
                // Any other outcome (neither ok nor stopped) leaves no usable VM, so the job
                // object is marked FAILED.
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
            }

            return response;
        } catch (Throwable t) {
            // Every Throwable, including assertion failures, is reported and turned into a failed
            // response that cannot be retried.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Discard path. It mirrors the boot path but passes destroy set to true, sets DISCARDING
     * instead of STARTING, and uses the discard variant of analyzeTargetObject.
     */
    private RunJobObjectActionResponse discardRunHyperv(final RunJobObjectActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();

            // check if the job is supported
            final Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            final JobExecution jobExecution = gr.<JobExecution>get(JobExecution.class, jobRunContext.getJobExecutionId());
            // There is nothing to discard when the job object has no target VM and its status is
            // neither RUNNING_VM nor DISCARDING. For example, a job object still in FAILED with no
            // target vid is skipped.
            if (jobObject.getTargetVid() == null && !isBootedVm(jobObject)) {
                return RunJobObjectActionResponse.skipped();
            }

            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), true);
                }
            });
            // Records whether the built request carried a non-null custom state, so a discard done
            // without one can be warned about later.
            boolean hadPluginState = hasPluginState(pluginJobRequest);
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest();

            runDataCopyRequest.setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Only a run that completed or was stopped is analyzed; a failed run never clears the
            // target here.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, hadPluginState);
            } else {
                // With no target vid, status FAILED would make isBootedVm false and the next
                // discard would be skipped. DISCARDING keeps isBootedVm true, so the discard can
                // run again.
                if (jobObject.getTargetVid() == null) {
                    // no target means that the job failed at the beginning. Set it in order to be discarded again
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
                } else {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                }
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The main run has weight 100 against 2 for the post run and the cleanup run, so it
        // dominates any weighted progress across these phases.
        return 100;
    }

    /**
     * Builds the plugin request shared by boot and discard. It resolves the savepoint, repository,
     * transporters, target host, mappings and encryption, then wires the progress, custom-state,
     * event and lock listeners; the discard flag only sets the destroy option.
     */
    private ExecuteJobRequest preparePluginCall(
        final JobObject jobObject,
        JobExecution jobExecution,
        final DateTime startTime,
        final JobObjectRunListener jobObjectRunListener,
        final boolean discard
    ) throws Exception {

        final JobObject jo = gr.reattach(jobObject);
        final Job job = jo.getJob();
        // The parameter is overwritten with the reattached execution, which is then handed to the
        // event listener below.
        jobExecution = gr.reattach(jobExecution);

        final VmBootJobImpl pluginJob = new VmBootJobImpl();

        final BackupObject sourceItem = InventoryUtils.getExisting(gr, jo.getSourceVid());

        // A null pair, from fromVid on the savepoint vid, passes a null savepoint id, so the
        // choice is left to selectSavepoint.
        final Pair<String, Long> spInfo = InventoryTypeService.fromVid(jo.getSavepointVid());
        final SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The repository depends on both the backup object and the selected savepoint; its
        // transporter host becomes the source transporter for the plugin.
        final BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        final TransporterHost sourceTransporter = backupRepository.getTransporterHost();

        final TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);

        final HypervHost targetLu = InventoryUtils.getExisting(gr, jo.getTargetLuVid());
        // The target VM uses get rather than getExisting, so it may be null, for example before
        // any boot. In that case setTargetVm receives null.
        final VirtualMachine targetItem = InventoryUtils.get(gr, jo.getTargetVid());
        final HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        final TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

        // Only the source disk keys of the disk mapping reach FlashBootMappingInfo, while the NIC
        // mapping is passed whole.
        final Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jo, getActivityType(), spSelectionResult, mappingResolver);
        final Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jo, spSelectionResult, mappingResolver);

        final FlashBootMappingInfo mappingInfo = new FlashBootMappingInfo(
            mappingResolver.resolveConfigFileTargetStorage(jo),
            vnicMapping,
            vdiskMapping.keySet()
        );

        final JobOptions jobOptions = job.getJobOptions();

        // The VM name comes from the job type, the naming type in the job options, the source
        // backup name and the target name on the job object.
        final String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
            sourceItem.getName(), jo.getTargetName());

        String annotation = Lang.get("hyperv.services.job.execution.annotation",
            BrandingResolver.getApplicationCreatedByName(),
            RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10())
        );
        // The start time is converted into the job's own timezone and used both as a date and in
        // its formatted English string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // A new random UUID is generated on every call, so the boot request and a later discard
        // request carry different UUIDs.
        final String uuid = UUID.randomUUID().toString();

        final BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // Encryption that needs a password raises the EventBecr002 alarm and aborts preparation
        // with a JobRunnerException.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            // password-protected encryption not supported
            throw new JobRunnerException("Feature does not support");
        }

        // Encryption without a password continues, but first the source transporter must pass the
        // compatibility check.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }

        // The VM is powered on if powerVmsOn is set or if any verification type other than NONE is
        // chosen. The recovery type is always SYNTHETIC, and destroy mirrors the discard flag.
        pluginJob.setName(job.getName())
            .setInitialAnnotation(annotation)
            .setUuid(uuid)
            .setJobStartDate(jobStart)
            .setSourceTransporter(sourceTransporterInfo)
            .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
            .setTargetHostInfo(targetHostInfo)
            .setBackupObjectUuid(sourceItem.getUuid())
            .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
            .setMappingInfo(mappingInfo)
            .setTargetVmName(targetVmName)
            .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
            .setPowerVmOn(
                jobOptions.getPowerVmsOn() ||
                    jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE)
            .setGenerateMac(jobOptions.getGenerateMac())
            .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
            .setDestroy(discard)
            .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
            .setProxyTransporter(PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost()))
            .setBackupEncryptionInfo(backupEncryptionInfo);

        // The custom state stored on the job object is handed to the plugin job; hasPluginState
        // later checks that this value is non-null.
        pluginJob.setCustomState(jo.getCustomState());

        // All listeners and the lock service built below act under the same system account.
        final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        final JobProgressListener jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        final JobCustomStateListener csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jo, accountInfo);
        PluginEventListener jel = new HypervJobPluginEventListener(
            EventConstants.SOURCE.JOB_EXECUTION,
            activity,
            integrationLocatorService,
            alerter,
            accountInfo,
            job,
            jobExecution,
            jo,
            sourceTransporter,
            null,
            targetVmName,
            InventoryTypeService.toVid(backupRepository),
            null
        );

        // Locks taken through the plugin are owned by the job and tagged FLASH_BOOT, for discard
        // calls as well.
        final PluginLockService pluginLockService = new PluginLockServiceImpl(
            alerter,
            runAsService,
            lockService,
            LockOwner.create(job),
            LockingConstants.LOCK_REASON.FLASH_BOOT,
            accountInfo
        );

        return new ExecuteJobRequest()
            .setJob(pluginJob)
            .setJobProgressListener(jpl)
            .setCustomStateListener(csl)
            .setJobStopListener(getPluginStopListener())
            .setJobEventListener(jel)
            .setLockService(pluginLockService);
    }

    /**
     * Handles the boot result. With a BackupRecoveryFinishedJobStateInfo it accounts the recovered
     * VM on the target host, stores its vid, sets RUNNING_VM and applies pending edits. Any other
     * last state does nothing, so the status stays STARTING.
     */
    void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped)
        throws JobRunnerException, JobObjectServiceException {


        final JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            final BackupRecoveryFinishedJobStateInfo lastStateInfo = (BackupRecoveryFinishedJobStateInfo)lastJobState;


            // No recovered VM identifier: a stopped run returns quietly, while a run that did not
            // stop is marked FAILED and throws.
            if (lastStateInfo.getRecoveredVmIdentifier() == null) {
                if (wasStopped) {
                    // just accept it if stopped.
                    return;
                } else {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                    throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
                }
            }
            try {
                // reattach
                jobObject = gr.reattach(jobObject);

                // This is the target host's vid, not the VM's; the VM is built from the plugin's
                // identifier against that host.
                final String targetVid = jobObject.getTargetLuVid();
                AccountVirtualMachineRequest request =
                    gr.<AccountVirtualMachineRequest>readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            DiscoveryItemAware<HypervDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                            HypervDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();

                            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(lastStateInfo.getRecoveredVmIdentifier(), gr, (HypervHost)targetLu);
                            return (T) new AccountVirtualMachineRequest(hypervVm, discoveryItem, (HypervHost)targetLu);
                        }
                    });
                // Accounting the VM can be interrupted through the stop listener.
                request.setStopListener(getStopListener());
                AccountVirtualMachineResponse accountResponse = hypervDiscoveryService.accountVirtualMachine(request);

                VirtualMachine updatedVm = accountResponse.getVm();
                // When accounting returns a VM, its vid becomes the target and the status moves to
                // RUNNING_VM. When it returns none, the job object is left DISCARDING so a later
                // discard can clean up.
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    jobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(jobObject);
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
                } else {
                    markDiscardable(jobObject);
                }

            } catch (Throwable t) {
                // Any failure during accounting still marks the job object discardable before the
                // wrapped exception propagates.
                markDiscardable(jobObject);
                throw new JobRunnerException(t);
            }

            // Pending edits on the job object are applied only once it has a target VM; without
            // one the boot counts as failed.
            if (jobObject.getTargetVid() != null) {
                try {

                    // jobObject is reassigned above, so the lambda needs this effectively final
                    // copy.
                    final JobObject finalJobObject = jobObject;
                    gr.write(() -> {
                            JobObject jo = gr.reattach(finalJobObject);
                            jo.applyEditChanges();
                            gr.save(jo);
                        }
                    );
                } catch (Exception e) {
                    throw new JobRunnerException(e);
                }
            } else {
                throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
            }

        }
    }

    /**
     * True only for RUNNING_VM or DISCARDING, the two states in which a booted VM may still exist;
     * a missing runtime info counts as false.
     */
    private boolean isBootedVm(JobObject jobObject) {
        final JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
        if (runtimeInfo == null) return false;
        final JobObjectRuntimeInfo.STATUS status = runtimeInfo.getStatus();
        return status == JobObjectRuntimeInfo.STATUS.RUNNING_VM || status == JobObjectRuntimeInfo.STATUS.DISCARDING;
    }

    private boolean hasPluginState(ExecuteJobRequest pluginJobRequest) {
        final com.company.product.api.plugin.features.job.model.Job pluginJob = pluginJobRequest.getJob();
        // False when the plugin job is not a StatefulJob, as well as when its custom state is
        // null.
        return (pluginJob instanceof StatefulJob) && ((StatefulJob) pluginJob).getCustomState() != null;
    }

    /**
     * Sets DISCARDING so the discard path will not skip this job object. Errors are only reported,
     * so they never replace the caller's exception.
     */
    private void markDiscardable(JobObject jobObject) {
        try {
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            // make completed to allow to be discarded
            alerter.l7info("hyperv.services.jobrunner.jo.action.flashboot.kept.for.discard");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Handles the discard result. A null recovered VM identifier means the plugin destroyed the
     * VM: the inventory entry is dropped when no other job depends on it, the target vid is
     * cleared and the status becomes DISCARDED. Otherwise the status stays DISCARDING so the
     * discard can be repeated.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, boolean hadPluginState) throws JobObjectServiceException {
        final JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            final BackupRecoveryFinishedJobStateInfo lastStateInfo = (BackupRecoveryFinishedJobStateInfo)lastJobState;
            if (lastStateInfo.getRecoveredVmIdentifier() == null) {
                // we destroyed it
                jobObject = gr.reattach(jobObject);
                // A destroy without plugin state only warns; the job object is still marked
                // DISCARDED.
                if (!hadPluginState) {
                    alerter.l7warn("hyperv.services.jobrunner.jo.action.flashboot.discard.no.state");
                }
                // we only remove it if no other currently running jobs are using it
                try {
                    VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                    if (vm != null) {
                        // This job is excluded from the dependency query, so only other jobs that
                        // reference the VM can keep it.
                        final GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL)
                            .setExcludeJob(jobObject.getJob());
                        final GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
                        // The VM is removed from inventory only (INVENTORY_ONLY), and only when no
                        // blocking jobs remain.
                        if (response.getBlockingJobs().isEmpty()) {
                            final DestroyVirtualMachineRequest destroyRequest =
                                new DestroyVirtualMachineRequest()
                                    .setVirtualMachine(vm)
                                    .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);

                            hypervDiscoveryService.destroyVirtualMachine(destroyRequest);
                        }

                    }
                } catch (Throwable t) {
                    // Inventory cleanup errors are reported only, so the job object is still
                    // marked DISCARDED below.
                    alerter.error(t);
                }
                // Clearing the target vid together with DISCARDED makes isBootedVm false, so a
                // later discard run is skipped at its first check.
                jobObject.setTargetVid(null);
                gr.save(jobObject);
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
            } else {
                // The VM identifier is still set, so the VM was not destroyed; DISCARDING allows
                // another discard attempt.
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            }
        }
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // fill the vm
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        // Before the superclass closes the last plugin call, the target VM currently recorded on
        // the source object is copied into the boot job, so the closed call describes the current
        // VM.
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((VmBootJobImpl)pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }

        }
        super.closeLastPluginCall(sourceObject);
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Small weight compared with the 100 of the main run.
        return 2;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Same small weight as the post run, although the combined mode runs a full discard in
        // this phase.
        return 2;
    }
}
