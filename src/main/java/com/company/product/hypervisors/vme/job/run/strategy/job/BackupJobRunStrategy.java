/*
 * Defines the ordered actions that the job runner executes for VME backup jobs. When the bean is
 * initialized, it registers itself for the BACKUP job type and the VME hypervisor type. On each
 * run, getJobActions creates action instances by name under the BACKUP activity and returns a
 * main-run list and a post-run list. Actions kept in local variables are the same objects in both
 * lists, so one instance sees both phases of the run; actions created inline appear in only one
 * phase.
 */
package com.company.product.hypervisors.vme.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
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

@Component("VmeBackupJobRunStrategy")
public class BackupJobRunStrategy  extends AbstractJobRunStrategy {

    /**
     * The runner receives the bean fetched from the factory under this bean's own name, rather
     * than this, so it holds the instance that the container manages.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VME, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        // Every action in both lists is created under this one activity.
        final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;
        JobAction lockJob = create(activity, "LockJob");
        JobAction transporterLoadAction = create(activity, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
        JobAction declareJobState = create(activity, "DeclareJobState");
        JobAction runLocalExec = create(activity, "RunLocalExecutable");
        JobAction applyJobEditChanges=create(activity, "ApplyJobEditChanges");
        // The edit-change action is configured with a list of exactly two change types: diff
        // tracking and savepoint retention.
        applyJobEditChanges.configure(CollectionUtils.arl(new JobRunStatistics.JOB_CHANGE_TYPE[]{JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION}));
        JobAction refreshJobVirtualInfrastructure=create(activity, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);
        JobAction backupRepositoryJobAction=create(activity, "CreateJobRepository");

        // In the main run, the job is locked first, and execution steps run last, after the plugin
        // instance and job repository exist. In the post run, the repository action comes first,
        // and the lock action is followed by the save slot and merge slot actions. Each element is
        // cast to the phase interface while the list is built, so an action that does not support
        // that phase fails immediately.
        return new GetJobActionsResponse(CollectionUtils.arl(new SupportsMainRun[]{
                /*** Backup Run ***/
                (SupportsMainRun) lockJob,//lock job
                (SupportsMainRun) create(activity, "CreateExecutionSteps"),//create execution steps
                (SupportsMainRun) declareJobState,//declare job state
                (SupportsMainRun) runLocalExec,//run local executable
                (SupportsMainRun) transporterLoadAction,//manage transporter load
                (SupportsMainRun) refreshStorageInfo,//refresh storage info
                (SupportsMainRun) refreshJobVirtualInfrastructure,//refresh job inventory node
                (SupportsMainRun) create(activity, "RefreshInaccessibleTransporter"),//refresh inaccessible transporters
                (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),//create job's plugin instance
                (SupportsMainRun) backupRepositoryJobAction,//create job repository
                (SupportsMainRun) create(activity, "RunExecutionSteps")//run execution steps
        }), CollectionUtils.arl(new SupportsPostRun[]{
                /*** Post Run ***/
                (SupportsPostRun) backupRepositoryJobAction,//create job repository
                (SupportsPostRun) applyJobEditChanges, //apply job changes
                (SupportsPostRun) transporterLoadAction,//manage transporter load
                (SupportsPostRun) runLocalExec,//run local executable
                (SupportsPostRun) refreshStorageInfo,//refresh storage info
                (SupportsPostRun) declareJobState,//declare job state
                (SupportsPostRun) create(activity, "SendJobReport"),//send job report
                (SupportsPostRun) create(activity, "RunIctAfterJobRun"),//run ict after job run
                (SupportsPostRun) lockJob,//lock job
                (SupportsPostRun) create(activity, "ApplySaveSlot"),//apply save slot
                (SupportsPostRun) create(activity, "ApplyMergeJobSlot")//apply merge slot
        }));
    }

}
