package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to resize the volumes of an auto-sized repository to fit its data.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class AutoResizeRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;
    private ProgressListener progressListener;
}
