package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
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
 * Describes composition of actions to be applied for replica failover Job of HyperV: each replica is
 * recovered to its recovery point through the plugin, so no transporters are selected.
 */
@Component("HypervReplicaFailoverJobRunStrategy")
public class ReplicaFailoverJobRunStrategy extends AbstractJobRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * Actions held in variables run in both lists on the same instance.
   */
  @Override
  public GetJobActionsResponse getJobActions(JobRunContext jobRunContext){

    EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.RECOVER_VM;
    JobAction lockJob = create(activity, "LockJob");
    JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
    JobAction declareJobState = create(activity, "DeclareJobState");
    JobAction runLocalExecutable = create(activity, "RunLocalExecutable");

    return new GetJobActionsResponse(
      CollectionUtils.arl(
        (SupportsMainRun) lockJob,
        (SupportsMainRun) create(activity, "CreateExecutionSteps"),
        (SupportsMainRun) declareJobState,
        (SupportsMainRun) runLocalExecutable,
        (SupportsMainRun) refreshStorageInfo,
        (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),
        (SupportsMainRun) create(activity, "RunExecutionSteps")
      ),
      CollectionUtils.arl(
        (SupportsPostRun) create(activity, "ApplyJobEditChanges"),
        (SupportsPostRun) runLocalExecutable,
        (SupportsPostRun) refreshStorageInfo,
        (SupportsPostRun) declareJobState,
        (SupportsPostRun) create(activity, "SendJobReport"),
        (SupportsPostRun) create(activity, "RunIctAfterJobRun"),
        (SupportsPostRun) lockJob,
        (SupportsPostRun) create(activity, "ApplySaveSlot")
      )
    );
  }
}
