package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The transporter installed on the host serves physical machine backups and cannot be upgraded for Hyper-V.
 */
@EventObject(uuid = "57C1207F96F5A9494843FD2E8827CFB8", id = "hyperv.discovery.item.physical.agent.cannot.be.upgraded", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class HypervPhysicalAgentCannotBeUpgradedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public HypervPhysicalAgentCannotBeUpgradedAlarm(HypervDiscoveryItem di) {
        setL7Title("hyperv.event.di.update.failed.title", di.getName());
        setL7Description("hyperv.event.di.physical.agent.cannot.be.upgraded", di.getHost());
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
