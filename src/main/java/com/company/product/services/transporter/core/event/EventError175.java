package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter is too new for this director. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "A3062E94815A26F598FD662DC68C0333",
        id = "error175",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError175 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError175(TransporterHost transporterHost) {
        setL7Title("notification.error175.title", transporterHost.getName());
        setL7Description("notification.error175.text", transporterHost.getName(), transporterHost.getHost());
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
