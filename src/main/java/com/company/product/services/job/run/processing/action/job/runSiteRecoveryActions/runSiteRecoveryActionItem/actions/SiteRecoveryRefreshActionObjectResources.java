package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the VMs of the action object: the replica or failed-over VM it starts from, and the VM
 * it fails over or back to when there is one.
 */
@Component("SiteRecoveryRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryRefreshActionObjectResources extends AbstractSiteRecoveryRefreshResources {

    @Override
    protected SourceObject getRefreshedObject(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryObject();
    }
}
