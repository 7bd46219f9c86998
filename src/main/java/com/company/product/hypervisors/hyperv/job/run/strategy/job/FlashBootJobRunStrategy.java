package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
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
 * Describes composition of actions to be applied for flash boot Job of HyperV: the VMs of backups
 * are booted on a Hyper-V host.
 */
@Component("HypervFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
  }

  /**
   * The actions of a recovery job, with the isolated network created on the target hosts before the
   * steps run; the state of the run (boot, or discard of the VMs booted before) is declared first.
   * Actions held in variables run in both lists on the same instance.
   */
  @Override
  public GetJobActionsResponse getJobActions(JobRunContext jobRunContext){

    EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.FLASH_BOOT;
    JobAction lockJob = create(activity, "LockJob");
    JobAction manageJobTransporterLoad = create(activity, "ManageJobTransporterLoad");
    JobAction refreshStorageInfo = create(activity, "RefreshStorageInfo");
    JobAction declareJobState = create(activity, "DeclareJobState");
    JobAction runLocalExecutable = create(activity, "RunLocalExecutable");
    JobAction refreshJobVirtualInfrastructure = create(activity, "RefreshJobVirtualInfrastructure");
    ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

    return new GetJobActionsResponse(
      CollectionUtils.arl(
        (SupportsMainRun) lockJob,
        (SupportsMainRun) create(activity, "DeclareFlashBootJobState"),
        (SupportsMainRun) create(activity, "CreateExecutionSteps"),
        (SupportsMainRun) refreshStorageInfo,
        (SupportsMainRun) declareJobState,
        (SupportsMainRun) runLocalExecutable,
        (SupportsMainRun) create(activity, "ScanBackupDataBeforeRecovery"),
        (SupportsMainRun) manageJobTransporterLoad,
        (SupportsMainRun) refreshJobVirtualInfrastructure,
        (SupportsMainRun) create(activity, "RefreshInaccessibleTransporter"),
        (SupportsMainRun) create(activity, "HypervCreateIsolatedNetwork"),
        (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),
        (SupportsMainRun) create(activity, "RunExecutionSteps")
      ),
      CollectionUtils.arl(
        (SupportsPostRun) create(activity, "ApplyJobEditChanges"),
        (SupportsPostRun) manageJobTransporterLoad,
        (SupportsPostRun) runLocalExecutable,
        (SupportsPostRun) refreshStorageInfo,
        (SupportsPostRun) declareJobState,
        (SupportsPostRun) create(activity, "SendJobReport"),
        (SupportsPostRun) lockJob,
        (SupportsPostRun) create(activity, "ApplySaveSlot")
      )
    );
  }
}
