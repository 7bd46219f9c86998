package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "A63388B51B0F4B2CBC207FFD2CC721FE",
        id = "discovery.transporter.cannot.be.used",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class TransporterCannotBeUsedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // di must not be null. Its id becomes the left parameter and its type the right one.
    public TransporterCannotBeUsedAlarm(DiscoveryItem di, String host, TransporterHost transporterHost) {
        setL7Title("discovery.event.transporter.cannot.be.used.title", di.getName());
        setL7Description("discovery.event.transporter.cannot.be.used.text", host,
                transporterHost == null ? null : transporterHost.getName());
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
