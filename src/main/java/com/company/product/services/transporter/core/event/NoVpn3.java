package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The secure connection to the transporter could not be established, for the given reason. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "5CAE765A9C0F98E9BE504A4FDD3B3D72",
        id = "novpn3",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class NoVpn3 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public NoVpn3(TransporterHost transporterHost, String reason) {
        setL7Title("notification.novpn3.title", transporterHost.getName());
        setL7Description("notification.novpn3.text", transporterHost.getName(), transporterHost.getHost(), reason);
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
