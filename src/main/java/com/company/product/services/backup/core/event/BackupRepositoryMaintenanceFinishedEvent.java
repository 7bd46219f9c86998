/*
 * Builds the event raised when repository maintenance completes. The action becomes a description
 * that is used as a key in the title and in capitalized form in the description, followed by the
 * repository name and the run time from prettySeconds. The repository id and the run's uuid are
 * stored for later lookup.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECBC843390001", id = "br.maintenance.finished", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryMaintenanceFinishedEvent extends AbstractRepositoryEvent {

    private String uuid;

    public BackupRepositoryMaintenanceFinishedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {
        // The same description text feeds both the title and the body, so the two always agree.
        String actionText = getDescription(action);
        setL7Title("event.br.maintenance.finished.title", I18nKeyUtils.i18nKey(actionText), br.getName());
        setL7Description(
                "event.br.maintenance.finished.text",
                I18nKeyUtils.capitalize(actionText),
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        // Inherited field that links the event to this repository.
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
