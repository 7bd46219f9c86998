/*
 * Builds the notification for deleting a repository that is used in a store. The description names
 * the desired store name, the repository's vid and the desired repository name. Like the other
 * ParameterAware events here, it returns the repository id as the left parameter and the
 * repository type id as the right one.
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
 * Event for deleting repository which is used in catalyst store.
 */
@EventObject(
        uuid = "8A9E7EF27DB5C3XZ303KB1CX457C1192",
        id = "error293",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError293 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError293(BackupRepository br) {
        setL7Title("notification.error293.title", br.getNameDesired());
        // The title names only the repository, and the store appears only in this description.
        setL7Description("notification.error293.text", br.getCatalystStoreNameDesired(), InventoryTypeService.toVid(br), br.getNameDesired());
        this.lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return EventError293.rParam;
    }

}
