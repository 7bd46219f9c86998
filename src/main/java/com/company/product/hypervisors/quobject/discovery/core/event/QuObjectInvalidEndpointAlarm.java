/*
 * Builds a non-transient alarm whose description reports an incorrect endpoint for a discovery
 * item. The shared update-failed title carries the item's name. Through ParameterAware it exposes
 * the item's id and the discovery item type's id, tying the alarm to that item.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "quobject.services.discovery.endpoint.invalid",
        uuid = "FE02D01FB29443FBBF1CC67885DCEFF8",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class QuObjectInvalidEndpointAlarm extends AbstractEvent implements ParameterAware {

    // Id of the discovery item whose endpoint was rejected, set in the constructor.
    private final Long lParam;
    // Type id of the discovery item type, the same for every instance.
    private final Long rParam = QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null, since its name and id are read.
    public QuObjectInvalidEndpointAlarm(QuObjectDiscoveryItem di) {
        setL7Title("quobject.event.di.update.failed.title", di.getName());
        setL7Description("quobject.services.discovery.endpoint.incorrect");
        this.lParam = di.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
