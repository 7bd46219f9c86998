package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback: powers off the original VM (the target of the action object) before the failback
 * overwrites it.
 */
@Component("SiteRecoveryFailbackPowerOffSourceVm")
@Scope("prototype")
public class SiteRecoveryFailbackPowerOffSourceVm extends SiteRecoveryPowerOffSourceVm {

    @Override
    protected boolean isFailover() {
        return false;
    }
}
