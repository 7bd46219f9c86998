/*
 * Adds job context to AbstractEvent. The job info and related vids are plain stored state. The
 * protected helpers build I18nKey objects that name the parent of an event source, which is either
 * a site recovery action or a job. Both toString variants put the job info in front of the title,
 * description and transient flag.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

public abstract class AbstractJobEvent extends AbstractEvent implements JobAware, RelatedEntityAware {

    private EventJobInfo jobInfo;
    private String[] relatedVids;

    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(EventJobInfo info) {
        this.jobInfo = info;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... relatedVids) {
        // The varargs array is stored as given, so a caller passing an existing array shares it
        // with this event.
        this.relatedVids = relatedVids;
    }

    protected Object getSourceParentDescription(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        if (siteRecoveryAction != null) {
            // The zero-based position is shifted by one, so an action at position 0 is passed to
            // the key as 1.
            int actionPosition = siteRecoveryAction.getPosition() + 1;
            I18nKey actionName = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);
            return I18nKeyUtils.i18nKey("notification.source.parent.description.action", actionPosition, actionName);
        } else {
            // Without an action, the job is dereferenced for its name, so job must not be null on
            // this path.
            return I18nKeyUtils.i18nKey("notification.source.parent.description.job", InventoryTypeService.toVid(job), job.getName());
        }
    }

    protected Object getSourceParentTypeName(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        // An action takes precedence over the job. When there is no action, the job type key is
        // returned whether or not job is null.
        if (siteRecoveryAction != null) {
            return I18nKeyUtils.i18nKey("notification.source.parent.type.action");
        } else if (job != null) {
            return I18nKeyUtils.i18nKey("notification.source.parent.type.job");
        } else {
            return I18nKeyUtils.i18nKey("notification.source.parent.type.job");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "jobInfo='" + jobInfo + '\'' +
                ", title='" + getTitle() + '\'' +
                ", description='" + getDescription() + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }

    public String toEnglishString() {
        return this.getClass().getSimpleName() + "{" +
                "jobInfo='" + jobInfo + '\'' +
                ", title='" + getEnglishTitle() + '\'' +
                ", description='" + getEnglishDescription() + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }

}
