package com.company.product.services.hypervisor.interfaces.storage;

/**
 * A kind of storage, named for display.
 */
public interface StorageType {

    String getName();

}
