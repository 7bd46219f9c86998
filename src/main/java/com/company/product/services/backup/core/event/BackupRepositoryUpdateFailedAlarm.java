/*
 * Builds the alarm raised when updating a backup repository fails. It extends AbstractEvent
 * directly and declares its own left and right parameters. It takes the reason from the
 * throwable's description, but only when the throwable has a message.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.Utils;

@EventObject(uuid = "0ED11DAFA72346EE911A2E17FD9E91D9", id = "br.update.failed", unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryUpdateFailedAlarm extends AbstractEvent implements ParameterAware {

    // Repository id, set in the constructor and returned by getLParam.
    private Long lParam;
    // right parameter
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupRepositoryUpdateFailedAlarm(BackupRepository br, Throwable t) {
        setL7Title("event.br.update.failed.title");
        // A null exception message gives getReason null instead of a description; t must be
        // non-null.
        setL7Description("event.br.update.failed.text", br.getName(), getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
