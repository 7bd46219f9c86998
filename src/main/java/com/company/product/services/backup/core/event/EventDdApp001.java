/*
 * Builds the notification about a repository's immutability feature. The feature name is chosen
 * from the device type, and both the title and the description use it. The title shows the
 * repository's desired name, and the description shows the caller's reason as given.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(
        uuid = "fbdbacbec65c4291afb072f808158c18",
        id = "ddapp001",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventDdApp001 extends AbstractRepositoryEvent {

    // br must be non-null; its device type, desired name and id are all read.
    public EventDdApp001(BackupRepository br, String reason) {
        // immutability feature name depends on the device type
        I18nKey feature = I18nKeyUtils.i18nKey(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType() ?
                "name.immutability.config.worm" :
                "name.immutability.config.retention.lock");
        // Uses getNameDesired rather than getName, unlike most events here.
        setL7Title("notification.ddapp001.title", feature, br.getNameDesired());
        setL7Description("notification.ddapp001.text", feature, reason);
        // Inherited field linking the notification to this repository.
        lParam = br.getId();
    }
}
