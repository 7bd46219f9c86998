package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "9465B9CE0D0D404E86751636A591259A", id = "rtrn5", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtrn5 extends AbstractEvent {

    public EventRtrn5(TransporterHost transporterHost) {
        setL7Title("notification.rtrn5.title", toVid(transporterHost), transporterHost.getName());
        setL7Description("notification.rtrn5.text", toVid(transporterHost), transporterHost.getName());
    }
}
