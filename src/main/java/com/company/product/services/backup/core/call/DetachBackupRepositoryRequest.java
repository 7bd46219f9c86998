package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to detach a backup repository.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class DetachBackupRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private StateInfo.DETACH_REASON detachReason;
}
