/*
 * Builds a notification for a repository problem that involves a transporter host. The title names
 * the repository, and the description refers to the host by vid and name and then gives the
 * repository's desired name. As a ParameterAware event it reports the repository id and the
 * repository type id.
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

/**
 * Event for a repository problem involving the given transporterHost.
 */
@EventObject(
        uuid = "8A9E9EFF39E3765D0139E3784DC46902",
        id = "error470",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError470 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // It is static, so it is set once when the class initializes and getRParam reads it for every
    // instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError470(BackupRepository br, TransporterHost th) {
        setL7Title("notification.error470.title", br.getNameDesired());
        setL7Description("notification.error470.text",
                InventoryTypeService.toVid(th), th.getName(), br.getNameDesired());
        this.lParam = br.getId();
    }

    @Override
    public Long getLParam() { return lParam; }

    @Override
    public Long getRParam() { return rParam;}
}
