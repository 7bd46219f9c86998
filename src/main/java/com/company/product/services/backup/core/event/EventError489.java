/*
 * Builds a repository notification from the desired name, the vid and the desired path, with the
 * name in the title and all three in the description. As a ParameterAware event it exposes the
 * repository id through getLParam and the static repository type id through getRParam.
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
 * Event for a repository and its desired path.
 */
@EventObject(
        uuid = "2E2179A4A98241BB898F565ED2107E50",
        id = "error489",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError489 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // It is static, so it is set once at class initialization and shared by all instances.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError489(BackupRepository br) {
        // The name is read once and reused for the title and the description, so both get the same
        // value.
        String brName = br.getNameDesired();
        setL7Title("notification.error489.title", brName);
        setL7Description("notification.error489.text", InventoryTypeService.toVid(br), brName, br.getPathDesired());
        this.lParam = br.getId();
    }

    @Override
    public Long getLParam() { return lParam; }

    @Override
    public Long getRParam() { return rParam;}
}
