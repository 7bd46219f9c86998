/*
 * Builds the event raised when a backup object fails to be removed from a repository. The
 * constructor fills in the localized title and description and records the repository id. The
 * object type is kept in a static field, so every instance reports the same right parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * Sent when the BO cannot be removed
 */
@EventObject(uuid = "8A9E9EB53A2BFDD0013A2BFDD03B0000", id = "bo.remove.failed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRemoveFailedEvent extends AbstractEvent implements ParameterAware {

    // Id of the repository the object was being removed from, returned by getLParam.
    private Long lParam;

    // right parameter
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupObjectRemoveFailedEvent(BackupObject bo, BackupRepository br, String reason) {
        setL7Title("event.bo.remove.failed.title");
        // A null or empty reason falls back to a localized key naming the object, so the
        // description always carries a reason. Both bo and br must be non-null because their names
        // are read.
        Object reasonText = reason != null && !reason.isEmpty() ?
                reason :
                I18nKeyUtils.i18nKey("services.backup.repo.cannot.destroy",
                        bo.getName());
        setL7Description("event.bo.remove.failed.text", bo.getName(), br.getName(), getReason(reasonText));
        // Set last, after the texts; it links the event to this repository instance.
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
