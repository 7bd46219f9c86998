package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

/**
 * Raised when a repository has too little free space for its maintenance to run.
 */
@EventObject(uuid = "CDBDBD7FC7EDC33FEFD0269767995EB9",
        id = "error120",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError120 extends AbstractRepositoryEvent {

    public EventError120(BackupRepository br, long requiredFreeSpaceBytes, BrandingResolver brandingResolver) {
        setL7Title("notification.error120.title", br.getName());
        setL7Description("notification.error120.text", InventoryTypeService.toVid(br), br.getName(), RenderingUtils.prettyBytes(requiredFreeSpaceBytes), brandingResolver.getProductName());
        lParam = br.getId();
    }
}
