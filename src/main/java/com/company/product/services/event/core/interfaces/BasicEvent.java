package com.company.product.services.event.core.interfaces;

/**
 * An event object raised through the event service; its class carries the @EventObject metadata.
 */
public interface BasicEvent {

    String getTitle();

    String getDescription();
}
