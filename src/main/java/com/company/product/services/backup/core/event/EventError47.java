/*
 * Builds a repository notification whose description carries the vid, desired name and desired
 * path, with the desired name also in the title. It implements ParameterAware directly: getLParam
 * returns the id captured in the constructor, and getRParam returns the static repository type id.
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
        uuid = "8A9E9EF23DB5C63D013DB5CCBA970002",
        id = "error47",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError47 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Evaluated once at class initialization and shared by every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError47(BackupRepository br) {
        setL7Title("notification.error47.title", br.getNameDesired());
        setL7Description("notification.error47.text",
                InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired());
        this.lParam = br.getId();
    }
    
    @Override
    public Long getLParam() { return lParam; }
    
    @Override
    public Long getRParam() { return rParam;}
}
