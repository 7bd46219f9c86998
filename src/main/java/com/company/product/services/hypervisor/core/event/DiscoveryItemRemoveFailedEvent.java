/*
 * Event that records a failed removal of a discovery item, with the item's name in both title and
 * description.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "2C9050823267B6CA013267B6CA660000", id = "di.remove.failed",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemRemoveFailedEvent extends AbstractEvent {

    public DiscoveryItemRemoveFailedEvent(DiscoveryItem di) {
        // A null item puts the "common.na" i18n key in place of the name, for both the title and
        // the description.
        setL7Title("event.di.remove.failed.title", di != null ? di.getName() : I18nKeyUtils.i18nKey("common.na"));
        setL7Description("event.di.remove.failed.text", di != null ? di.getName() : I18nKeyUtils.i18nKey("common.na"));
    }
}
