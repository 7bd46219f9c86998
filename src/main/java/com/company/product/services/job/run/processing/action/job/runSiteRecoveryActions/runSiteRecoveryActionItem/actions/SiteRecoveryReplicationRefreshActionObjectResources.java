package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Test or planned failover: refreshes the VMs of the replication job object, the source VM that is
 * replicated once more and its replica.
 */
@Component("SiteRecoveryReplicationRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryReplicationRefreshActionObjectResources extends AbstractSiteRecoveryRefreshResources {

    @Override
    protected SourceObject getRefreshedObject(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getReplicationJobObject();
    }
}
