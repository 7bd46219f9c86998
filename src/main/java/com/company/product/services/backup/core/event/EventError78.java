/*
 * Builds a non-transient repository event for a repository action, putting the action's text into
 * the title as an i18n key. It reads the repository through getName rather than getNameDesired,
 * which several of the other events here use.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF03ED08B51013ED08B51440000",
        id = "error78",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError78 extends AbstractRepositoryEvent {

    public EventError78(BackupRepository br, BackupService.REPO_ACTION action) {
        // getDescription is inherited from AbstractRepositoryEvent and turns the action into the
        // text that i18nKey wraps for the title.
        String actionText = getDescription(action);
        String brName = br.getName();
        // A FiJob repository member is referenced by its plain name, and any other repository by a
        // common.itemLink key built from its vid and name.
        Object repositoryRef = (br.isFiJobRepositoryMember()) ? brName : Lang.toKey("common.itemLink", InventoryTypeService.toVid(br), brName);
        setL7Title("notification.error78.title", I18nKeyUtils.i18nKey(actionText), brName);
        setL7Description("notification.error78.text", repositoryRef);
        lParam = br.getId();
    }
}
