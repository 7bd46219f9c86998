/*
 * Builds an alarm whose description reports a duplicate account for a discovery item. The shared
 * update-failed title carries the item's name. Through ParameterAware it exposes the item's id and
 * the discovery item type's id as left and right parameters.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "quobject.services.discovery.item.duplicate",
        uuid = "CD92F9A961B244698D13B1854BDEC70F",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class QuObjectDuplicateAccountAlarm extends AbstractEvent implements ParameterAware {

    // Id of the affected discovery item, captured once in the constructor.
    private final Long lParam;
    // Discovery item type id; with lParam it identifies the item the alarm belongs to.
    private final Long rParam = QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM.getTypeUuid();

    // A null di throws NullPointerException here, before any field is set.
    public QuObjectDuplicateAccountAlarm(QuObjectDiscoveryItem di) {
        setL7Title("quobject.event.di.update.failed.title", di.getName());
        setL7Description("quobject.services.discovery.item.duplicate");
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
