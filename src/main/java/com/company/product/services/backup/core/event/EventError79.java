/*
 * Builds a non-transient repository event for a repository action, with the action text as an i18n
 * key and the repository name in the title. The description always links the repository by vid and
 * name, with no FiJob member check.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF03F18B070013F18B070670000",
        id = "error79",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError79 extends AbstractRepositoryEvent {

    public EventError79(BackupRepository br, BackupService.REPO_ACTION action) {
        String actionText = getDescription(action);
        setL7Title("notification.error79.title", I18nKeyUtils.i18nKey(actionText), br.getName());
        setL7Description("notification.error79.text", InventoryTypeService.toVid(br), br.getName());
        // lParam is the field inherited from AbstractRepositoryEvent, and here it holds the
        // repository id.
        lParam = br.getId();
    }
}
