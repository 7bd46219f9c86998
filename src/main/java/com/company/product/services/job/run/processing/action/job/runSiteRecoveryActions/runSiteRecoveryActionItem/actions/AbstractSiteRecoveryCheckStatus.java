package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryVmInFailoverStateAlarm;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryVmInNormalStateAlarm;
import com.company.product.services.job.run.processing.service.siteRecovery.SelectedRecoveryPointNotifier;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the first item action of a failover or failback: it checks that the VM is in the
 * replication state the action starts from, and raises an alarm when it is not.
 */
public abstract class AbstractSiteRecoveryCheckStatus extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private SelectedRecoveryPointNotifier selectedRecoveryPointNotifier;

    /**
     * Raised when a failback finds the VM not failed over.
     */
    protected void vmInNormalState(Job job, String vmVid, JobTypeDescriptor descriptor) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryVmInNormalStateAlarm(job, vmVid, descriptor));
    }

    /**
     * Raised when a failover finds the VM already failed over.
     */
    protected void vmInFailoverState(Job job, String vmVid, JobTypeDescriptor descriptor) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryVmInFailoverStateAlarm(job, vmVid, descriptor));
    }

    /**
     * Tells the user when the recovery point selected for the item is not there.
     */
    protected void notifySelectedRecoveryPointUnavailable(RunSiteRecoveryActionItemRequest request) {
        selectedRecoveryPointNotifier.notifyIfSelectedRecoveryPointUnavailable(request.getJobRunContext(), request.getSiteRecoveryObject());
    }
}
