/*
 * Creates a persisted job event that reports no transporters exist for a job. Its title is filled
 * with a description of the job's source parent, built from the job and a site recovery action.
 * The description is a fixed localized text, and the event is linked to the job only by the job's
 * id.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
        uuid = "D7EC1E77A34B4525A54F1D5A57F40762",
        id = "joex21",
        isTransient = false,
        supportedSeverities = {
            PlatformEventConstants.SEVERITY.DEBUG,
            PlatformEventConstants.SEVERITY.ERROR,
            PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.WARNING
        })
public class NoTransportersExistAlarm extends AbstractJobEvent {

    public NoTransportersExistAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        // The parent description is computed first because it is the single argument substituted
        // into the title's message key.
        Object sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setL7Title("notification.joex21.title", sourceParentDescription);
        setL7Description("notification.joex21.text");
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
