package com.company.product.hypervisors.vmware.job.run.strategy.job;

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
 * Describes composition of actions to be applied for replication Job of VMware.
 */
@Component("VmwareReplicationJobRunStrategy")
public class ReplicationJobRunStrategy extends AbstractJobRunStrategy {

  /**
   * Registers this strategy for REPLICATION jobs on VMWARE. The instance passed is the one the
   * bean factory holds under beanName.
   */
  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * Builds the main-run and post-run lists. Actions held in variables appear in both lists, so
   * each phase works on the same instance.
   */
  @Override
  public GetJobActionsResponse getJobActions ( JobRunContext jobRunContext) {

    EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;
    JobAction lockJob = create(activity, "LockJob");
    JobAction manageJobTransporterLoad = create(activity,
                                                "ManageJobTransporterLoad");
    JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
    JobAction declareJobState = create(activity, "DeclareJobState");
    JobAction runLocalExecutable = create(activity, "RunLocalExecutable");
    JobAction applyJobEditChanges = create(activity,
                                           "ApplyJobEditChanges");
    // Only the two listed change types are applied, and only in the post run.
    applyJobEditChanges.configure(
      CollectionUtils.arl(
        JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
        JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION
      )
    );
    // The cast expects create to return a RefreshJobVirtualInfrastructure for this name. VM
    // refresh is skipped.
    JobAction refreshJobVirtualInfrastructure = create(activity,
                                                       "RefreshJobVirtualInfrastructure");
    ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(
      true);

    // Compared with backup, refreshStorageInfo runs before declareJobState here. There is also no
    // CreateJobRepository step and no ransomware scan. LockJob runs first in the main run and near
    // the end of the post run.
    return new GetJobActionsResponse(
      CollectionUtils.arl(
        (SupportsMainRun) lockJob,
        (SupportsMainRun) create(activity, "CreateExecutionSteps"),
        (SupportsMainRun) refreshStorageInfo,
        (SupportsMainRun) declareJobState,
        (SupportsMainRun) runLocalExecutable,
        (SupportsMainRun) manageJobTransporterLoad,
        (SupportsMainRun) refreshJobVirtualInfrastructure,
        (SupportsMainRun) create(activity, "RefreshInaccessibleTransporter"),
        (SupportsMainRun) create(activity, "VmwareDetectTransporterAvailability"),
        (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),
        (SupportsMainRun) create(activity, "RunExecutionSteps")
      ),
      CollectionUtils.arl(
        (SupportsPostRun) applyJobEditChanges,
        (SupportsPostRun) manageJobTransporterLoad,
        (SupportsPostRun) runLocalExecutable,
        (SupportsPostRun) refreshStorageInfo,
        (SupportsPostRun) declareJobState,
        (SupportsPostRun) create(activity, "SendJobReport"),
        (SupportsPostRun) create(activity, "RunIctAfterJobRun"),
        (SupportsPostRun) lockJob,
        (SupportsPostRun) create(activity, "ApplySaveSlot"),
        (SupportsPostRun) create(activity, "ApplyMergeJobSlot")
      )
    );
  }
}
