package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.AccessLevel;
import lombok.Getter;

@EventObject(
        id = "infected2",
        uuid = "407B13E3891044818852D8558CDE1D3C",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

@Getter
public class RansomwareScanRunInfectedEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {

    @Getter(AccessLevel.NONE)
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

    private String[] relatedVids;
    private Long lParam;

    public RansomwareScanRunInfectedEvent(String sourceName, String sourceType, String sourceRepositoryVid, Long activityId, String savepointVid)
    {
        setL7Title("services.ransomware.scan.infected.title", sourceName, sourceType);
        setL7Description("services.ransomware.scan.infected.text", sourceName, sourceType);
        this.lParam = activityId;
        // Order is repository first, then savepoint. Neither id is checked for null.
        setRelatedVids(sourceRepositoryVid, savepointVid);
    }

    // Returns the shared static activity type, paired with lParam.
    public Long getRParam()
    {
        return rParam;
    }

    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }

}
