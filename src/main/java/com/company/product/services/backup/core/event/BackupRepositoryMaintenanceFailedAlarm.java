/*
 * Builds the alarm raised when repository maintenance fails. The action is turned into a
 * description once and used twice: wrapped as a key in the title, and capitalized in the
 * description. The description also adds the repository name, the formatted duration and a reason
 * taken from the throwable. The maintenance run's uuid is stored for getUuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D57940002", id = "br.maintenance.failed", unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryMaintenanceFailedAlarm extends AbstractRepositoryEvent {

    // Identifier of the maintenance run, passed through unchanged from the constructor.
    private String uuid;

    public BackupRepositoryMaintenanceFailedAlarm(BackupRepository br, Throwable t, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {
        // Computed once so the title and the description name the same action.
        String actionText = getDescription(action);
        setL7Title("event.br.maintenance.failed.title", I18nKeyUtils.i18nKey(actionText), br.getName());
        setL7Description(
                "event.br.maintenance.failed.text",
                I18nKeyUtils.capitalize(actionText),
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent),
                getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
        // Inherited field that ties the alarm to this repository.
        lParam = br.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
