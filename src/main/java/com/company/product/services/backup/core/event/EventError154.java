package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository is found inconsistent and self-healing cannot repair it.
 */
@EventObject(uuid = "F56F1B93AEA5409FD4F2AB8419C35E01",
        id = "error154",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError154 extends AbstractRepositoryEvent {

    public EventError154(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error154.title", br.getName());
        setL7Description("notification.error154.text", InventoryTypeService.toVid(br), br.getName(), brandingResolver.getProductName());
        lParam = br.getId();
    }
}
