package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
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
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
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
 * The recovery of a Hyper-V VM from a recovery point of its backup onto a path of the target host
 * through the Hyper-V plugin; the recovered VM is accounted as the target of the job object.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyHyperv {

    public static final String BEAN_NAME = "HypervRecoveryBackupDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    private SavepointService savepointService;

    @Autowired
    @Qualifier("HypervRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Set from the plugin reason of the last attempt; with runCount it feeds the disk count of the
     * next attempt on this prototype instance.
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
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext));
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // A stopped run is analyzed as well, so that a VM already created on the target is accounted.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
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
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // The plugin job closed is given the VM accounted after it was built.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            VirtualMachine vm = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (vm != null) {
                ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the plugin request of the recovery of the job object's recovery point (the last one
     * when the object names none) onto its target host.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
                                                int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit) throws Exception {
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        HypervHost targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

        TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, sourceTransporter);
        TransporterHostInfo targetTransporterInfo = targetTransporter == null ? null : HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
        // A direct-connect proxy of the target host travels in the target transporter info, any other as the target proxy.
        TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, targetDi);
        TransporterHostInfo tProxyTransporterInfo = null;
        if (tProxyTransporter != null && tProxyTransporter.isActiveDirectConnect() && targetTransporterInfo != null) {
            targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
        } else if (tProxyTransporter != null) {
            tProxyTransporterInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
        }

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(mappingResolver.resolveConfigFileTargetStorage(jobObject), vdiskMapping, vnicMapping);

        JobOptions jobOptions = job.getJobOptions();
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        pluginJob
                .setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceProxyTransporter(PluginDtoHelperService.toPluginType(sourceTransporter.getProxyTransporterFromDeploymentInfo(gr)))
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(tProxyTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.PRODUCTION))
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);
        pluginJob.setCustomState(jobObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
        PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName, InventoryTypeService.toVid(backupRepository), null);
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Accounts the VM that the plugin reports as recovered on the target host and makes it the
     * target of the job object; a stopped run may end without one.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            }
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }
        jobObject = gr.reattach(jobObject);
        try {
            String targetVid = jobObject.getTargetLuVid();
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<HypervDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    Msvm_ComputerSystem hypervVm = HypervUtils.createVm(finishedJob.getRecoveredVmIdentifier(), gr, (HypervHost) targetLu);
                    return (T) new AccountVirtualMachineRequest(hypervVm, targetLu.getDiscoveryItem(), (HypervHost) targetLu);
                }
            });
            accountRequest.setStopListener(getStopListener());
            // A VM recovered by an earlier run is kept as the target when this one cannot be accounted.
            VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
            try {
                AccountVirtualMachineResponse accountResponse = hypervDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    jobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(jobObject);
                }
            } catch (HypervDiscoveryServiceException e) {
                if (targetItem == null) {
                    throw e;
                }
                alerter.error(e);
            }
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }

        if (jobObject.getTargetVid() == null) {
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }
        try {
            final JobObject finalJobObject = jobObject;
            gr.write(() -> {
                JobObject jo = gr.reattach(finalJobObject);
                jo.applyEditChanges();
                gr.save(jo);
            });
        } catch (Exception e) {
            throw new JobRunnerException(e);
        }
    }
}
