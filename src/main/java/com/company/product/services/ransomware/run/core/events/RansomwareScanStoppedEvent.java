package com.company.product.services.ransomware.run.core.events;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@EventObject(
        id = "rd6",
        uuid = "BF07B04AE20E4DA0B220F55F666F8BBA",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

@Getter
public class RansomwareScanStoppedEvent extends AbstractEvent {

    private String operationUuid;
    private Activity.STATUS status;

    public RansomwareScanStoppedEvent(String operationUuid, String activityName, Activity.STATUS status)
    {
        // Title takes no arguments; activityName is used only in the description.
        setL7Title("services.ransomware.scan.stopped.title");
        setL7Description("services.ransomware.scan.stopped.text", activityName);

        this.operationUuid = operationUuid;
        // Status is stored as passed in; this class never derives it.
        this.status = status;
    }
}
