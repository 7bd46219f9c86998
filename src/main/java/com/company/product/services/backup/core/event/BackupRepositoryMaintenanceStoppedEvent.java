/*
 * Builds the event raised when repository maintenance stops before finishing. Its texts mirror the
 * finished event, and the description adds a caller-supplied reason. The action description is
 * computed once and used in both the title and the description. The repository id and the run's
 * uuid are stored.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C9094394F2C50DD014F2C50DD3B0000", id = "br.maintenance.stopped", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryMaintenanceStoppedEvent extends AbstractRepositoryEvent {

    private String uuid;

    // reason is typed as Object and handed to getReason unchanged, so it may be plain text or any
    // other value that method accepts.
    public BackupRepositoryMaintenanceStoppedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid,
                                                   @N Object reason) {
        // Shared by the title as a key and by the description in capitalized form.
        String actionText = getDescription(action);
        setL7Title("event.br.maintenance.stopped.title", I18nKeyUtils.i18nKey(actionText), br.getName());
        setL7Description(
                "event.br.maintenance.stopped.text",
                I18nKeyUtils.capitalize(actionText),
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent),
                getReason(reason));
        // Inherited field identifying the repository whose maintenance stopped.
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
