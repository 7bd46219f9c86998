package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The journal service on the transporter is not running. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "A0CD209BC5C6E2B500FBFB50E7C5CDA7",
        id = "rtr38",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtr38 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventRtr38(TransporterHost transporterHost) {
        setL7Title("notification.rtr38.title", transporterHost.getName());
        setL7Description("notification.rtr38.text", transporterHost.getName(), transporterHost.getHost());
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
