package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to collect backup object remove list.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectBackupObjectRemoveListRequestDto {

    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;
    private Long backupRepositoryId;

    public enum REMOVE_OPTION {
        NO_JOB_BACKUPS_OLDER_THAN
    }
}
