/*
 * Builds a non-transient repository event for an action on any Identifiable. The action text
 * appears as an i18n key in both the title and the description, and the entity's vid and name
 * appear in the description.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF342E76C170142E8D75F320003",
        id = "error96",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError96 extends AbstractRepositoryEvent {

    public EventError96(Identifiable br, BackupService.REPO_ACTION action) {
        String actionText = getDescription(action);
        setL7Title("notification.error96.title", I18nKeyUtils.i18nKey(actionText));
        setL7Description("notification.error96.text", I18nKeyUtils.i18nKey(actionText), InventoryTypeService.toVid(br), br.getName());
        // The title holds only the action, so lParam, set to the entity id, is what ties the event
        // to its entity.
        lParam = br.getId();
    }
}
