package com.company.product.services.autoupdate.core.event;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm raised when a transporter can't be updated automatically
 */
@EventObject(
    uuid = "6D5D7EFB388A4B6A9911936ECB881C54",
    id = "error240",
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class EventError240 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventError240(TransporterHost transporterHost) {
        setL7Title("notification.error240.title", transporterHost.getName());
        setL7Description("notification.error240.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName());
        this.lParam = transporterHost.getId();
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
