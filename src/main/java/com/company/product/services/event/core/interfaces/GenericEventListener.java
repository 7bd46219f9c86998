package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.model.Event;

/**
 * Receives events registered for a class. The stored event is null for a transient event.
 */
@FunctionalInterface
public interface GenericEventListener<T extends BasicEvent> {

    void onEvent(Enum<?> source, T event, Event databaseEvent);
}
