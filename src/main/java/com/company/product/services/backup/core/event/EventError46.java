/*
 * Builds a notification that ties a repository to a transporter host. The title names the
 * repository, and the description refers to the host by vid and name and then to the repository.
 * That reference is either plain text or a link, depending on whether the repository is an FI job
 * member. As a ParameterAware event it returns the repository id and the repository type id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "8A9E9EF23DB5C63D013DB5C63D230000",
        id = "error46",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError46 extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError46(BackupRepository br, TransporterHost th) {
        String brNameDesired = br.getNameDesired();

        setL7Title("notification.error46.title", brNameDesired);

        // Repository members of an FI job are shown by name only, others as a link
        Object repositoryRef;
        if (br.isFiJobRepositoryMember()) {
            repositoryRef = brNameDesired;
        } else {
            // For example, for a repository outside an FI job the reference becomes a
            // "common.itemLink" key built from its vid and desired name.
            repositoryRef = Lang.toKey("common.itemLink", InventoryTypeService.toVid(br), brNameDesired);
        }

        setL7Description("notification.error46.text",
                InventoryTypeService.toVid(th), th.getName(), repositoryRef);

        this.lParam = br.getId();
     }

    @Override
    public Long getLParam() { return lParam; }

    @Override
    public Long getRParam() { return rParam;}
}
