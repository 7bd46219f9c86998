package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRecoveryJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Describes composition of actions to be applied for flash boot and recovery Jobs of HyperV: the VMs
 * of backups are booted, or recovered, on a Hyper-V host.
 */
@Component("HypervFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractRecoveryJobRunStrategy {

  public FlashBootJobRunStrategy() {
    super(CommonConstants.HvType.HYPERV);
  }

  /**
   * A flash boot creates the isolated network on the target hosts before the steps run.
   */
  @Override
  protected List<JobAction> createTargetActions(EventConstants.ACTIVITY type, boolean flashBoot) {
    return flashBoot ? CollectionUtils.arl(create(type, "HypervCreateIsolatedNetwork")) : CollectionUtils.arl();
  }
}
