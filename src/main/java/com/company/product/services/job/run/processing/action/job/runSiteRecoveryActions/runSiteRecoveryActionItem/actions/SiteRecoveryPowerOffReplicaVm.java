package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback: powers off the failed-over VM (the source of the action object) before the last copy
 * pass, so that no change made on it is lost.
 */
@Component("SiteRecoveryPowerOffReplicaVm")
@Scope("prototype")
public class SiteRecoveryPowerOffReplicaVm extends AbstractSiteRecoveryPowerOffVm {

    @Override
    protected String getVmVid(SourceObject actionObject) {
        return actionObject.getSourceVid();
    }
}
