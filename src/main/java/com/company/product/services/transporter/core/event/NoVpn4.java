package com.company.product.services.transporter.core.event;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The direct connect transporter is disconnected from the director, named with the product name
 * of the branding. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "5B0E6C3D1A2F4B7C9D8E0F1A2B3C4D5E",
        id = "novpn4",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class NoVpn4 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public NoVpn4(TransporterHost transporterHost, BrandingResolver brandingResolver) {
        setL7Title("notification.novpn4.title", transporterHost.getName());
        setL7Description("notification.novpn4.text", transporterHost.getName(), transporterHost.getHost(),
                brandingResolver.getProductName());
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
