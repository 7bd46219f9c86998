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
 * Describes composition of actions to be applied for replica failover JobObject of HyperV.
 */
@Component("HypervReplicaFailoverJobObjectRunStrategy")
public class ReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * The replica is locked and checked, recovered to its recovery point and marked as failed over;
   * the source VM is then powered off and the replica powered as the job says.
   */
  @Override
  public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext){
    if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN){
      throw new FeatureNotSupportedException("unsupported action: " + actionType);
    }

    EventConstants.ACTIVITY recoverVm = EventConstants.ACTIVITY.RECOVER_VM;
    // The data copy also runs in the post phase, where it closes its plugin call.
    JobObjectAction dataCopy = create(recoverVm, "HypervRecoveryVmDataCopy");
    return new GetJobObjectActionsResponse(
      CollectionUtils.arl(
        (SupportsMainJoRun) create(recoverVm, "RecoveryVmLockResources"),
        (SupportsMainJoRun) create(recoverVm, "RefreshJobObjectResources"),
        (SupportsMainJoRun) create(recoverVm, "FailoverCheckStatus"),
        (SupportsMainJoRun) create(recoverVm, "RecoveryVmEnforcePreconditionsAfterLock"),
        (SupportsMainJoRun) dataCopy,
        (SupportsMainJoRun) create(recoverVm, "ApplyFailoverReplicationStateToTargetObject"),
        (SupportsMainJoRun) create(recoverVm, "PowerOffSourceVm"),
        (SupportsMainJoRun) create(recoverVm, "ManageTargetVmPowerState")
      ),
      CollectionUtils.arl((SupportsPostJoRun) dataCopy)
    );
  }
}
