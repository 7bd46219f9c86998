package com.company.product.services.util.volatiles.integration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A recovery point being written that is not committed yet: where it is stored and which backup
 * it belongs to, so an abandoned one can be removed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UncommittedSavepointVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long storageId;
    private String storageUuid;
    private String backupUuid;
    private String savepointUuid;
    private String backupObjectSourceType;
}
