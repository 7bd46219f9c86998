/*
 * Assembles the ordered action lists for a Hyper-V backup job run, and registers itself with the
 * job runner for the BACKUP type on HYPERV at startup. getJobActions requests each action from
 * create by activity and name, configures two of them, and returns one list for the main run and
 * one for the post run. Several action objects are placed in both lists, so the same instance
 * serves both phases and whatever it holds after the main run is still there when the post run
 * uses it.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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

/**
 * Describes composition of actions to be applied for backup Job of HyperV.
 */
@Component("HypervBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

  /**
   * Runs after Spring injection and relies on the inherited jobRunnerService, beanFactory and
   * beanName being set by then; it registers the bean fetched from the container by name rather
   * than this, and the cast fails at startup if that bean is not a JobRunStrategy.
   */
  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public GetJobActionsResponse getJobActions(JobRunContext jobRunContext){

    EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;
    // Actions used in both phases are created once up front and kept in locals so both lists share
    // one instance each; the rest are created inline where they are listed.
    JobAction lockJob = create(activity, "LockJob");
    JobAction manageJobTransporterLoad = create(activity,
                                                                  "ManageJobTransporterLoad");
    JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
    JobAction declareJobState = create(activity, "DeclareJobState");
    JobAction runLocalExecutable = create(activity, "RunLocalExecutable");
    JobAction applyJobEditChanges = create(activity,
                                                             "ApplyJobEditChanges");
    // Limits edit-change handling to the diff-tracking and savepoint-retention change types; this
    // action appears only in the post-run list.
    applyJobEditChanges.configure(
      CollectionUtils.arl(
        JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
        JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION
      )
    );
    // The downcast requires create to return a RefreshJobVirtualInfrastructure for this name,
    // otherwise a ClassCastException ends the call; skipVmRefresh is set to true before the action
    // enters the main list.
    JobAction refreshJobVirtualInfrastructure = create(activity,
                                                                         "RefreshJobVirtualInfrastructure");
    ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);
    JobAction createJobRepository = create(activity,
                                                             "CreateJobRepository");

    // Every element is cast to SupportsMainRun or SupportsPostRun, so an action put in a list must
    // implement that interface or building the response fails with a ClassCastException.
    // CreateJobRepository sits just before RunExecutionSteps in the main list and opens the
    // post-run list, while LockJob is first in the main list and near the end of the post-run
    // list.
    return new GetJobActionsResponse(
        CollectionUtils.arl(
          (SupportsMainRun) lockJob,
          (SupportsMainRun) create(activity, "CreateExecutionSteps"),
          (SupportsMainRun) declareJobState,
          (SupportsMainRun) runLocalExecutable,
          (SupportsMainRun) manageJobTransporterLoad,
          (SupportsMainRun) refreshStorageInfo,
          (SupportsMainRun) refreshJobVirtualInfrastructure,
          (SupportsMainRun) create(activity, "RefreshInaccessibleTransporter"),
          (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),
          (SupportsMainRun) createJobRepository,
          (SupportsMainRun) create(activity, "RunExecutionSteps")
        ),
        CollectionUtils.arl(
          (SupportsPostRun) createJobRepository,
          (SupportsPostRun) applyJobEditChanges,
          (SupportsPostRun) manageJobTransporterLoad,
          (SupportsPostRun) runLocalExecutable,
          (SupportsPostRun) refreshStorageInfo,
          (SupportsPostRun) declareJobState,
          (SupportsPostRun) create(activity, "SendJobReport"),
          (SupportsPostRun) create(activity, "RunIctAfterJobRun"),
          (SupportsPostRun) lockJob,
          (SupportsPostRun) create(activity, "ApplySaveSlot"),
          (SupportsPostRun) create(activity, "ApplyMergeJobSlot"),
          (SupportsPostRun) create(activity, "RunRansomwareScanAfterJobRun")
        )
    );


  }
}
