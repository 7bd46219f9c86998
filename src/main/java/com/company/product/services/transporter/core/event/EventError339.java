package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter does not support a feature it is used for. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "5AA5A964CD3F1848E00872F3FAA072E6",
        id = "error339",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError339 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError339(TransporterHost transporterHost, String reason) {
        setL7Title("notification.error339.title", transporterHost.getName());
        setL7Description("notification.error339.text", transporterHost.getName(), transporterHost.getHost(), reason);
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
