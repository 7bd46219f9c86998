package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a discovery item runs a hypervisor version supported only in compatibility mode, and
 * the user has to confirm before the item is used. Tied to the item through the left and right
 * parameters (item id and type uuid).
 */
@EventObject(
        uuid = "3A7C5E9B1D2F4A6C8E0B2D4F6A8C0E1B",
        id = "discovery.item.compatibility.mode.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class CompatibilityModeConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // di must not be null.
    public CompatibilityModeConfirmToProceedAlarm(DiscoveryItem di, String supportedVersion) {
        setL7Title("event.di.update.compatibility.mode.confirm.to.proceed.title", di.getName());
        setL7Description("event.di.update.compatibility.mode.confirm.to.proceed.text", di.getName(), supportedVersion);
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
