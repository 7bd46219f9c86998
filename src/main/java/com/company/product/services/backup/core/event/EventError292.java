/*
 * Builds the notification for modifying a repository. The title takes the desired name, and the
 * description takes the repository's vid from InventoryTypeService.toVid plus the desired name. As
 * a ParameterAware event it reports the repository id from getLParam and the backup-repository
 * type id from getRParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Event for modifying repository that will be used in catalyst store.
 */
@EventObject(
        uuid = "8A9E9EF27DB5C63Z313DB5CX457C1193",
        id = "error292",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError292 extends AbstractEvent implements ParameterAware {

    // Written only by the constructor, from br.getId().
    private Long lParam;

    // This shared static value is set once at class initialization from the repository resource
    // type, and getRParam returns it for every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError292(BackupRepository br) {
        setL7Title("notification.error292.title", br.getNameDesired());
        setL7Description("notification.error292.text", InventoryTypeService.toVid(br), br.getNameDesired());
        this.lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return EventError292.rParam;
    }

}
