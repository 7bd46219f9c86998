/*
 * Builds an info-only event for a job entering a group. It names the job and its new group, and
 * treats a missing group as the root group.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90509E78D1249B0178D1249B220000",
        id = "job.moved.to.group",
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobMovedToGroupEvent extends AbstractJobEvent {
    /**
     * Only newGroup is marked nullable; job is dereferenced without a check and must be non-null.
     */
    public JobMovedToGroupEvent(Job job, @N Group newGroup) {
        // A null newGroup yields the common.root.group i18n key instead of a name, keeping the
        // description's argument count fixed.
        Object newGroupName = newGroup == null ? I18nKeyUtils.i18nKey("common.root.group") : newGroup.getName();
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.to.group.title");
        setL7Description("event.job.moved.to.group.text", job.getName(), newGroupName);
    }
}
