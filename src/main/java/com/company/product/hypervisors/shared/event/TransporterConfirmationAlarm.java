package com.company.product.hypervisors.shared.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "91EB2EBF42AA49CC8D46E3229AE3CB8D",
        id = "discovery.transporter.confirmation",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class TransporterConfirmationAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TransporterConfirmationAlarm(DiscoveryItem di, CommonConstants.CONFIRM_REASON confirmReason) {
        this(di, confirmReason, 1);
    }

    // di must not be null. Its id becomes the left parameter and its type the right one.
    public TransporterConfirmationAlarm(DiscoveryItem di, CommonConstants.CONFIRM_REASON confirmReason, int hostCount) {
        setL7Title("discovery.event.transporter.confirmation.title", di.getName());
        setL7Description("discovery.event.transporter.confirmation." + confirmReason.name().toLowerCase() + ".text",
                di.getName(), hostCount);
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
