package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository was created by a newer product version than this one.
 */
@EventObject(uuid = "3B5E65A56BE6B201ECF1703CC1A38F2B",
        id = "error340",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError340 extends AbstractRepositoryEvent {

    public EventError340(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error340.title", br.getName());
        setL7Description("notification.error340.text", InventoryTypeService.toVid(br), br.getName(), brandingResolver.getProductName());
        lParam = br.getId();
    }
}
