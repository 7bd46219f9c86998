package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import jakarta.annotation.PostConstruct;

/**
 * The job-level actions of the recovery and flash boot jobs of a hypervisor, which recover the VMs of
 * backups to, or boot them on, a target host; init() registers it with the job runner for both. A flash
 * boot declares the state of its run (boot, or discard of the VMs booted before) first.
 */
public abstract class AbstractRecoveryJobRunStrategy extends AbstractJobRunStrategy {

    private final CommonConstants.HvType hvType;

    protected AbstractRecoveryJobRunStrategy(CommonConstants.HvType hvType) {
        this.hvType = hvType;
    }

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, hvType, (JobRunStrategy) beanFactory.getBean(beanName));
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, hvType, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The actions of the hypervisor that refresh more of the targets right after the job's
     * infrastructure is refreshed, in the order they run.
     */
    protected List<JobAction> createInfrastructureActions(EventConstants.ACTIVITY type, boolean flashBoot) {
        return CollectionUtils.arl();
    }

    /**
     * The actions of the hypervisor that prepare the targets after the job's infrastructure and
     * transporters are refreshed and before the plugin job starts, in the order they run.
     */
    protected List<JobAction> createTargetActions(EventConstants.ACTIVITY type, boolean flashBoot) {
        return CollectionUtils.arl();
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
        // The backup data is scanned before the transporters are loaded.
        List<SupportsMainRun> main = CollectionUtils.arl(
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) refreshStorageInfo,
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) refreshJobVirtualInfrastructure,
                (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"));
        if (flashBoot) {
            main.add(1, (SupportsMainRun) create(type, "DeclareFlashBootJobState"));
        }
        int position = main.indexOf((SupportsMainRun) refreshJobVirtualInfrastructure);
        for (JobAction action : createInfrastructureActions(type, flashBoot)) {
            main.add(++position, (SupportsMainRun) action);
        }
        for (JobAction action : createTargetActions(type, flashBoot)) {
            main.add((SupportsMainRun) action);
        }
        main.add((SupportsMainRun) create(type, "CreatePluginJobServiceInstance"));
        main.add((SupportsMainRun) create(type, "RunExecutionSteps"));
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
