package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter cannot be edited into a direct connect proxy: it does not support direct connect. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "AD0074A42AA4F2835B6210B0269D19BE",
        id = "novpn52",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventNovpn52 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventNovpn52(TransporterHost transporterHost) {
        setL7Title("notification.novpn52.title", transporterHost.getName());
        setL7Description("notification.novpn52.text", transporterHost.getName(), transporterHost.getHost());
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
