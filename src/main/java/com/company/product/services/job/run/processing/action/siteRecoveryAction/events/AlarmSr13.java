package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.List;

@EventObject(uuid = "98F14558600643F2BD0E13EA43F4C78D", id = "sr13", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class AlarmSr13 extends AbstractSiteRecoveryMoreLinkEvent {

    public AlarmSr13(Job job, SiteRecoveryAction action, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
        super("sr13", job, action, verdicts);
    }
}
