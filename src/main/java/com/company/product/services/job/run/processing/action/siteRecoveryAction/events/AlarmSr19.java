package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Raised when the script of a run-script site recovery action fails; the action is named by its position and type.
 */
@EventObject(uuid = "76EA747574044843B8AF1963AA9BA056", id = "sr19", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class AlarmSr19 extends AbstractJobEvent {

    public AlarmSr19(Job job, SiteRecoveryAction action, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        Object actionName = SiteRecoveryActionUtils.getActionNameWithPosition(action);
        setL7Title("notification.sr19.title", actionName, job.getName());
        setL7Description("notification.sr19.text", actionName, job.getName(), reason);
    }
}
