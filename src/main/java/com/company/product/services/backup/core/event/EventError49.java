/*
 * Builds a non-transient event about a backup repository and a transporter host. It fills a
 * localized title and description from their names, the repository path and the inventory vids of
 * both. The constructor does all the work. Afterwards getLParam returns the repository id and
 * getRParam returns the backup repository type uuid, so ParameterAware callers can tie the event
 * to its repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CFED030005",
        id = "error49",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError49 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is read once when the class loads and the same value serves every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // Neither argument may be null: methods are called on each of them directly, so a null makes
    // the constructor throw before lParam is set.
    public EventError49(BackupRepository br, TransporterHost th) {
        setL7Title("notification.error49.title", br.getNameDesired());
        setL7Description("notification.error49.text", InventoryTypeService.toVid(br), br.getNameDesired(), br.getPathDesired(), InventoryTypeService.toVid(th), th.getName());
        lParam = br.getId();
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
