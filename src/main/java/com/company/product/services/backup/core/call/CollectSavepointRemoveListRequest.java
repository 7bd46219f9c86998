package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to collect the savepoints of a repository that can be removed in bulk.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class CollectSavepointRemoveListRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;

    public enum REMOVE_OPTION {
        SAVEPOINTS_OLDER_THAN
    }
}
