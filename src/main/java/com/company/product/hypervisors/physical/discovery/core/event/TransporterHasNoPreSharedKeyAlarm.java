package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter installed on the machine has no pre-shared key, so it cannot be used.
 */
@EventObject(uuid = "30E3FD3C3862AA79774C6A3E45B8CB69", id = "physical.discovery.item.transporter.no.pre.shared.key", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
})
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TransporterHasNoPreSharedKeyAlarm(PhysicalDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.transporter.no.pre.shared.key", di.getHost(), transporterHost.getName());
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
