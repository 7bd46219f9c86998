package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The journal service on the transporter is outdated. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "4683BEDEF5A2268814DAC43A5C371594",
        id = "rtr37",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtr37 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventRtr37(TransporterHost transporterHost) {
        setL7Title("notification.rtr37.title", transporterHost.getName());
        setL7Description("notification.rtr37.text", transporterHost.getName(), transporterHost.getHost());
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
