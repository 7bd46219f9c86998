package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;

/**
 * A storage that holds backup objects.
 */
public interface BackupObjectStorage extends Identifiable {

    String getName();

}
