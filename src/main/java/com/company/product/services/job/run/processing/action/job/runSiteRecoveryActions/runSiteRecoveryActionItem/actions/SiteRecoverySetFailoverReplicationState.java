package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.run.processing.action.jobObject.AbstractApplyReplicationState;
import com.company.product.services.job.run.processing.action.jobObject.ApplyFailoverReplicationStateToTargetObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover: marks the VM that the failover leaves running (the target of the action object) as
 * failed over.
 */
@Component("SiteRecoverySetFailoverReplicationState")
@Scope("prototype")
public class SiteRecoverySetFailoverReplicationState extends AbstractSiteRecoveryApplyReplicationState {

    @Autowired
    private ApplyFailoverReplicationStateToTargetObject applyFailoverReplicationState;

    @Override
    protected AbstractApplyReplicationState getReplicationStateAction() {
        return applyFailoverReplicationState;
    }
}
