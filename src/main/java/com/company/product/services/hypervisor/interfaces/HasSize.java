package com.company.product.services.hypervisor.interfaces;

/**
 * An item whose size is known in kilobytes: the capacity it may grow to and the space it
 * allocates.
 */
public interface HasSize {

    Long getCapacityKb();

    Long getAllocatedKb();

}
