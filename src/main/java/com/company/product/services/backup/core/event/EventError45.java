/*
 * Builds a notification about a backup object and a repository for a StateInfo.DETACH_REASON. The
 * title names the object, and the description gives the repository's vid, its name from getName
 * and the reason. The repository id, not the object's, goes into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EF43EE5708A013EE57D0C780001",
        id = "error45",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError45 extends AbstractRepositoryEvent {

    public EventError45(BackupRepository br, BackupObject bo, StateInfo.DETACH_REASON reason) {

        String reasonText = getDescription(reason);

        setL7Title("notification.error45.title", bo.getName());

        setL7Description("notification.error45.text",
                InventoryTypeService.toVid(br), br.getName(),
                I18nKeyUtils.i18nKey(reasonText));

        this.lParam = br.getId();
    }
}
