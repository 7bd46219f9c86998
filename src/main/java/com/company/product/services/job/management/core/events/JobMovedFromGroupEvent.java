/*
 * Builds an info-only event for a job leaving a group. It names the job and the group it left, and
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

@EventObject(uuid = "2C90509E78D1249B0178D12603CB0001",
        id = "job.moved.from.group",
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobMovedFromGroupEvent extends AbstractJobEvent {
    /**
     * Only oldGroup is marked nullable; job is dereferenced without a check and must be non-null.
     */
    public JobMovedFromGroupEvent(Job job, @N Group oldGroup) {
        // A null oldGroup yields the common.root.group i18n key in place of a group name, so the
        // description still has its second argument.
        Object oldGroupName = oldGroup == null ? I18nKeyUtils.i18nKey("common.root.group") : oldGroup.getName();
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.from.group.title");
        setL7Description("event.job.moved.from.group.text", job.getName(), oldGroupName);
    }
}
