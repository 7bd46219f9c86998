package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The direct connect transporter is not connected, for the given reason. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "1B065B415FDBFBF86DD1CA93AAC76FD9",
        id = "novpn6",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class NoVpn6 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public NoVpn6(TransporterHost transporterHost, String reason) {
        setL7Title("notification.novpn6.title", transporterHost.getName());
        setL7Description("notification.novpn6.text", transporterHost.getName(), transporterHost.getHost(), reason);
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
