package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJobImpl;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy.AbstractDataCopyHyperv;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Boots the savepoint that the backup just made as a VM on the verification host of the job, with
 * its disks read from the backup repository and no network, for the verification that follows.
 * The booted VM is discarded in cleanup. A failed boot marks the verification failed and never fails
 * the backup.
 */
@Component(VmVerificationDataCopy.BEAN_NAME)
@Scope("prototype")
public class VmVerificationDataCopy extends AbstractDataCopyHyperv implements SupportsCleanupJoRun {

    public static final String BEAN_NAME = "HypervVmVerificationDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    private static final String TARGET_VM_NAME_SUFFIX = "-verification";

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /** The savepoint booted by the main run, which cleanup discards again. */
    private String bootedSavepointUuid;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        if (context.isSkipVmVerification()) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            RunDataCopyRequest bootRequest = createBootRequest(context, request.getJobObjectRunListener(), null);
            if (bootRequest == null) {
                return RunJobObjectActionResponse.skipped();
            }
            RunDataCopyResponse runResponse = runDataCopyCall(bootRequest);
            JobStateInfo lastState = runResponse.getLastPluginJobState();
            if (createResponse(runResponse).isOk() && lastState instanceof BackupRecoveryFinishedJobStateInfo
                    && ((BackupRecoveryFinishedJobStateInfo) lastState).getRecoveredVmIdentifier() != null) {
                bootedSavepointUuid = ((VmBootJobImpl) bootRequest.getPluginRequest().getJob()).getSavepointUuid();
                context.addActionState(new VmVerificationDataCopyState(((BackupRecoveryFinishedJobStateInfo) lastState).getRecoveredVmIdentifier()));
                return RunJobObjectActionResponse.succeeded();
            }
            closeLastPluginCall(context.getSourceObject());
            jobExecutionStepService.updateVerificationState(context.getJobExecutionStep(), JobExecutionStep.VERIFICATION_STATE.FAILED);
            return RunJobObjectActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            jobExecutionStepService.updateVerificationState(context.getJobExecutionStep(), JobExecutionStep.VERIFICATION_STATE.FAILED);
            return RunJobObjectActionResponse.skipped();
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        if (bootedSavepointUuid == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            // The boot call stays open while its VM runs; it is closed before the VM is discarded.
            closeLastPluginCall(request.getContext().getSourceObject());
            RunDataCopyRequest discardRequest = createBootRequest(request.getContext(), request.getJobObjectRunListener(), bootedSavepointUuid);
            RunJobObjectActionResponse response = createResponse(runDataCopyCall(discardRequest));
            closeLastPluginCall(request.getContext().getSourceObject());
            if (response.isOk()) {
                bootedSavepointUuid = null;
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 10;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * The plugin call that boots the backup's last savepoint, or with a savepoint given, discards
     * the VM booted from it; null when the job object has no backup yet.
     */
    private RunDataCopyRequest createBootRequest(JobObjectRunContext context, JobObjectRunListener runListener, String discardSavepointUuid)
            throws Exception {
        HypervisorPluginHolder holder = context.getParentContext().getActionState(HypervisorPluginHolder.class);
        Long jobExecutionId = context.getParentContext().getJobExecutionId();
        ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                JobObject jobObject = (JobObject) gr.reattach(context.getSourceObject());
                BackupObject backup = InventoryUtils.get(gr, jobObject.getTargetVid());
                Savepoint savepoint = backup == null ? null : backup.getLastSavepoint();
                if (savepoint == null) {
                    return null;
                }
                return (T) preparePluginCall(jobObject, backup, discardSavepointUuid != null ? discardSavepointUuid : savepoint.getUuid(),
                        savepoint, gr.get(JobExecution.class, jobExecutionId), runListener, discardSavepointUuid != null);
            }
        });
        return pluginRequest == null ? null : new RunDataCopyRequest().setSrcInfo(context.getSrcInfo()).setPluginRequest(pluginRequest)
                .setPluginJobService(holder.getJobService(context.getSrcInfo().getHvType())).setContext(context);
    }

    private ExecuteJobRequest preparePluginCall(JobObject jobObject, BackupObject backup, String savepointUuid, Savepoint savepoint,
            JobExecution jobExecution, JobObjectRunListener runListener, boolean discard) throws Exception {
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupRepository repository = backup.getRepository();
        TransporterHost sourceTransporter = repository.getTransporterHost();
        HypervHost targetHost = InventoryUtils.getExisting(gr, jobOptions.getVmVerificationTargetVid());
        String targetVmName = backup.getName() + TARGET_VM_NAME_SUFFIX;
        Set<String> diskIds = savepoint.getVirtualDisks().stream().map(disk -> disk.getIdentifier()).collect(Collectors.toSet());

        VmBootJobImpl pluginJob = new VmBootJobImpl()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobExecution.getAdded())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetHostInfo(hypervPluginDtoHelperService.toPluginTargetHostType(targetHost.getDiscoveryItem(), targetHost, gr))
                .setBackupObjectUuid(backup.getUuid())
                .setMappingInfo(new FlashBootMappingInfo(jobOptions.getVmVerificationStoragePath(), Collections.emptyMap(), diskIds))
                .setTargetVmName(targetVmName)
                .setSavepointUuid(savepointUuid)
                .setPowerVmOn(false)
                .setGenerateMac(true)
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
                .setDestroy(discard)
                .setBackupEncryptionInfo(savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobOptions.getEncryptionPasswordId()));

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, backup.getName(), targetVmName, accountInfo, runListener))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                        alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, null, targetVmName,
                        InventoryTypeService.toVid(repository), null))
                .setLockService(pluginLockService);
    }
}
