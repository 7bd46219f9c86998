package com.company.product.services.hypervisor.interfaces.storage;

/**
 * A storage that holds backup objects.
 */
public interface BackupObjectStorage {

    String getName();

}
