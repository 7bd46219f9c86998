package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The host of the discovery item cannot be reached over WinRM.
 */
@EventObject(uuid = "A3DD64A141AA6C9AED3DAF342F9DA308", id = "hyperv.discovery.item.cannot.connect", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class HypervCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public HypervCannotConnectAlarm(HypervDiscoveryItem di, Object typeName) {
        setL7Title("hyperv.event.di.update.failed.title", typeName);
        setL7Description("hyperv.event.di.cannot.connect", typeName, di.getHost(), di.getPort());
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
