/*
 * Builds a non-transient alarm whose description reports incorrect credentials for a discovery
 * item. The title and description come from message keys, with the item's name in the title.
 * Through ParameterAware it exposes the item's id and the discovery item type's id, so the alarm
 * can be tied back to that item.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "quobject.discovery.item.credentials.incorrect",
        uuid = "52CC78ED8C114AEAB23A4BB72FE2C0DF",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class QuObjectCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {

    // Id of the discovery item this alarm concerns, fixed at construction.
    private final Long lParam;
    // Type id of the discovery item type; the same for every instance of this alarm.
    private final Long rParam = QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null, since its name and id are read here.
    public QuObjectCredentialsIncorrectAlarm(QuObjectDiscoveryItem di) {
        setL7Title("quobject.event.di.update.failed.title", di.getName());
        setL7Description("quobject.event.di.update.failed.credentials.incorrect");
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
