/*
 * Builds a repository notification with the desired name in the title and the vid, desired name
 * and desired path in the description. Its layout matches EventError47 and EventError489 except
 * for the keys. getLParam returns the repository id set in the constructor, and getRParam returns
 * the shared repository type id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EF23DB5C63D013DB5CA72A10001",
        id = "error48",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError48 extends AbstractEvent implements ParameterAware {

    // Written only by the constructor, from br.getId().
    private Long lParam;

    // It is static, so it is computed once at class initialization for all instances.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError48(BackupRepository br) {
        setL7Title("notification.error48.title", br.getNameDesired());
        setL7Description("notification.error48.text",
                InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired());
        this.lParam = br.getId();
    }
    
    @Override
    public Long getLParam() { return lParam; }
    
    @Override
    public Long getRParam() { return rParam;}
}
