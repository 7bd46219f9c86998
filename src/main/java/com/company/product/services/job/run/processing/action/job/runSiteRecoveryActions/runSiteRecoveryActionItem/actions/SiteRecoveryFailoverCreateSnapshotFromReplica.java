package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover: takes a protective snapshot of the replica VM before it is recovered.
 */
@Component("SiteRecoveryFailoverCreateSnapshotFromReplica")
@Scope("prototype")
public class SiteRecoveryFailoverCreateSnapshotFromReplica extends AbstractSiteRecoveryProtectiveSnapshot {

    @Override
    protected String getProtectedVmVid(SourceObject actionObject) {
        return actionObject.getSourceVid();
    }
}
