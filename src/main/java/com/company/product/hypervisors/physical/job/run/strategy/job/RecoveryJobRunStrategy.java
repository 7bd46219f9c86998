package com.company.product.hypervisors.physical.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.job.DetectTransporterAvailability;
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
 * Describes composition of actions to be applied for recovery and flash boot jobs of physical
 * machines: the machines of backups are recovered to, or booted as, VMs on a VMware host (or, once
 * booted, discarded by the next run). Both take the same job actions, under their own activity.
 */
@Component("PhysicalRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) beanFactory.getBean(beanName));
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The actions of a recovery job, with the transporters detected for the VMware targets before
     * the steps run; a flash boot declares the state of its run (boot, or discard of the VMs booted
     * before) first. Actions held in variables run in both lists on the same instance.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {

        boolean flashBoot = jobRunContext.getJob().getType() == Job.TYPE.FLASH_BOOT;
        EventConstants.ACTIVITY activity = flashBoot ? EventConstants.ACTIVITY.FLASH_BOOT : EventConstants.ACTIVITY.RECOVER_BACKUP;
        JobAction lockJob = create(activity, "LockJob");
        JobAction manageJobTransporterLoad = create(activity, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
        JobAction declareJobState = create(activity, "DeclareJobState");
        JobAction runLocalExecutable = create(activity, "RunLocalExecutable");
        JobAction refreshJobVirtualInfrastructure = create(activity, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

        List<SupportsMainRun> main = CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(activity, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(activity, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshJobVirtualInfrastructure,
                        (SupportsMainRun) create(activity, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(activity, DetectTransporterAvailability.BEAN_NAME),
                        (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(activity, "RunExecutionSteps"));
        if (flashBoot) {
            main.add(1, (SupportsMainRun) create(activity, "DeclareFlashBootJobState"));
        }
        return new GetJobActionsResponse(main,
                CollectionUtils.arl(
                        (SupportsPostRun) create(activity, "ApplyJobEditChanges"),
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(activity, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(activity, "ApplySaveSlot")
                )
        );
    }
}
