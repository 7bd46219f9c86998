package com.company.product.hypervisors.vmware.job.run.strategy.job;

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

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers this strategy for RECOVERY_VMS jobs on VMware, using the container-managed bean
        // fetched by name.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
        // Actions held in variables are shared between the main and post lists. Each must
        // implement both SupportsMainRun and SupportsPostRun, or its cast fails.
        JobAction lockJob = create(activity, "LockJob");
        JobAction transporterLoadAction = create(activity, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
        JobAction declareJobState = create(activity, "DeclareJobState");
        JobAction runLocalExec = create(activity, "RunLocalExecutable");
        // VM-level refresh is skipped, as in backup. The cast assumes create returns
        // RefreshJobVirtualInfrastructure for this name.
        JobAction refreshJobVirtualInfrastructure=create(activity, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure)refreshJobVirtualInfrastructure).setSkipVmRefresh(true);
        // Backup data is scanned after job state is declared and before transporter load is
        // managed. Unlike backup, there is no repository creation and no merge-slot step. The
        // transporters are detected before the steps run, as for backup, so that each VM selects its own.
        // ApplyJobEditChanges is not configured here, so it runs with its defaults.
        return new GetJobActionsResponse(CollectionUtils.arl(new SupportsMainRun[]{
                /*** Main Run ***/
                (SupportsMainRun) lockJob,//lock job
                (SupportsMainRun) create(activity, "CreateExecutionSteps"),//create execution steps
                (SupportsMainRun) refreshStorageInfo,//refresh storage info
                (SupportsMainRun) declareJobState,//declare job state
                (SupportsMainRun) runLocalExec,//run local executable
                (SupportsMainRun) create(activity, "ScanBackupDataBeforeRecovery"),//scan backup data before recovery
                (SupportsMainRun) transporterLoadAction,//manage transporter load
                (SupportsMainRun) refreshJobVirtualInfrastructure,//refresh job inventory node
                (SupportsMainRun) create(activity, "RefreshInaccessibleTransporter"),//refresh inaccessible transporters
                (SupportsMainRun) create(activity, "VmwareDetectTransporterAvailability"),//detect the transporters of the VMs
                (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),//create job's plugin instance
                (SupportsMainRun) create(activity, "RunExecutionSteps")//run execution steps
        }), CollectionUtils.arl(new SupportsPostRun[]{
                /*** Post Run ***/
                (SupportsPostRun) create(activity, "ApplyJobEditChanges"), //apply job changes
                (SupportsPostRun) transporterLoadAction,//manage transporter load
                (SupportsPostRun) runLocalExec,//run local executable
                (SupportsPostRun) refreshStorageInfo,//refresh storage info
                (SupportsPostRun) declareJobState,//declare job state
                (SupportsPostRun) create(activity, "SendJobReport"),//send job report
                (SupportsPostRun) lockJob,//lock job
                (SupportsPostRun) create(activity, "ApplySaveSlot")//apply save slot
        }));
    }

}
