package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Defines the action sequence for Proxmox recoveries of VMs from backups and flash boots (the VMs of
 * backups booted on a Proxmox node, or, once booted, discarded by the next run), with main-run
 * actions listed first and post-run actions second.
 */
@Component("ProxmoxRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PROXMOX, (JobRunStrategy) beanFactory.getBean(beanName));
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PROXMOX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        boolean flashBoot = context.getJob().getType() == Job.TYPE.FLASH_BOOT;
        EventConstants.ACTIVITY type = flashBoot ? EventConstants.ACTIVITY.FLASH_BOOT : EventConstants.ACTIVITY.RECOVER_BACKUP;
        // Actions kept in variables appear in both lists, so the same instance serves the main run
        // and the post run.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);
        // The backup data is scanned before the transporters are loaded; the pools that the VMs
        // are recovered into are refreshed with the target infrastructure. A flash boot declares
        // the state of its run before the steps are made.
        List<SupportsMainRun> main = CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshJobVirtualInfrastructure,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps"));
        if (flashBoot) {
            main.add(1, (SupportsMainRun) create(type, "DeclareFlashBootJobState"));
        } else {
            main.add(main.indexOf((SupportsMainRun) refreshJobVirtualInfrastructure) + 1, (SupportsMainRun) create(type, "RefreshPoolInfo"));
        }
        return new GetJobActionsResponse(main,
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")));
    }
}
