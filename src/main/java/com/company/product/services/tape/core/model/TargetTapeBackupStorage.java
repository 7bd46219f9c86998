package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;

/**
 * A target that a job can write tape backups to: a tape device or a tape media pool.
 */
public interface TargetTapeBackupStorage extends Identifiable, StorageType {
}
