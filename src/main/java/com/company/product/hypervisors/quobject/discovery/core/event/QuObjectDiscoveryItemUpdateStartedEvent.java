/*
 * Event whose title is fixed and whose description names the discovery item being updated; it
 * carries no item or type parameters.
 */
package com.company.product.hypervisors.quobject.discovery.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "quobject.services.discovery.update.started",
        uuid = "D0E6CF0981E54A6C97E6FD6CF28F95D3")
public class QuObjectDiscoveryItemUpdateStartedEvent extends AbstractEvent {

    /**
     * Only the name is taken, so this event holds no item id to link it to a stored item.
     */
    public QuObjectDiscoveryItemUpdateStartedEvent(String name) {
        setL7Title("quobject.event.di.update.started.title");
        setL7Description("quobject.event.di.update.started.text", name);
    }
}
