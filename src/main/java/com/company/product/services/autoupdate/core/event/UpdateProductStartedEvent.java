package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * This event is sent when the product update starts: the product stops its activities and its scheduled tasks
 */
@EventObject(
    uuid = "37E7BE0A3DEC44EB91DA01DACD64D92F",
    id = "autoupdate.update.product.started",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class UpdateProductStartedEvent extends AbstractEvent {

    /**
     * @param initiator who started the update: a user, or the schedule
     * @param user      the logged user, null when none
     */
    public UpdateProductStartedEvent(AbstractRequest.INITIATOR initiator, User user) {
        setL7Title("autoupdate.event.update.product.started.title");
        setL7Description("autoupdate.event.update.product.started.text", String.valueOf(initiator), user != null ? user.getName() : "");
    }
}
