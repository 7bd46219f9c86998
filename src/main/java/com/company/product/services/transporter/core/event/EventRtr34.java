package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The journal service on the transporter cannot be reached. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "804F952937227B596E815FCBAB0771A6",
        id = "rtr34",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtr34 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventRtr34(TransporterHost transporterHost) {
        setL7Title("notification.rtr34.title", transporterHost.getName());
        setL7Description("notification.rtr34.text", transporterHost.getName(), transporterHost.getHost());
        lParam = transporterHost.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(transporterHost).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
