package com.company.product.services.util.volatiles.integration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A recovery point held in use by a job, to be released in its repository when the job is gone.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReleaseBackupVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long storageId;
    private String storageUuid;
    private String backupUuid;
    private String savepointUuid;
}
