/*
 * Builds a platform event reporting that a ransomware scan found no clean point for a source. The
 * constructor sets a localized title and description, stores the operation uuid, status and
 * activity id, and links the source repository vid as the related entity, all exposed through
 * getters for the ParameterAware and RelatedEntityAware interfaces.
 */
package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@EventObject(uuid = "7EEC5F6D799A4F6DA3A836E8501DA706", id = "rd3", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
@Getter
public class RansomwareScanCleanPointNotFoundEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {
    private String[] relatedVids;
    private Long lParam;
    // Static and shared by every instance: the activity resource type uuid, paired through
    // getRParam with lParam, which holds the activity id.
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

    private String operationUuid;
    private Activity.STATUS status;

    public RansomwareScanCleanPointNotFoundEvent(String operationUuid, String sourceName, String sourceRepositoryVid, Long activityId, Activity.STATUS status, int secondsSpent) {
        setL7Title("services.ransomware.scan.clean.point.not.found.title", sourceName);

        // prettySeconds turns secondsSpent into a readable duration before it becomes a
        // description argument.
        setL7Description("services.ransomware.scan.clean.point.not.found.text", sourceName, com.company.product.utils.RenderingUtils.prettySeconds(secondsSpent));

        this.operationUuid = operationUuid;
        this.status = status;
        this.lParam = activityId;

        // Goes through the varargs setter, so relatedVids becomes a one-element array holding the
        // repository vid.
        this.setRelatedVids(sourceRepositoryVid);
    }

    // Written by hand because Lombok's class-level @Getter skips static fields.
    public Long getRParam() {
        return rParam;
    }

    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }
}
