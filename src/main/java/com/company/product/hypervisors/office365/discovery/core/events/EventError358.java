package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised on the Office 365 discovery item when its refresh fails for this reason.
 */
@EventObject(
        uuid = "465FCAF726753D7F80209D2C01E27873",
        id = "error358",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError358 extends AbstractEvent implements ParameterAware {

    private static final Long R_PARAM = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    private final Long lParam;

    public EventError358(Office365DiscoveryItem di) {
        setL7Title("notification.error358.title", di.getName());
        setL7Description("notification.error358.text", di.getName(), di.getTenantId());
        lParam = di.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
