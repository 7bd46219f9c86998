/*
 * Builds a notification about a repository's immutability configuration. The title names the
 * configuration, chosen by device type, together with the desired repository name. The description
 * carries only the given user name.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * Event for the immutability configuration (Retention Lock/WORM) of a repository, naming the given user.
 */
@EventObject(
        uuid = "1802d90777214893ac21a2aece76cf2b",
        id = "error391",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError391 extends AbstractRepositoryEvent {
    public EventError391(BackupRepository br, String userName) {
        // This is the same choice as in EventError370: the one device type compared here maps to
        // "name.immutability.config.worm", and any other, null included, maps to
        // "name.immutability.config.retention.lock".
        I18nKey configuration = I18nKeyUtils.i18nKey(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType()
                ? "name.immutability.config.worm"
                : "name.immutability.config.retention.lock"
        );
        setL7Title("notification.error391.title", configuration, br.getNameDesired());
        // userName is passed on as given.
        setL7Description("notification.error391.text", userName);
        this.lParam = br.getId();
    }
}
