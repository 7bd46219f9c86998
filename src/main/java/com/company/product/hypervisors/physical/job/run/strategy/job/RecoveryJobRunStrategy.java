package com.company.product.hypervisors.physical.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.job.DetectTransporterAvailability;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRecoveryJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Describes composition of actions to be applied for recovery and flash boot jobs of physical
 * machines: the machines of backups are recovered to, or booted as, VMs on a VMware host (or, once
 * booted, discarded by the next run). Both take the same job actions, under their own activity.
 */
@Component("PhysicalRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractRecoveryJobRunStrategy {

    public RecoveryJobRunStrategy() {
        super(CommonConstants.HvType.PHYSICAL);
    }

    /**
     * The transporters are detected for the VMware targets before the steps run.
     */
    @Override
    protected List<JobAction> createTargetActions(EventConstants.ACTIVITY type, boolean flashBoot) {
        return CollectionUtils.arl(create(type, DetectTransporterAvailability.BEAN_NAME));
    }
}
