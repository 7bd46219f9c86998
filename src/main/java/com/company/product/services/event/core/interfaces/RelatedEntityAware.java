package com.company.product.services.event.core.interfaces;

/**
 * An event about items other than its job; their vids are saved with the event.
 */
public interface RelatedEntityAware {

    String[] getRelatedVids();

    void setRelatedVids(String... relatedVids);
}
