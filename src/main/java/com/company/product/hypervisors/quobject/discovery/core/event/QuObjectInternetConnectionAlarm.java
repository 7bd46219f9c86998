/*
 * Builds a non-transient alarm whose description reports an internet connection failure during a
 * discovery item update. Unlike the sibling alarms, the item's name is passed to both the title
 * and the description. The item's id and the discovery item type's id are exposed as left and
 * right parameters.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "quobject.discovery.item.internet.connection",
        uuid = "45FA17CF619F495686A3F41CABEB76A3",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class QuObjectInternetConnectionAlarm extends AbstractEvent implements ParameterAware {

    // Id of the discovery item that could not connect, fixed at construction.
    private final Long lParam;
    // Discovery item type id, constant across instances.
    private final Long rParam = QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null; its name is used twice and its id becomes lParam.
    public QuObjectInternetConnectionAlarm(QuObjectDiscoveryItem di) {
        setL7Title("quobject.event.di.update.failed.title", di.getName());
        setL7Description("quobject.event.di.update.failed.internet.connection", di.getName());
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
