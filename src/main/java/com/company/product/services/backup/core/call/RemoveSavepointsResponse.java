package com.company.product.services.backup.core.call;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The uuids of the savepoints that a removal removed.
 */
@Data
@Accessors(chain = true)
public class RemoveSavepointsResponse {
    private Collection<String> removedUuids;
    /**
     * True when the repository reported the folder of the backup as already gone.
     */
    private boolean physicalBackupObjectAbsent;
}
