package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRecoveryJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Defines the action sequence for Proxmox recoveries of VMs from backups and flash boots (the VMs of
 * backups booted on a Proxmox node, or, once booted, discarded by the next run).
 */
@Component("ProxmoxRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractRecoveryJobRunStrategy {

    public RecoveryJobRunStrategy() {
        super(CommonConstants.HvType.PROXMOX);
    }

    /**
     * A recovery refreshes the pools that the VMs are recovered into with the job's infrastructure.
     */
    @Override
    protected List<JobAction> createInfrastructureActions(EventConstants.ACTIVITY type, boolean flashBoot) {
        return flashBoot ? CollectionUtils.arl() : CollectionUtils.arl(create(type, "RefreshPoolInfo"));
    }
}
