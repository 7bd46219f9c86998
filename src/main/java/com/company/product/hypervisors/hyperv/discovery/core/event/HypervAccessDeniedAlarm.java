package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The account of the discovery item has no rights on the host.
 */
@EventObject(uuid = "FE279EC1D22580EAD25BB0A1BD24DA6C", id = "hyperv.discovery.item.access.denied", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class HypervAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public HypervAccessDeniedAlarm(HypervDiscoveryItem di, Object typeName) {
        setL7Title("hyperv.event.di.update.failed.title", typeName);
        setL7Description("hyperv.event.di.access.denied", typeName, di.getHost());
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
