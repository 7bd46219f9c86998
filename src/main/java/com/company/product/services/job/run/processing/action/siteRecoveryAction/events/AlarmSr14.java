package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.List;

@EventObject(uuid = "46A96CDBDFD0410AB50B7BDFD0AF9622", id = "sr14", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class AlarmSr14 extends AbstractSiteRecoveryMoreLinkEvent {

    public AlarmSr14(Job job, SiteRecoveryAction action, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
        super("sr14", job, action, verdicts);
    }
}
