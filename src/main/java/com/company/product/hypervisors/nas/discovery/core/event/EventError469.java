/*
 * Builds a persistent event for a NAS discovery item together with a transporter host. The title
 * names the item. The description carries the transporter's vid and name and the item name.
 * getLParam returns the item id, and getRParam returns the NAS_DISCOVERY_ITEM type uuid.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EFF39E3765D0139E3784DC46901", id = "error469", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventError469 extends AbstractEvent implements ParameterAware {
    private Long  lParam;
    // Static and computed once when the class loads, so every instance reports the same type uuid,
    // the one from NasConstants.TYPE.getTypeUuid().
    private static Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

    public EventError469(NasDiscoveryItem di, TransporterHost th){
        setL7Title("notification.error469.title", di.getName());
        // Argument order matters to the message key: transporter vid, transporter name, discovery
        // item name.
        setL7Description("notification.error469.text", InventoryTypeService.toVid(th), th.getName(), di.getName());
        lParam = di.getId();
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
