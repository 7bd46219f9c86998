/*
 * Builds a non-transient alarm whose description reports an incorrect timestamp during a discovery
 * item update. The title carries the item's name through the shared update-failed key. The item's
 * id and the discovery item type's id are exposed through ParameterAware as left and right
 * parameters.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "quobject.discovery.item.incorrect.timestamp",
        uuid = "AF8C73A147874A50AFF9F66620AC8852",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class QuObjectIncorrectTimestampAlarm extends AbstractEvent implements ParameterAware {

    // Id of the discovery item whose update failed, fixed at construction.
    private final Long lParam;
    // Discovery item type id, the same value for every instance.
    private final Long rParam = QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null, because both its name and its id are read.
    public QuObjectIncorrectTimestampAlarm(QuObjectDiscoveryItem di) {
        setL7Title("quobject.event.di.update.failed.title", di.getName());
        setL7Description("quobject.event.di.update.failed.incorrect.timestamp");
        this.lParam = di.getId();
    }

    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return this.rParam;
    }
}
