package com.company.product.services.backup.object.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The size of the last savepoint of a backup object and the space the backup object consumes, in KB.
 */
@Data
@Accessors(chain = true)
public class BackupObjectFields1 {
    private Long capacityKb;
    private long consumedKb;
}
