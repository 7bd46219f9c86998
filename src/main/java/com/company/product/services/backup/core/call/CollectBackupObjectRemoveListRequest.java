package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to collect the backup objects of a repository that can be removed in bulk.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class CollectBackupObjectRemoveListRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;

    public enum REMOVE_OPTION {
        NO_JOB_BACKUPS,
        NO_JOB_BACKUPS_OLDER_THAN
    }
}
