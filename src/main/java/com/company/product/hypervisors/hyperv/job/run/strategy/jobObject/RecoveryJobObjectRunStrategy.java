package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy.RecoveryBackupDataCopy;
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
 * Describes composition of actions to be applied for recovery JobObject of HyperV.
 */
@Component("HypervRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * A run checks and locks the backup, selects the transporters, creates the target paths on the
   * host (through the selected transporter) and recovers the VM.
   */
  @Override
  public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext){
    if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN){
      throw new FeatureNotSupportedException("unsupported action: " + actionType);
    }

    EventConstants.ACTIVITY recovery = EventConstants.ACTIVITY.RECOVER_BACKUP;
    JobObjectAction selectAndLockTransporters = create(recovery, "HypervSelectAndLockTransporters");
    JobObjectAction recoveryBackupDataCopy = create(recovery, RecoveryBackupDataCopy.BEAN_NAME);
    return new GetJobObjectActionsResponse(
      CollectionUtils.arl(
        (SupportsMainJoRun) create(recovery, "RecoveryBackupEnforcePreconditionsBeforeLock"),
        (SupportsMainJoRun) create(recovery, "RecoveryBackupLockResources"),
        (SupportsMainJoRun) create(recovery, "RecoveryBackupEnforcePreconditionsAfterLock"),
        (SupportsMainJoRun) selectAndLockTransporters,
        (SupportsMainJoRun) create(recovery, "AllocateBandwidth"),
        (SupportsMainJoRun) create(recovery, "HypervCreateTargetPaths"),
        (SupportsMainJoRun) recoveryBackupDataCopy
      ),
      CollectionUtils.arl(
        (SupportsPostJoRun) selectAndLockTransporters,
        (SupportsPostJoRun) recoveryBackupDataCopy
      )
    );
  }
}
