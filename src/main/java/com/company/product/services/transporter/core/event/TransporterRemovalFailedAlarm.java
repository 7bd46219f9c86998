package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter could not be removed, for the given reason. lParam holds the transporter id and rParam its type uuid.
 */
@EventObject(
        uuid = "0E371B7D3B013BA88B33542B876E0189",
        id = "transporter.removal.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterRemovalFailedAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public TransporterRemovalFailedAlarm(TransporterHost transporterHost, String reason) {
        setL7Title("notification.transporter.removal.failed.title", transporterHost.getName());
        setL7Description("notification.transporter.removal.failed.text", transporterHost.getName(), transporterHost.getHost(), reason);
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
