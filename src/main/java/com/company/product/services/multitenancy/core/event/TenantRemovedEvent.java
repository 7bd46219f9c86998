/*
 * Builds a persistent event recording that a named tenant was removed. The description's second
 * argument is chosen by whether the tenant was destroyed.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * The Class TenantRemovedEvent.
 */
@EventObject(uuid = "8A9E9EF43ED6B9D0013ED74AA44B0004", id = "tenant.removed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantRemovedEvent extends AbstractEvent {

    public TenantRemovedEvent(String name, boolean wasDestroyed) {
        super();
        setL7Title("event.mt.removed.title");
        // If wasDestroyed is true, the ".1" key is used, otherwise the ".3" key. The key is
        // wrapped by I18nKeyUtils.i18nKey rather than passed as a plain string.
        setL7Description("event.mt.removed.text", name,
                wasDestroyed ? I18nKeyUtils.i18nKey("event.mt.removed.text.1") : I18nKeyUtils.i18nKey("event.mt.removed.text.3"));
    }
}
