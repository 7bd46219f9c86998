package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.List;

@EventObject(uuid = "8C75161096E046448668EEE9BA5F3D76", id = "sr10", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class AlarmSr10 extends AbstractSiteRecoveryMoreLinkEvent {

    public AlarmSr10(Job job, SiteRecoveryAction action, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
        super("sr10", job, action, verdicts);
    }
}
