package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter could not be updated, for the given reason. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "D433D3093FC131B3D19C02CBB6D2D826",
        id = "error119",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError119 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError119(TransporterHost transporterHost) {
        this(transporterHost, "");
    }

    public EventError119(TransporterHost transporterHost, String reason) {
        setL7Title("notification.error119.title", transporterHost.getName());
        setL7Description("notification.error119.text", transporterHost.getName(), transporterHost.getHost(), reason);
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
