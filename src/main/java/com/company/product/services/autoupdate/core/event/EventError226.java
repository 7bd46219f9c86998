package com.company.product.services.autoupdate.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm raised when a backup repository was still being created when the product update started
 */
@EventObject(
    uuid = "89534DD7A3D84020B1DD2201AEBD819B",
    id = "error226",
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class EventError226 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError226(BackupRepository backupRepository) {
        setL7Title("notification.error226.title", backupRepository.getName());
        setL7Description("notification.error226.text", InventoryTypeService.toVid(backupRepository), backupRepository.getName());
        this.lParam = backupRepository.getId();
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
