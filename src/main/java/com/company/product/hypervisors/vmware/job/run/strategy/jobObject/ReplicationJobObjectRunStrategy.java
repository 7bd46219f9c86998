package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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
 * Describes composition of actions to be applied for replication JobObject of VMware.
 */
@Component("VmwareReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext){
    if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN){
      throw new FeatureNotSupportedException("unsupported action: " + actionType);
    }

    EventConstants.ACTIVITY replication = EventConstants.ACTIVITY.REPLICATION;
    JobObjectAction selectAndLockTransporters = create(replication, "VmwareSelectAndLockTransporters");
    JobObjectAction replicationDataCopy = create(replication, "VmwareReplicationDataCopy");
    // Listed twice: its second run releases the locks once the data is copied, before the
    // retention policy is applied to the replica.
    SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(replication, "ReplicationLockResources");
    return new GetJobObjectActionsResponse(
      CollectionUtils.arlm(
        replicationLockResources,
        (SupportsMainJoRun) create(replication, "VmwareReplicationEnforcePreconditionsAfterLock"),
        (SupportsMainJoRun) selectAndLockTransporters,
        (SupportsMainJoRun) create(replication, "AllocateBandwidth"),
        (SupportsMainJoRun) replicationDataCopy,
        replicationLockResources,
        (SupportsMainJoRun) create(replication, "ApplySavepointPolicyToTargetObject")
      ),
      CollectionUtils.arl(
        (SupportsPostJoRun) selectAndLockTransporters,
        (SupportsPostJoRun) replicationDataCopy
      )
    );
  }
}
