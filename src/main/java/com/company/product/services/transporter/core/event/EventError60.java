package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter host cannot be reached. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "AE61B0D1F894A4395D6729CDB278777B",
        id = "error60",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError60 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError60(TransporterHost transporterHost) {
        setL7Title("notification.error60.title", transporterHost.getName());
        setL7Description("notification.error60.text", transporterHost.getName(), transporterHost.getHost());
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
