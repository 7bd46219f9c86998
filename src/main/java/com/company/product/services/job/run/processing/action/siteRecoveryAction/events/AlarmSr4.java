package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.List;

@EventObject(uuid = "C4E1C952EFFE4ACFB47DD3BCAFA64D8A", id = "sr4", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class AlarmSr4 extends AbstractSiteRecoveryMoreLinkEvent {

    public AlarmSr4(Job job, SiteRecoveryAction action, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
        super("sr4", job, action, verdicts);
    }
}
