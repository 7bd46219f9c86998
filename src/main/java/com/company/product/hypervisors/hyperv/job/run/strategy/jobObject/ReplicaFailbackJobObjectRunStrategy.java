package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Describes composition of actions to be applied for replica failback JobObject of HyperV.
 */
@Component("HypervReplicaFailbackJobObjectRunStrategy")
public class ReplicaFailbackJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * The replica is checked and locked and the transporters selected, as for a replication; the
   * data is copied while the replica runs and once more after it is powered off, then the target VM
   * is powered as the job says and the replica returns to the normal replication state.
   */
  @Override
  public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext){
    if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN){
      throw new FeatureNotSupportedException("unsupported action: " + actionType);
    }

    EventConstants.ACTIVITY failback = EventConstants.ACTIVITY.FAILBACK;
    JobObjectAction selectAndLockTransporters = create(failback, "HypervSelectAndLockTransporters");
    JobObjectAction dataCopy = create(failback, "HypervFailbackReplicationDataCopy");
    return new GetJobObjectActionsResponse(
      CollectionUtils.arlm(
        (SupportsMainJoRun) create(failback, "RefreshJobObjectResources"),
        (SupportsMainJoRun) create(failback, "FailbackCheckStatus"),
        (SupportsMainJoRun) create(failback, "FailbackLockResources"),
        (SupportsMainJoRun) create(failback, "HypervSelectDifferentialMode"),
        (SupportsMainJoRun) selectAndLockTransporters,
        (SupportsMainJoRun) create(failback, "AllocateBandwidth"),
        (SupportsMainJoRun) create(failback, "PowerOffSourceVm"),
        (SupportsMainJoRun) create(failback, "FailbackJobCleanup"),
        (SupportsMainJoRun) dataCopy,
        (SupportsMainJoRun) create(failback, "PowerOffReplicaVm"),
        // second copy pass after the replica is powered off
        (SupportsMainJoRun) dataCopy,
        (SupportsMainJoRun) create(failback, "ManageTargetVmPowerState"),
        (SupportsMainJoRun) create(failback, "SetNormalReplicationState")
      ),
      CollectionUtils.arl(
        (SupportsPostJoRun) selectAndLockTransporters,
        (SupportsPostJoRun) dataCopy
      )
    );
  }
}
