package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The VM agent cannot be reached or trusted; the reason is given. lParam holds the transporter id and
 * rParam its type uuid.
 */
@EventObject(
        uuid = "6C4D084955BF48BBB4E12D1B8594245B",
        id = "errorPvma1",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventErrorPvma1 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    public EventErrorPvma1(TransporterHost transporterHost, String reason) {
        setL7Title("notification.errorPvma1.title", transporterHost.getName());
        setL7Description("notification.errorPvma1.text", transporterHost.getName(), transporterHost.getHost(), reason);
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
