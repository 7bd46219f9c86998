package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.PowerOffSourceVm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover: powers off the original VM, the replication source of the replica that the action
 * object fails over, so that the failed-over VM replaces it.
 */
@Component("SiteRecoveryPowerOffSourceVm")
@Scope("prototype")
public class SiteRecoveryPowerOffSourceVm extends AbstractSiteRecoveryPowerOffVm {

    @Autowired
    private PowerOffSourceVm powerOffSourceVm;

    @Override
    protected String getVmVid(SourceObject actionObject) {
        return powerOffSourceVm.getSourceVmVid(isFailover(), actionObject);
    }

    /**
     * A failback powers off the target of the action object instead.
     */
    protected boolean isFailover() {
        return true;
    }
}
