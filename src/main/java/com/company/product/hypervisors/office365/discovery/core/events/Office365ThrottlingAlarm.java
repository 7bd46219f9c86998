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
        uuid = "8835C3EA462131E5A270EF54FBEEC398",
        id = "office365.discovery.item.throttling",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class Office365ThrottlingAlarm extends AbstractEvent implements ParameterAware {

    private static final Long R_PARAM = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    private final Long lParam;

    public Office365ThrottlingAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.throttling.title", di.getName());
        setL7Description("office365.event.di.throttling.text", di.getName(), di.getTenantId());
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
