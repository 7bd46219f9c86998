package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import org.joda.time.DateTime;

/**
 * The certificate of the transporter expired at the given date. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "3DBAB61D7C85E3ED168D77C8CCD49360",
        id = "error88",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError88 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventError88(TransporterHost transporterHost, DateTime date) {
        setL7Title("notification.error88.title", transporterHost.getName());
        setL7Description("notification.error88.text", transporterHost.getName(), transporterHost.getHost(), date);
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
