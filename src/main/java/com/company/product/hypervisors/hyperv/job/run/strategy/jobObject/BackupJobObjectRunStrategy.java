/*
 * Supplies the per-object action sequence for one Hyper-V source object in a backup job, and
 * registers itself as a JobObjectRunStrategy for BACKUP on HYPERV at startup. getJobObjectActions
 * accepts only the RUN action type and builds a main list of named steps running from target
 * repository selection through preconditions, resource and transporter locking, source VM
 * preparation and data copy to savepoint policy, then appends three VM verification steps. Three
 * of the main-run instances are reused in a short post-run list.
 */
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

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Describes composition of actions to be applied for backup JobObject of HyperV.
 */
@Component("HypervBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

  /**
   * Registered after injection with the container's bean for this name; the cast to
   * JobObjectRunStrategy fails at startup if that bean has another type.
   */
  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * The method is synchronized on the bean, so concurrent callers build their action lists one at
   * a time.
   */
  @Override
  public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext){
    // Any action type other than RUN, null included, raises FeatureNotSupportedException before
    // any action is created; for null the message reads unsupported action: null.
    if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN){
      throw new FeatureNotSupportedException("unsupported action: " + actionType);
    }

    EventConstants.ACTIVITY backup = EventConstants.ACTIVITY.BACKUP;
    // The transporter, data-copy and repository actions are kept in locals because they reappear
    // in the post-run list; the lock action is cast to SupportsMainJoRun once and placed in the
    // main list by reference.
    JobObjectAction selectAndLockTransporters = create(backup,
                                                     "HypervSelectAndLockTransporters");
    JobObjectAction backupDataCopy = create(backup, "HypervBackupDataCopy");
    SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(backup, "BackupLockResources");
    JobObjectAction selectTargetRepository = create(backup,
                                                    "SelectTargetBackupRepository");
    // The list from CollectionUtils.arlm must accept add, because three verification actions are
    // appended below; the Exchange and SQL truncation actions are created under their own
    // activities instead of BACKUP.
    List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
      (SupportsMainJoRun) selectTargetRepository,
      (SupportsMainJoRun) create(backup, "BackupEnforcePreconditionsBeforeLock"),
      backupLockResources,
      (SupportsMainJoRun) create(backup, "RefreshJobObjectResources"),
      (SupportsMainJoRun) create(backup, "HypervBackupEnforcePreconditionsAfterLock"),
      (SupportsMainJoRun) create(backup, "HypervSelectDifferentialMode"),
      (SupportsMainJoRun) selectAndLockTransporters,
      (SupportsMainJoRun) create(backup, "AllocateBandwidth"),
      (SupportsMainJoRun) create(backup, "HypervRemoveSourceVmTemporarySnapshots"),
      (SupportsMainJoRun) create(backup, "PrepareSourceVm"),
      (SupportsMainJoRun) create(backup, "PreTruncateExchangeLogs"),
      (SupportsMainJoRun) create(backup, "SelectBackupMode"),
      (SupportsMainJoRun) create(backup, "FileIndexingStartAction"),
      (SupportsMainJoRun) create(backup, "FileSystemStructureAction"),
      (SupportsMainJoRun) backupDataCopy,
      (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
      (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
      (SupportsMainJoRun) create(backup, "FileIndexingFinishAction"),
      (SupportsMainJoRun) create(backup, "ApplySavepointPolicyToTargetObject")
    );
    // The verification actions are appended after the savepoint policy step, so they end the main
    // list in the order resource lock, data copy, verification, each under the VM_VERIFICATION
    // activity.
    EventConstants.ACTIVITY vmVerificationActivity = EventConstants.ACTIVITY.VM_VERIFICATION;
    runActions.add((SupportsMainJoRun) create(vmVerificationActivity, "HypervLockVmVerificationResources"));
    runActions.add((SupportsMainJoRun) create(vmVerificationActivity, "HypervVmVerificationDataCopy"));
    runActions.add((SupportsMainJoRun) create(vmVerificationActivity, "HypervBackupVmVerification"));
    // The post-run list holds the same transporter, repository and data-copy instances used in the
    // main run, transporters first, so any state they gathered during the run is available when
    // the post run reaches them.
    return new GetJobObjectActionsResponse(runActions,
                                           CollectionUtils.arl(
                                             (SupportsPostJoRun) selectAndLockTransporters,
                                             (SupportsPostJoRun) selectTargetRepository,
                                             (SupportsPostJoRun) backupDataCopy
                                              )
      );
  }
}
