package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.run.processing.action.jobObject.AbstractApplyReplicationState;
import com.company.product.services.job.run.processing.action.jobObject.SetNormalReplicationState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback: ends the failover state of the failed-over VM (the source of the action object) once
 * the workload runs on the original VM again.
 */
@Component("SiteRecoverySetNormalReplicationState")
@Scope("prototype")
public class SiteRecoverySetNormalReplicationState extends AbstractSiteRecoveryApplyReplicationState {

    @Autowired
    private SetNormalReplicationState setNormalReplicationState;

    @Override
    protected AbstractApplyReplicationState getReplicationStateAction() {
        return setNormalReplicationState;
    }
}
