package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The machine has a cluster disk; cluster disks are skipped in backups. Raised once per item.
 */
@EventObject(uuid = "E7CD5D504FE49651D263EB8FD6362751", id = "error326", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class EventError326 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventError326(PhysicalDiscoveryItem di) {
        setL7Title("notification.error326.title", di.getName());
        setL7Description("notification.error326.text", di.getName());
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
