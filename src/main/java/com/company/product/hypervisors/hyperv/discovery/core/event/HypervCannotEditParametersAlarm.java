package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * New settings of the discovery item lead to another host; the old settings are kept.
 */
@EventObject(uuid = "A931C2892792B1FA8C8E43C79804FC55", id = "hyperv.discovery.item.cannot.edit", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class HypervCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public HypervCannotEditParametersAlarm(HypervDiscoveryItem di, Object typeName) {
        setL7Title("hyperv.event.di.update.failed.title", typeName);
        setL7Description("hyperv.event.di.cannot.edit", typeName, di.getHost());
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
