/*
 * Builds the notification for a failed attempt to enable immutability on a repository. The
 * feature's display name is chosen by device type and placed, with the desired repository name, in
 * both the title and the description.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * Event for failure of enabling immutability feature (Retention Lock/WORM) on repository.
 */
@EventObject(
        uuid = "59b0843dbe3d47b1bd2071e4218f96c4",
        id = "error370",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError370 extends AbstractRepositoryEvent {
    public EventError370(BackupRepository br) {
        // For example, the one device type compared here yields the
        // "name.immutability.config.worm" key, and every other type yields
        // "name.immutability.config.retention.lock". A null device type also falls to the
        // retention lock key, since == never throws.
        I18nKey feature = I18nKeyUtils.i18nKey(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType()
                ? "name.immutability.config.worm"
                : "name.immutability.config.retention.lock"
        );
        setL7Title("notification.error370.title2", feature, br.getNameDesired());
        setL7Description("notification.error370.text2", feature, br.getNameDesired());
        this.lParam = br.getId();
    }
}
