package com.company.product.services.job.run.processing.action.siteRecovery;

/**
 * Selects and locks the transporters of one object in the failover items of a site recovery
 * action; the post run unlocks them. The step is the same as the one of the failback items.
 */
public abstract class AbstractSelectAndLockTransporters
        extends com.company.product.services.job.run.processing.action.siteRecovery.actionObject.AbstractSelectAndLockTransporters {
}
