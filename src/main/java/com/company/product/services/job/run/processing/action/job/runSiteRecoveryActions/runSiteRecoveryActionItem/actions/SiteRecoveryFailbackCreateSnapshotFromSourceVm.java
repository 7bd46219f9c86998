package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback: takes a protective snapshot of the failback target VM (the original source VM) before
 * the replica's data is copied onto it.
 */
@Component("SiteRecoveryFailbackCreateSnapshotFromSourceVm")
@Scope("prototype")
public class SiteRecoveryFailbackCreateSnapshotFromSourceVm extends AbstractSiteRecoveryProtectiveSnapshot {

    @Override
    protected String getProtectedVmVid(SourceObject actionObject) {
        return actionObject.getTargetVid();
    }
}
