package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when the certificate of an object storage endpoint has expired.
 */
@EventObject(uuid = "0A0520384D34948044B6F4CC73C21200",
        id = "error343",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError343 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError343(Identifiable item) {
        setL7Title("notification.error343.title", item.getName());
        setL7Description("notification.error343.text", InventoryTypeService.toVid(item), item.getName());
        lParam = item.getId();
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
