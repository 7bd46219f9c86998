package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter installed on the machine is inaccessible.
 */
@EventObject(uuid = "503B9EF3CE652AA1F703D55CF0844C56", id = "error386", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class EventError386 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventError386(PhysicalDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("notification.error386.title", di.getName());
        setL7Description("notification.error386.text", di.getName(), transporterHost.getName());
        this.lParam = di.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
