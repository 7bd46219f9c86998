package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.AccessLevel;
import lombok.Getter;

@EventObject(
        id = "rd8",
        uuid = "B723899F95DD4EE7961FA83CBF52116B",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class RansomwareScanTaskRejectedEvent extends AbstractEvent implements ParameterAware {

    @Getter(AccessLevel.NONE)
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();
    @Getter
    private Long lParam;

    public RansomwareScanTaskRejectedEvent(Long activityId, String activityName)
    {
        // activityName is used only in the title; the description takes no arguments.
        setL7Title("services.ransomware.scan.task.rejected.title", activityName);
        setL7Description("services.ransomware.scan.task.rejected.text");

        this.lParam = activityId;
    }

    public Long getRParam() {
        return rParam;
    }
}
