package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "7BD4DDE96CCE47288DC702EABA2A6880", id = "rtrn6", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtrn6 extends AbstractEvent {

    public EventRtrn6(TransporterHost transporterHost) {
        setL7Title("notification.rtrn6.title", toVid(transporterHost), transporterHost.getName());
        setL7Description("notification.rtrn6.text", toVid(transporterHost), transporterHost.getName());
    }
}
