package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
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

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers a recovery point of a physical machine's backup to a VM on a VMware host, through the
 * transporter of the backup's repository, as the flash boot beside it boots one. The recovered VM
 * is accounted in the VMware inventory and becomes the job object's target.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyPhysical {

    public static final String BEAN_NAME = "PhysicalToVmwareRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;
    @Autowired
    @Qualifier("PhysicalToVmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Set while the plugin request is prepared, and used for skip messages.
     */
    private String preparedTargetVmName;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = gr.reattach((JobObject) jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener());
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Stopped runs are analysed too: the plugin may have created the VM before the stop.
            if (!response.isOk() && !response.isStopped()) {
                return response;
            }

            String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            if (skipReason != null && response.isOk()) {
                recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                return RunJobObjectActionResponse.skipped(skipReason);
            }
            return response;

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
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

    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime, JobObjectRunListener jobObjectRunListener)
            throws Exception {

        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);

        Job job = jobObject.getJob();
        PhysicalToVmwareBackupRecoveryJobImpl pluginJob = new PhysicalToVmwareBackupRecoveryJobImpl();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // pick recovery point and source repository
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        TransporterHost sourceTransporter = backupRepository.getTransporterHost();

        // target info
        Identifiable targetLu = InventoryUtils.getExisting(gr, InventoryTypeService.fromVid(jobObject.getTargetLuVid()));
        // Null before the first recovery: the plugin then creates a VM named targetVmName.
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        JobOptions jobOptions = job.getJobOptions();
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("physical.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        this.preparedTargetVmName = targetVmName;

        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(mappingResolver.resolveConfigFileTargetStorage(jobObject),
                folder == null ? null : folder.getMorId(), createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject), vnicMapping);

        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());
        // An encrypted backup without a usable password fails without retry: running again cannot
        // supply the password.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        } else if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }

        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(PluginDtoHelperService.toPluginType(sourceTransporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi))
                .setNumberOfCpus(jobObject.getNumberOfCpus())
                .setNumberOfCores(jobObject.getNumberOfCores())
                .setMemorySize(jobObject.getMemorySize())
                .setBackupObjectUuid(sourceItem.getUuid())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProxyTransporter(PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost()))
                .setBackupEncryptionInfo(backupEncryptionInfo);
        pluginJob.setCustomState(jobObject.getCustomState());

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
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN,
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
     * Null when there is nothing to skip, and a message when the recovered VM runs on a host that
     * the tenant does not see. Throws when a finished run reports no VM (unless it was stopped) or
     * when the VM cannot be accounted for another reason.
     */
    private String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped)
            throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return null;
        }
        BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }

        VmDiscoverySkipReason accountSkipReason;
        boolean vmAccounted;
        JobObject finalJobObject = gr.reattach(jobObject);
        try {
            String targetVid = finalJobObject.getTargetLuVid();
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    return (T) new AccountVirtualMachineRequest(finishedJob.getRecoveredVmIdentifier(), ((DatacenterAware) targetLu).getDatacenter());
                }
            });
            AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
            accountSkipReason = accountResponse.getSkipReason();
            vmAccounted = accountResponse.getVm() != null;
            if (accountResponse.getVm() != null) {
                finalJobObject.setTargetVid(InventoryTypeService.toVid(gr.reattach(accountResponse.getVm())));
                gr.save(finalJobObject);
            }
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }

        if (vmAccounted) {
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
            return Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.skipped.host", resolveRecoveredVmName(srcInfo), finishedJob.getRecoveredVmIdentifier());
        }
        throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
    }

    private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }

    /**
     * Before closing, the last plugin job gets the VM now linked to the source object.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            VirtualMachine vm = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (vm != null) {
                ((PhysicalToVmwareBackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
            }
        }
        super.closeLastPluginCall(sourceObject);
    }
}
