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
 * Describes composition of actions to be applied for replication JobObject of HyperV.
 */
@Component("HypervReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext){
    if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN){
      throw new FeatureNotSupportedException("unsupported action: " + actionType);
    }

    EventConstants.ACTIVITY replication = EventConstants.ACTIVITY.REPLICATION;
    JobObjectAction selectAndLockTransporters = create(replication, "HypervSelectAndLockTransporters");
    JobObjectAction replicationDataCopy = create(replication, "HypervReplicationDataCopy");
    // Listed twice: its second run releases the locks once the data is copied, before the
    // retention policy and the verification of the replica.
    SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(replication, "ReplicationLockResources");
    return new GetJobObjectActionsResponse(
      CollectionUtils.arlm(
        replicationLockResources,
        (SupportsMainJoRun) create(replication, "HypervReplicationEnforcePreconditionsAfterLock"),
        (SupportsMainJoRun) selectAndLockTransporters,
        (SupportsMainJoRun) create(replication, "AllocateBandwidth"),
        (SupportsMainJoRun) replicationDataCopy,
        replicationLockResources,
        (SupportsMainJoRun) create(replication, "ApplySavepointPolicyToTargetObject"),
        // The replica is verified only when the job asks for it; the slot lock skips it otherwise.
        (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "HypervLockVmVerificationResources"),
        (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "HypervReplicationVmVerification")
      ),
      CollectionUtils.arl(
        (SupportsPostJoRun) selectAndLockTransporters,
        (SupportsPostJoRun) replicationDataCopy
      )
    );
  }
}
