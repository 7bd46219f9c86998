/*
 * Builds the notification for a failed action on a repository. The constructor turns the action
 * into text and puts it, run through I18nKeyUtils.capitalize, into the title with the repository
 * name from getName. The description carries the caller's alert text, and the repository id goes
 * into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * Event for a failed action on a backup repository.
 */
@EventObject(
        uuid = "8A9E9EB53A3021E1013A402D57940273",
        id = "error193",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError193 extends AbstractRepositoryEvent {

    public EventError193(BackupRepository br, BackupService.REPO_ACTION action, String alertText) {
        // getDescription is inherited, and its result is used only in the title.
        String actionText = getDescription(action);

        setL7Title("notification.error193.title", I18nKeyUtils.capitalize(actionText), br.getName());
        setL7Description("notification.error193.text", alertText);

        this.lParam = br.getId();
    }

}
