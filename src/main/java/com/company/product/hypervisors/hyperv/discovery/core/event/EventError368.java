package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * A node of the cluster cannot be discovered; its VMs are skipped in this refresh.
 */
@EventObject(uuid = "37C2E414B2062303F8C87A5FBBDDE357", id = "error368", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class EventError368 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventError368(HypervDiscoveryItem di, String nodeName, String clusterName) {
        setL7Title("notification.error368.title", clusterName);
        setL7Description("notification.error368.text", nodeName, clusterName);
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
