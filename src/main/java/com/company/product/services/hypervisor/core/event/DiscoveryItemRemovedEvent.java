/*
 * Event that records the removal of a discovery item, with the item's name in both its title and
 * description.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "815B447376A3418185B88C2B6E09508C", id = "di.removed",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemRemovedEvent extends AbstractEvent {

    public DiscoveryItemRemovedEvent(DiscoveryItem di) {
        // A null item puts the "common.na" i18n key in place of the name, so the event can still
        // be built.
        setL7Title("event.di.removed.title", di != null ? di.getName() : I18nKeyUtils.i18nKey("common.na"));
        setL7Description("event.di.removed.text", di != null ? di.getName() : I18nKeyUtils.i18nKey("common.na"));
    }
}
