package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;

/**
 * Removes the self-backups beyond the retention, in the repository or (null) in all targets.
 */
@Getter
public class ApplyRetentionPolicyRequest extends AsyncSupportedRequest {
    private final @N BackupRepository repository;

    public ApplyRetentionPolicyRequest(@N BackupRepository repository) {
        this.repository = repository;
    }
}
