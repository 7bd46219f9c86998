package com.company.product.services.indexing.core.call;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Copies the file index of the source recovery point to a copy of it (a backup copy or a migrated
 * backup), which then belongs to the target job.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CloneIndexRequest {
    private Long targetJobId;
    private String targetJobName;
    private String vmName;
    private DateTime targetSavepointCreated;
    private Long targetSavepointId;
    private Long sourceSavepointId;
    private String sourceBackupObjectUuid;
    private String sourceBackupRepositoryUuid;
    private String targetBackupObjectUuid;
    private String targetBackupRepositoryUuid;
}
