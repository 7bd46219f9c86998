/*
 * Ties the event to a job instead of setting lParam. The constructor titles it with the job name,
 * describes the job, the action and the repository, and records job info and related vids through
 * its own setters. The JobAware and RelatedEntityAware setters store their values in fields here,
 * and the matching getters return them unchanged.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event raised for a job run against a repository.
 */
@EventObject(uuid = "8A9E9EF342E76C170142E8CCA2640002",
        id = "error95",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError95 extends AbstractRepositoryEvent implements JobAware, RelatedEntityAware {

    private EventJobInfo jobInfo;
    private String[] relatedVids;

    // br can be any Identifiable. Its vid is computed twice, once for the description and once for
    // the related vids, and lParam is left untouched.
    public EventError95(Identifiable br, Job job, BackupService.REPO_ACTION action) {
        String actionText = getDescription(action);
        setL7Title("notification.error95.title", job.getName());
        setL7Description("notification.error95.text", job.getName(), I18nKeyUtils.i18nKey(actionText), InventoryTypeService.toVid(br), br.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(br));
    }

    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void setJobInfo(EventJobInfo info) {
        jobInfo = info;
    }

    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(final String... relatedVids) {
        this.relatedVids = relatedVids;
    }
}
