package com.company.product.hypervisors.quobject.discovery.core.exception;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;

/**
 * Exception, in case the region associated with a discovery item is invalid.
 */
public class QuObjectInvalidRegionException extends Exception {

    /**
     * discovery item the invalid region belongs to.
     */
    private final QuObjectDiscoveryItem expiredDi;

    /**
     * Holds the item whose region is invalid. The getter has the same name as in the
     * expired-certificate exception, so handlers must check the exception type.
     */
    public QuObjectInvalidRegionException(final QuObjectDiscoveryItem expiredDi) {
        this.expiredDi = expiredDi;
    }

    /**
     * @return Discovery item the invalid region belongs to.
     */
    public QuObjectDiscoveryItem getExpiredDi() {
        return expiredDi;
    }
}
