package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Raised when the same backup is found in more than one member of a federated repository.
 */
@EventObject(uuid = "A4E2ECAE024C7032F108FCDA6908B204",
        id = "error365",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError365 extends AbstractRepositoryEvent {

    public EventError365(BackupRepository br, List<BackupObject> duplicatedBackupObjects) {
        setL7Title("notification.error365.title", br.getName());
        setL7Description("notification.error365.text", InventoryTypeService.toVid(br), br.getName(), duplicatedBackupObjects.stream().map(BackupObject::getName).collect(Collectors.joining(", ")));
        lParam = br.getId();
    }
}
