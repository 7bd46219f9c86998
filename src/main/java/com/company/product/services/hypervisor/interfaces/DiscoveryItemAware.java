package com.company.product.services.hypervisor.interfaces;

/**
 * An inventory item discovered under a discovery item of type T.
 */
public interface DiscoveryItemAware<T extends DiscoveryItem> {

    T getDiscoveryItem();

}
