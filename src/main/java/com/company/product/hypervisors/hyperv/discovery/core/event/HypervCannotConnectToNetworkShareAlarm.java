package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The administrative share of the host cannot be reached.
 */
@EventObject(uuid = "CE96EE1FA62494F41EE5EAD761128410", id = "hyperv.discovery.item.cannot.connect.share", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class HypervCannotConnectToNetworkShareAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public HypervCannotConnectToNetworkShareAlarm(HypervDiscoveryItem di, Object typeName, String sharePath) {
        setL7Title("hyperv.event.di.update.failed.title", typeName);
        setL7Description("hyperv.event.di.cannot.connect.share", typeName, di.getHost(), sharePath);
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
